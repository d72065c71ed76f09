/*
 * Reads typed extras from an Intent and falls back to a caller default. Every getter first checks,
 * through one shared helper, that the intent is non-null and contains the key. As a result, a null
 * intent or a missing key returns the default without reading the intent.
 */
package com.weltetia.ysandroid.data_types;

import android.content.Intent;

public class IntentData {

    private static boolean CanGetIntentData(String key, Intent intnt){
        // The null check comes first, so hasExtra is never called on a null intent.
        return intnt != null && intnt.hasExtra(key);
    }

    public static String GetStringIntentData(String key, Intent intnt, String def){
        if(IntentData.CanGetIntentData(key, intnt)){
            // A key that is present but stores null returns null here, not def.
            return intnt.getStringExtra(key);
        }

        return def;
    }

    public static int GetIntIntentData(String key, Intent intnt, int def){
        if(IntentData.CanGetIntentData(key, intnt)){
            // Passing def again also covers a key that is present with a value of another type,
            // which the Android getter resolves to the default.
            return intnt.getIntExtra(key, def);
        }

        return def;
    }

    public static double GetDoubleIntentData(String key, Intent intnt, double def){
        if(IntentData.CanGetIntentData(key, intnt)){
            return intnt.getDoubleExtra(key, def);
        }

        return def;
    }

    public static boolean GetBooleanIntentData(String key, Intent intnt, boolean def){
        if(IntentData.CanGetIntentData(key, intnt)){
            return intnt.getBooleanExtra(key, def);
        }

        return def;
    }

    /**
     * Returns null when unavailable, and callers must cast the Serializable value themselves.
     */
    public static Object GetObjectIntentData(String key, Intent intnt){
        if(IntentData.CanGetIntentData(key, intnt)){
            return intnt.getSerializableExtra(key);
        }

        return null;
    }
}
