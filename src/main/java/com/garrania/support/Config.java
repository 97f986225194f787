package com.garrania.support;

/**
 * Update settings and paths shared by LoadingFragment and MyAlarm. URL_ROOT, APP_DATA_PATH and
 * the paths built from them are set at run time; the _DEFAULT values are what a first launch
 * finds in the saved preferences.
 */
public class Config {
    public static String URL_ROOT = "";
    public static String APP_DATA_PATH = "";
    public static String ALARM_LIST_URL = "";

    public static String TEST_CONFIG_FILE = "testConfig.json";
    public static String TEST_CONFIG_PATH = "";
    public static String SERVER_VERSION_FILE_NAME = "serverVersions.xml";
    public static String SERVER_VERSION_FILE_PATH = "";

    // The item of the server's version list that this build takes.
    public static String TARGET = "android";
    public static String RESOLUTION = "default";
    public static String VER_TAG = "release";
    public static final String TARGET_DEFAULT = "";
    public static final String RESOLUTION_DEFAULT = "";
    public static final String VER_TAG_DEFAULT = "";
    public static final int APK_VERSION_DEFAULT = 0;

    // The resource version list: inside resVersion.zip on the server, and in the app's assets.
    public static String RESOURCE_VERSION_FILE_NAME = "resVersion.txt";
    public static String RESOURCE_VERSION_LOAD_PATH = "resVersion.zip";
    public static String RESOURCE_VERSION_SAVE_PATH = RESOURCE_VERSION_FILE_NAME;
}
