// Stands in for the sync SDK: a read of one location, optionally narrowed to one child key.
package com.telteria.client;

import com.telteria.client.snapshot.ChildrenNode;
import com.telteria.client.snapshot.Node;

import java.util.Collections;
import java.util.List;

public class Query {
    final SyncServer server;
    final List<String> path;
    private final String equalToKey;

    Query(SyncServer server, List<String> path, String equalToKey) {
        this.server = server;
        this.path = Collections.unmodifiableList(path);
        this.equalToKey = equalToKey;
    }

    /** Children are always in key order; this only allows equalTo. */
    public Query orderByKey() {
        return new Query(server, path, equalToKey);
    }

    /** The location holding only the child named key (empty when there is none). */
    public Query equalTo(String key) {
        return new Query(server, path, key);
    }

    /** Told the current value, then every change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        server.addListener(this, listener, false);
        return listener;
    }

    /** Told the current value once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        server.addListener(this, listener, true);
    }

    public SyncReference getRef() {
        return new SyncReference(server, path);
    }

    Node view(Node root) {
        Node node = root;
        for (String key : path) {
            node = node.getChild(key);
        }
        if (equalToKey == null) {
            return node;
        }
        return ChildrenNode.EMPTY.withChild(equalToKey, node.getChild(equalToKey));
    }
}
