// Stands in for the sync SDK: a double leaf of the server's data tree.
package com.telteria.client.snapshot;

public class DoubleNode extends LeafNode {
    public DoubleNode(double value) {
        super(value);
    }
}
