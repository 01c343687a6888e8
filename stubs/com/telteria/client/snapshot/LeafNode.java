// Stands in for the sync SDK: a leaf of the server's data tree.
package com.telteria.client.snapshot;

import java.util.Collections;
import java.util.Iterator;

public abstract class LeafNode implements Node {
    private final Object value;

    LeafNode(Object value) {
        if (value == null) {
            throw new NullPointerException("A leaf needs a value");
        }
        this.value = value;
    }

    /** A String, Long, Double or Boolean. */
    public Object getValue() {
        return value;
    }

    @Override
    public Node getPriority() {
        return ChildrenNode.EMPTY;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isLeafNode() {
        return true;
    }

    @Override
    public Node getChild(String key) {
        return ChildrenNode.EMPTY;
    }

    @Override
    public Iterator<NamedNode> iterator() {
        return Collections.<NamedNode>emptyList().iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value.equals(((LeafNode) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
