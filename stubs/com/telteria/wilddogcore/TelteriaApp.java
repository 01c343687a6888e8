// Stands in for the sync SDK: a named app (context and options); initializeApp makes the default one.
package com.telteria.wilddogcore;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TelteriaApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, TelteriaApp> apps = new HashMap<>();

    private final String name;
    private final Context applicationContext;
    private final TelteriaOptions options;

    private TelteriaApp(String name, Context applicationContext, TelteriaOptions options) {
        this.name = name;
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** Makes (or replaces) the default app. */
    public static synchronized TelteriaApp initializeApp(Context context, TelteriaOptions options) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TelteriaApp app = new TelteriaApp(DEFAULT_APP_NAME, appContext, options);
        apps.put(DEFAULT_APP_NAME, app);
        return app;
    }

    public static TelteriaApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static synchronized TelteriaApp getInstance(String name) {
        TelteriaApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("TelteriaApp " + name + " is not initialized");
        }
        return app;
    }

    public String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public TelteriaOptions getTelteriaOptions() {
        return options;
    }
}
