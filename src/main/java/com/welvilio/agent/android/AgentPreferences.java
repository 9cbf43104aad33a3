/*
 * Stores string lists, strings and longs in the shared preferences that ConfigHarvester supplies,
 * through one editor held for the class and committed synchronously after each write. A list is
 * kept either as a string set or as one string joined with "#"; AgentContext.updateAddresses picks
 * the form by API level.
 */
package com.welvilio.agent.android;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import welvilio.com.welvilio.agent.android.harvest.ConfigHarvester;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class AgentPreferences {
    /**
     * Built once in the static initializer on first use of the class, so the harvester's
     * preferences must be obtainable by then; every writer shares this editor.
     */
    private static final Editor editor;
    private static final SharedPreferences prefs;

    static {
        prefs = ConfigHarvester.getConfigPrefs();
        editor = prefs.edit();
    }

    /**
     * With append false the stored set is replaced by dest; with append true dest is merged into
     * the stored set. Duplicates collapse and order is not kept, since both paths go through a
     * HashSet.
     */
    public static void appendStringArray(String key, String[] dest, boolean append) {
        if (!append) {
            Set values = new HashSet();
            for (String value : dest) {
                values.add(value);
            }

            editor.putStringSet(key, values);
            editor.commit();
        } else {
            String[] stringSetArray = getStringSetArray(key);
            if (stringSetArray == null) {
                Set values = new HashSet();
                for (String value : dest) {
                    values.add(value);
                }

                editor.putStringSet(key, values);
                editor.commit();
                return;
            }

            Set values = new HashSet();
            for (String stored : stringSetArray) {
                values.add(stored);
            }

            for (String value : dest) {
                values.add(value);
            }

            editor.putStringSet(key, values);
            editor.commit();
        }
    }

    public static void saveStringArray(String key, String[] dest) {
        appendStringArray(key, dest, false);
    }

    /**
     * Appending starts from the stored string: stored "a#b" plus {"c"} saves "a#b#c". A missing
     * key reads as {""}, which joins to "", so the first value gets no leading "#". An empty
     * result is not written.
     */
    public static void joinAndSaveStrings(String key, String[] dest, boolean append) {
        String[] old = getStringArray(key);
        String val = append ? TextUtils.join("#", old) : "";
        for (String string : dest) {
            if (append) {
                if (val.equals("")) {
                    val = string;
                } else {
                    val = val + "#" + string;
                }
            } else if (val.equals("")) {
                val = string;
            } else {
                val = val + "#" + string;
            }
        }
        if (!val.equals("")) {
            editor.putString(key, val);
            editor.commit();
        }
    }

    public static void saveJoinedStrings(String key, String[] dest) {
        joinAndSaveStrings(key, dest, false);
    }

    /**
     * A missing key yields a one-element array holding ""; split drops trailing empty pieces, so
     * "a#b#" gives two elements.
     */
    public static String[] getStringArray(String key) {
        String val = getString(key);
        String[] result = new String[1];
        if (val.contains("#")) {
            return val.split("#");
        }
        result[0] = val;
        return result;
    }

    public static String[] getStringSetArray(String key) {
        // Returns null, not an empty array, when nothing is stored under the key; a null member
        // stays null in the result.
        Set val = prefs.getStringSet(key, null);
        if (val == null) {
            return null;
        }

        String[] result = new String[val.size()];
        Iterator iterator = val.iterator();
        for (int i = 0; i < val.size(); ++ i) {
            String str = (String) iterator.next();
            if (str != null) {
                result[i] = str;
            }
        }
        return result;
    }

    public static void saveString(String key, String val) {
        editor.putString(key, val);
        editor.commit();
    }

    public static void saveLong(String key, long val) {
        editor.putLong(key, val);
        editor.commit();
    }

    /**
     * An absent key reads as 0.
     */
    public static long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public static void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public static String getString(String key) {
        return prefs.getString(key, "");
    }
}
