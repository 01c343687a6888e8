// Stands in for the sync SDK: a boolean leaf of the server's data tree.
package com.telteria.client.snapshot;

public class BooleanNode extends LeafNode {
    public BooleanNode(boolean value) {
        super(value);
    }
}
