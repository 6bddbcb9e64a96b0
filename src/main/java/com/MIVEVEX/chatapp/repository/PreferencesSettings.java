/*
 * Names the keys of the app's stored settings. On construction, it writes default values into the
 * given SharedPreferences for any key that has none yet, so later reads find a value. The
 * three-argument helpers decide whether to write, then delegate to the two-argument setters
 * inherited from DeviceStorageRepository, which also provides the sharedPreferences field they
 * check.
 */
package com.MIVEVEX.chatapp.repository;

import android.content.SharedPreferences;

public class PreferencesSettings extends DeviceStorageRepository {
    //profiles settings keys
    public static String SORT_BY = "sortBy";
    public static String PROFILES_PER_CALL = "profilesPerCall";
    public static String SEARCH_DISTANCE = "searchDistance";
    public static String CHAT_HISTORY_MESSAGES = "chatHistoryMessages";
    //other settings
    public static String DEVICE_TOKEN = "deviceToken";
    public static String LOGIN_MODE = "loginMode";
    public static String NONAME_TEXT = "noNameString";
    //private settings
    public static final String VERSION_ACCOUNT_ID = "versionAccountId";
    public static String SHOW_BLOCKED = "showBlocked";
    public static String UPDATE_MY_LOCATION = "updateMyLocation";
    public static String STEALTH_MODE = "stealthMode";
    public static String VIEW_MODE = "viewMode";
    public static String GREETINGS_SERVER = "greetingsServer";
    public static final String AUTO_PLAY_GREETING = "autoPlayGreeting";


    public PreferencesSettings(SharedPreferences sharedPreferences) {
        super(sharedPreferences);

        // Runs on every construction. Because overwrite is false for each default, values the user
        // has already saved are kept.
        setDefaultSettings();
    }


    private void setDefaultSettings() {
        // if nothing has been set, set defaults
        setStringForKey(SORT_BY, "TIME", false);
        // Numeric settings are stored as strings, e.g. 20 profiles per call as "20", so readers
        // must parse them.
        setStringForKey(PROFILES_PER_CALL, "20", false);
        setStringForKey(SEARCH_DISTANCE, "10000", false);
        setStringForKey(CHAT_HISTORY_MESSAGES, "40", false);
        setStringForKey(SHOW_BLOCKED, "1", false);
        setStringForKey(UPDATE_MY_LOCATION, "1", false);
        setStringForKey(STEALTH_MODE, "0", false);
        setStringForKey(LOGIN_MODE, "local", false);
        setStringForKey(VIEW_MODE, "Grid", false);
        setStringForKey(DEVICE_TOKEN, "", false);
        setStringForKey(NONAME_TEXT, "no name", false);
        setBooleanForKey(AUTO_PLAY_GREETING, true, false);
    }

    private void setStringForKey(String key, String value, Boolean overwriteExistingValue) {
        if (overwriteExistingValue) {
            setStringForKey(key, value);
        } else {
            // contains counts any stored value, so a key holding "" or "0" is not reset to its
            // default.
            if (!sharedPreferences.contains(key)) {
                setStringForKey(key, value);
            }
        }
    }

    private void setBooleanForKey(String key, Boolean value, Boolean overwriteExistingValue) {
        if (overwriteExistingValue) {
            setBooleanForKey(key, value);
        } else {
            if (!sharedPreferences.contains(key)) {
                // The key is absent at this point, so getBoolean returns value itself, and the
                // default is what gets written.
                setBooleanForKey(key, sharedPreferences.getBoolean(key, value));
            }
        }
    }
}
