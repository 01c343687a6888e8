// Stands in for the sync SDK: entry point to the in-process sync server.
package com.telteria.client;

import com.telteria.wilddogcore.TelteriaApp;

import java.util.Collections;

/** Every instance reaches the same server data, whatever the app. */
public class TelteriaSync {
    private final SyncServer server;

    private TelteriaSync(SyncServer server) {
        this.server = server;
    }

    public static TelteriaSync getInstance(TelteriaApp app) {
        return new TelteriaSync(SyncServer.get(app.getApplicationContext()));
    }

    /** On: the data file is rewritten after every change. */
    public void setPersistenceEnabled(boolean enabled) {
        server.setPersistenceEnabled(enabled);
    }

    public SyncReference getReference() {
        return new SyncReference(server, Collections.<String>emptyList());
    }
}
