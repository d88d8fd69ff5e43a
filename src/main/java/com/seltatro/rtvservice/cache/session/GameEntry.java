/*
 * Holds one game from a meta.data listing: its id, its RLDATA folder and the raw JSON it came
 * from. The constructor reads its state from disk, callers may set INSTALLING while a download
 * runs, and update resets the state to what the folder shows. toJson hands clients the raw fields
 * plus the state.
 */
package com.seltatro.rtvservice.cache.session;

import android.util.Log;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game listed in an RLDATA folder's meta.data. It is installed when the folder
 * &lt;RLDATA&gt;/&lt;id&gt; exists.
 */
public class GameEntry {
    private static final String TAG = GameEntry.class.getSimpleName();

    public enum GameState {
        NOT_INSTALLED,
        INSTALLING,
        INSTALLED
    }

    private final String id;
    private final String path;
    private final JSONObject rawJson;
    private GameState state;

    public GameEntry(String id, String path, JSONObject rawJson) {
        this.id = id;
        this.path = path;
        this.rawJson = rawJson;
        update();
    }

    public String getId() {
        return id;
    }

    /**
     * @return the RLDATA folder the game belongs to
     */
    public String getPath() {
        return path;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }

    public GameState getState() {
        return state;
    }

    public void setState(GameState state) {
        this.state = state;
    }

    /**
     * Reads the state from disk.
     */
    public void update() {
        // Only the folder's existence counts, so an INSTALLING mark is always replaced here. For
        // example, path "/mnt/usb/RLDATA" with id "g1" checks "/mnt/usb/RLDATA/g1".
        state = new File(path, id).exists() ? GameState.INSTALLED : GameState.NOT_INSTALLED;
    }

    /**
     * @return the raw fields plus "state" (the state's name)
     */
    public JSONObject toJson(int apiVersion) {
        JSONObject obj = new JSONObject();
        try {
            Iterator<String> keys = rawJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                obj.put(key, rawJson.opt(key));
            }
            // Put after the raw fields, so it overwrites any "state" key in the raw JSON.
            obj.put("state", state.name());
        } catch (JSONException e) {
            // On error the partly filled object is still returned.
            Log.e(TAG, "game " + id + " to json error", e);
        }
        return obj;
    }
}
