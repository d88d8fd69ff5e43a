/*
 * Describes one storage device holding game packages: its id, storage info and type, plus a
 * StorageSession to which most game operations are delegated. Volumes are built by
 * CacheManager.createVolume. The JSON from toJson combines device size data with whatever the
 * session adds.
 */
package com.seltatro.rtvservice.cache;

import android.util.Log;

import com.seltatro.rtvservice.cache.session.GameEntry;
import com.seltatro.rtvservice.cache.session.PathRegistry;
import com.seltatro.rtvservice.cache.session.StorageSession;
import com.seltatro.utils.Util;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.File;

import org.json.JSONObject;

/**
 * 游戏包存储设备描述类，描述一个物理设备的游戏包信息
 */
public class StorageVolume {
    private static final String TAG = StorageVolume.class.getSimpleName();

    /**
     * 存储信息
     */
    private final ExternalStorageInfo storageInfo;
    /**
     * 设备ID
     */
    private final String diskId;
    /**
     * 设备类型
     */
    private final StorageType storageType;

    /**
     * Built in the constructor with this volume passed in. It is also the lock object for adds
     * coming from the search thread.
     */
    private StorageSession session;

    public StorageVolume(String id, ExternalStorageInfo info, StorageType type) {
        diskId = id;
        storageInfo = info;
        storageType = type;
        session = new StorageSession(this);
    }

    public ExternalStorageInfo getStorageInfo() {
        return storageInfo;
    }

    public String getId() {
        return diskId;
    }

    public PathRegistry getRegistry() {
        return session.getRegistry();
    }

    protected String getCurrentPath() {
        return session.getCurrentPath();
    }

    protected void setCurrentPath(String pathId) {
        session.setCurrentPath(pathId);
    }

    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * Storage sizes are reread before the session refresh here, but only after the update in
     * updateGame.
     */
    protected void refreshGame(String pathId) {
        storageInfo.update();
        session.refreshGame(pathId);
    }

    protected void updateGame(String pathId) {
        session.updateGame(pathId);
        storageInfo.update();
    }

    protected void installGame(String pathId) {
        session.installGame(pathId);
    }

    protected void cancelInstall(String gamePathId) {
        session.cancelInstall(gamePathId);
    }

    protected void uninstallGame(String pathId) {
        session.uninstallGame(pathId);
    }

    protected void reinstallGame(String pathId) {
        session.reinstallGame(pathId);
    }

    protected boolean isInstalled(String pathId) {
        return session.isInstalled(pathId);
    }

    protected void clearCurrentPath(String pathId) {
        session.clearCurrentPath(pathId);
    }

    protected void addGame(String pathId, JSONObject rawJson) {
        // Called from the search's background thread through onPathFound; locking on the session
        // serializes adds with each other.
        synchronized (session) {
            session.addGame(pathId, rawJson);
        }
    }

    public void addVolumeInfo(String path, JSONObject vol) {
        synchronized (session) {
            session.addVolumeInfo(path, vol);
        }
    }

    protected GameEntry findGame(String pathId) {
        return session.findGame(pathId);
    }

    public JSONObject toJson(final int apiVersion) {
        JSONObject obj = new JSONObject();
        // For the anonymous volume storageInfo is null, so the try stops after "id" and the
        // returned object holds only that key.
        try {
            obj.put("id", diskId);
            obj.put("title", storageInfo.getTitle());
            obj.put("remain", storageInfo.getAvaliableSize());
            obj.put("total", storageInfo.getTotalSize());
            // Size of the RLDATA directory under the root, the same directory name the search
            // looks for.
            obj.put("dataSize", Util.getFileSizes(new File(getStorageInfo().getPath() + "/RLDATA")));
            obj.put("deviceType", storageInfo.getType());
            session.toJson(obj, apiVersion);
        } catch (Exception e) {
            Log.e(TAG, "error when transform into json", e);
        }
        return obj;
    }

    public enum StorageType {
        /**
         * 本地分区
         */
        LOCAL(0),
        /**
         * 外部存储设备
         */
        EXTERNAL(1),
        /**
         * 未知类型
         */
        ANONYMOUS(2);

        /**
         * CacheManager.toJsonArray orders volumes by this value, lowest first.
         */
        private int value;
        StorageType(int value) { this.value = value; }
        public int getValue() { return this.value; }
    }
}
