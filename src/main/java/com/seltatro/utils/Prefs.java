/*
 * Wraps the shared preferences file "seltatro_prefs" and stores string lists as JSON array text.
 * getInstance makes a new wrapper on each call, but all of them read and write the same file.
 */
package com.seltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's one SharedPreferences file; lists are kept as JSON array strings.
 */
public class Prefs {
    private static final String NAME = "seltatro_prefs";

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Prefs getInstance(Context context) {
        return new Prefs(context);
    }

    public SharedPreferences getPreference() {
        return preferences;
    }

    /**
     * @return the list stored under key, or null when there is none
     */
    public List<String> readList(String key) throws JSONException {
        String value = preferences.getString(key, null);
        // An absent key gives null, while a stored empty array gives an empty list, so callers can
        // tell the two apart.
        if (value == null) {
            return null;
        }
        // Text that isn't a JSON array makes this throw JSONException to the caller.
        JSONArray array = new JSONArray(value);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public void writeList(String key, List<String> list) {
        // commit writes synchronously, so the list is stored before this returns.
        preferences.edit().putString(key, new JSONArray(list).toString()).commit();
    }
}
