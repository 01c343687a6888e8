// Stands in for the sync SDK: a branch of the server's data tree; EMPTY is the empty node.
package com.telteria.client.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Children in key order. Empty children are never kept, so a branch without children is EMPTY.
 */
public class ChildrenNode implements Node {
    public static final ChildrenNode EMPTY = new ChildrenNode(Collections.<String, Node>emptyMap());

    private final SortedMap<ChildKey, Node> children;

    public ChildrenNode(Map<String, ? extends Node> children) {
        this(sorted(children));
    }

    private ChildrenNode(TreeMap<ChildKey, Node> children) {
        this.children = Collections.unmodifiableSortedMap(children);
    }

    private static TreeMap<ChildKey, Node> sorted(Map<String, ? extends Node> children) {
        TreeMap<ChildKey, Node> map = new TreeMap<>();
        for (Map.Entry<String, ? extends Node> e : children.entrySet()) {
            if (!e.getValue().isEmpty()) {
                map.put(new ChildKey(e.getKey()), e.getValue());
            }
        }
        return map;
    }

    /** A copy with the child replaced; an empty child removes it (EMPTY when none is left). */
    public ChildrenNode withChild(String key, Node child) {
        TreeMap<ChildKey, Node> map = new TreeMap<>(children);
        if (child.isEmpty()) {
            map.remove(new ChildKey(key));
        } else {
            map.put(new ChildKey(key), child);
        }
        return map.isEmpty() ? EMPTY : new ChildrenNode(map);
    }

    @Override
    public Node getChild(String key) {
        Node child = children.get(new ChildKey(key));
        return child == null ? EMPTY : child;
    }

    @Override
    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public boolean isLeafNode() {
        return false;
    }

    @Override
    public Node getPriority() {
        return EMPTY;
    }

    @Override
    public Iterator<NamedNode> iterator() {
        List<NamedNode> list = new ArrayList<>();
        for (Map.Entry<ChildKey, Node> e : children.entrySet()) {
            list.add(new NamedNode(e.getKey(), e.getValue()));
        }
        return list.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ChildrenNode && children.equals(((ChildrenNode) o).children));
    }

    @Override
    public int hashCode() {
        return children.hashCode();
    }

    @Override
    public String toString() {
        return children.toString();
    }
}
