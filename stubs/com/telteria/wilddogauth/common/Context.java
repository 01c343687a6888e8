// Stands in for the sign-in service: keeps the Android context it was given.
package com.telteria.wilddogauth.common;

public class Context {
    private static android.content.Context androidContext;

    public static void setAndroidContext(android.content.Context context) {
        androidContext = context;
    }
}
