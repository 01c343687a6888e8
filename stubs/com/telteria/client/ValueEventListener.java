// Stands in for the sync SDK: callback of a value read.
package com.telteria.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(SyncError syncError);
}
