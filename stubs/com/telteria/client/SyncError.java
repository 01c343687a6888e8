// Stands in for the sync SDK: why a read was cancelled (the stand-in server never cancels).
package com.telteria.client;

public class SyncError {
    private final String message;

    public SyncError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
