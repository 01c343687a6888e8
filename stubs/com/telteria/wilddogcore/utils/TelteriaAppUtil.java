// Stands in for the sync SDK: reads the app id out of a sync URL.
package com.telteria.wilddogcore.utils;

public class TelteriaAppUtil {
    /** The host's first label: "https://YOUR_APP_ID.wilddogio.com" gives "YOUR_APP_ID". */
    public static String getAppId(String syncUrl) {
        if (syncUrl == null) {
            throw new NullPointerException("The sync URL can't be null");
        }
        String host = syncUrl;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        for (char end : new char[]{'/', ':', '.'}) {
            int i = host.indexOf(end);
            if (i >= 0) {
                host = host.substring(0, i);
            }
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException("No app id in " + syncUrl);
        }
        return host;
    }
}
