// Stands in for the sync SDK: runs callbacks later on the main looper.
package com.telteria.wilddogauth.core;

import android.os.Handler;
import android.os.Looper;

public class TelteriaExecutor {
    private static final TelteriaExecutor instance = new TelteriaExecutor();

    private TelteriaExecutor() {
    }

    public static TelteriaExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
