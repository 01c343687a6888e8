// Stands in for the sync SDK: a node of the server's data tree (a leaf or a ChildrenNode).
package com.telteria.client.snapshot;

/**
 * Nodes are immutable. The empty node is ChildrenNode.EMPTY; getChild of a missing key or of a
 * leaf gives it.
 */
public interface Node extends Iterable<NamedNode> {
    boolean isEmpty();

    boolean isLeafNode();

    /** Priorities are not kept: always the empty node. */
    Node getPriority();

    Node getChild(String key);
}
