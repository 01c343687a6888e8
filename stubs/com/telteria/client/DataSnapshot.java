// Stands in for the sync SDK: the value of a location at one moment.
package com.telteria.client;

import com.telteria.client.snapshot.NamedNode;
import com.telteria.client.snapshot.Node;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
    private final SyncReference ref;
    private final Node node;

    DataSnapshot(SyncReference ref, Node node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return !node.isEmpty();
    }

    /** String, Long, Double, Boolean or Map (children in key order); null when nothing is here. */
    public Object getValue() {
        return SyncServer.toPlain(node, false);
    }

    /** The value mapped onto type by its fields; unknown properties are ignored. */
    public <T> T getValue(Class<T> type) {
        Object plain = SyncServer.toPlain(node, true);
        return plain == null ? null : SyncServer.MAPPER.convertValue(plain, type);
    }

    /** path may hold several keys separated by "/". */
    public DataSnapshot child(String path) {
        SyncReference childRef = ref.child(path);
        Node child = node;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            child = child.getChild(key);
        }
        return new DataSnapshot(childRef, child);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (NamedNode child : node) {
            children.add(new DataSnapshot(ref.child(child.getName().asString()), child.getNode()));
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public SyncReference getRef() {
        return ref;
    }

    /** The snapshot's node tree (for NodeSizeEstimator). */
    public Node getNode() {
        return node;
    }
}
