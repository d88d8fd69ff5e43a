/*
 * Tracks the games and volume records on one StorageVolume, keyed by game id in a PathRegistry,
 * plus the running game's id. Install, cancel, uninstall and reinstall requests become
 * DownloadService intents built by startService. refreshGame and updateGame reread the state from
 * disk afterwards. An installed game is announced with a GAME_ADD broadcast carrying the game and
 * volume ids.
 */
package com.seltatro.rtvservice.cache.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.seltatro.rtvservice.BroadcastHelper;
import com.seltatro.rtvservice.cache.StorageVolume;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.SyntrolService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The games and volume infos found on one {@link StorageVolume}, their install states and the
 * running game. Installs go to {@link DownloadService}.
 */
public class StorageSession {
    private static final String TAG = StorageSession.class.getSimpleName();
    private static final String ACTION_GAME_ADD = "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD";

    private final StorageVolume volume;
    private final PathRegistry registry = new PathRegistry();
    private final JSONArray volumes = new JSONArray();
    /**
     * The running game's id
     */
    private String currentPath;

    public StorageSession(StorageVolume volume) {
        this.volume = volume;
    }

    public void addGame(String path, JSONObject rawJson) {
        // The id is the raw "id" field; optString gives "" when it is missing. A repeated id
        // replaces the earlier entry.
        registry.put(new GameEntry(rawJson.optString("id"), path, rawJson));
    }

    public void addVolumeInfo(String path, JSONObject vol) {
        volumes.put(vol);
    }

    /**
     * Installs the game, or when it is installed already broadcasts GAME_ADD for it.
     */
    public void installGame(String id) {
        GameEntry entry = registry.get(id);
        // An unknown id is only logged, and no intent is sent.
        if (entry == null) {
            Log.e(TAG, "no game " + id);
        } else if (entry.getState() == GameEntry.GameState.INSTALLED) {
            // When the game is already installed, nothing is downloaded, but the GAME_ADD
            // broadcast still goes out so listeners learn of it.
            BroadcastHelper.sendBroadcast(SyntrolService.getInstance(), ACTION_GAME_ADD, id, volume.getId());
        } else {
            install(entry);
        }
    }

    /**
     * Cancels the game's install.
     */
    public void cancelInstall(String id) {
        GameEntry entry = registry.get(id);
        if (entry != null) {
            startService(DownloadService.ACTION_CANCEL_INSTALL, entry);
            // startService only queues the intent, so this reads the disk before DownloadService
            // has acted, which drops any INSTALLING mark.
            entry.update();
        }
    }

    /**
     * Uninstalls the game.
     */
    public void uninstallGame(String id) {
        GameEntry entry = registry.get(id);
        if (entry != null) {
            startService(DownloadService.ACTION_UNINSTALL, entry);
        }
    }

    /**
     * Installs the game again.
     */
    public void reinstallGame(String id) {
        GameEntry entry = registry.get(id);
        if (entry != null) {
            entry.setState(GameEntry.GameState.NOT_INSTALLED);
            // Sends ACTION_INSTALL even when the game folder already exists, unlike installGame.
            install(entry);
        }
    }

    /**
     * After an install or uninstall succeeded: state from disk, GAME_ADD when installed.
     */
    public void refreshGame(String id) {
        GameEntry entry = registry.get(id);
        if (entry != null) {
            entry.update();
            // Only a game now on disk is announced; after an uninstall nothing is broadcast.
            if (entry.getState() == GameEntry.GameState.INSTALLED) {
                BroadcastHelper.sendBroadcast(SyntrolService.getInstance(), ACTION_GAME_ADD, id, volume.getId());
            }
        }
    }

    /**
     * After an install failed: state from disk.
     */
    public void updateGame(String id) {
        GameEntry entry = registry.get(id);
        if (entry != null) {
            entry.update();
        }
    }

    public void setCurrentPath(String id) {
        currentPath = id;
    }

    public void clearCurrentPath(String id) {
        // Clears only when id is the running game's, so a late clear for an earlier game leaves a
        // newer one in place. A null id never clears.
        if (id != null && id.equals(currentPath)) {
            currentPath = null;
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * @return true when the game is listed and installed
     */
    public boolean isInstalled(String id) {
        GameEntry entry = registry.get(id);
        return entry != null && entry.getState() == GameEntry.GameState.INSTALLED;
    }

    public GameEntry findGame(String id) {
        return registry.get(id);
    }

    public PathRegistry getRegistry() {
        return registry;
    }

    /**
     * Puts "games" and "volumes". Locked like addGame, which the search thread calls.
     */
    public synchronized void toJson(JSONObject obj, int apiVersion) throws JSONException {
        JSONArray games = new JSONArray();
        for (GameEntry entry : registry.values()) {
            games.put(entry.toJson(apiVersion));
        }
        obj.put("games", games);
        // The stored array itself is put, so later addVolumeInfo calls show up in an object
        // already built.
        obj.put("volumes", volumes);
    }

    private void install(GameEntry entry) {
        // Marked INSTALLING before the intent goes out, so toJson reports INSTALLING until update
        // rereads the disk.
        entry.setState(GameEntry.GameState.INSTALLING);
        startService(DownloadService.ACTION_INSTALL, entry);
    }

    private void startService(String action, GameEntry entry) {
        Context context = SyntrolService.getInstance();
        JSONObject raw = entry.getRawJson();
        String title = raw.optString("title");
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        // The URI scheme is the raw "type" field and its body the game id; type "apk" with id "g1"
        // gives "apk:g1".
        intent.setData(Uri.fromParts(raw.optString("type"), entry.getId(), null));
        intent.putExtra("title", title);
        intent.putExtra("path", entry.getPath());
        // Title and url go in unencoded: title "Chess" and url "u" give "info=Chess&url=u".
        intent.putExtra("extra", String.format("info=%s&url=%s", title, raw.optString("url")));
        // SyntrolService.getInstance() supplies the context, so a service instance must exist
        // here.
        context.startService(intent);
    }
}
