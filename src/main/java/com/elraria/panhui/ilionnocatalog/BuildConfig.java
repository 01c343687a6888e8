package com.elraria.panhui.ilionnocatalog;

/**
 * Automatically generated file. DO NOT MODIFY
 *
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.elraria.panhui.ilionnocatalog";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "4.0.4";
}
