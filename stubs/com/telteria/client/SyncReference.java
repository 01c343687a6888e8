// Stands in for the sync SDK: a location in the sync server's data.
package com.telteria.client;

import java.util.ArrayList;
import java.util.List;

public class SyncReference extends Query {
    SyncReference(SyncServer server, List<String> path) {
        super(server, path, null);
    }

    /** path may hold several keys separated by "/". */
    public SyncReference child(String path) {
        List<String> keys = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new SyncReference(server, keys);
    }

    /**
     * null removes; a String, Number, Boolean, Map, List or an object (its fields, a Date as
     * epoch millis) replaces what is here. Empty maps and lists remove, as do emptied parents.
     */
    public void setValue(Object value) {
        server.set(path, SyncServer.toNode(value));
    }

    public void removeValue() {
        setValue(null);
    }

    /** The last key, null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
