// Stands in for the sync SDK: a long leaf of the server's data tree.
package com.telteria.client.snapshot;

public class LongNode extends LeafNode {
    public LongNode(long value) {
        super(value);
    }
}
