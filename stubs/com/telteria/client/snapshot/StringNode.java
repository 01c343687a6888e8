// Stands in for the sync SDK: a string leaf of the server's data tree.
package com.telteria.client.snapshot;

public class StringNode extends LeafNode {
    public StringNode(String value) {
        super(value);
    }
}
