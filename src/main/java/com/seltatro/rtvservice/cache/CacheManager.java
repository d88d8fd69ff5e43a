/*
 * Keeps a process-wide registry of storage volumes and routes game install, uninstall, lookup and
 * current-path calls to the volume holding a given path id, falling back to the default volume. A
 * disk search runs through DiskSearchTask. As it reports matching data directories, each one's
 * meta.data is decoded and its games and volume entries are loaded into that volume. After each
 * such directory, clients and the remote listener are sent the whole registry as JSON. Volumes
 * come only from createVolume, so until it runs, searches cover nothing and lookups find nothing.
 */
package com.seltatro.rtvservice.cache;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.cache.session.GameEntry;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Util;
import com.seltatro.utils.encoder.Encoder;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();

    /**
     * A regex, not a literal suffix: a directory matches when its absolute path ends in RLDATA, as
     * tested with find() in DiskSearchTask.
     */
    private static final String DATA_DIR_SUFFIX = "RLDATA$";

    /**
     * Keyed by the id each volume was built with: the MD5 of its root path, or "anonymous" for the
     * volume without storage info. Being a HashMap, loops that stop at the first match have no
     * fixed order.
     */
    private Map<String, StorageVolume> volumes = new HashMap<>();
    /**
     * Remote callback for search progress. It is set to null after any RemoteException, so later
     * notifications skip it until setListener is called again.
     */
    private IGamePackagesListener listener;

    /**
     * Non-null while a task exists; startSearchIn uses it to refuse a second search, and
     * onSearchEnd clears it.
     */
    private DiskSearchTask searchTask;
    /**
     * 当前游戏存储分区
     */
    private StorageVolume currentVolume;
    /**
     * Set by createVolume for the LOCAL volume (type 0); used when a volume id is unknown.
     */
    private StorageVolume defaultVolume;
    /**
     * True from onSearchStart until onSearchEnd.
     */
    private boolean searching;

    public static CacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public StorageVolume getCurrentVolume() {
        return currentVolume;
    }

    public String getCurrentPath() {
        return currentVolume != null ? currentVolume.getCurrentPath() : null;
    }

    public StorageVolume getDefaultVolume() {
        return defaultVolume;
    }

    public void setDefaultVolume(StorageVolume defaultVolume) {
        this.defaultVolume = defaultVolume;
    }

    public void setListener(IGamePackagesListener listener) {
        this.listener = listener;
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * An unknown volumeId sends the install to the default volume rather than dropping it.
     */
    public synchronized void installGame(String volumeId, String gameId) {
        StorageVolume vol = volumes.get(volumeId);
        if (vol != null) {
            vol.installGame(gameId);
        } else {
            getDefaultVolume().installGame(gameId);
        }
    }

    /**
     * Without a matching volume id, only the first volume whose registry holds gamePathId gets the
     * cancel.
     */
    public synchronized void cancelInstall(String volumeId, String gamePathId) {
        StorageVolume vol = volumes.get(volumeId);
        if (vol == null) { // 找不到volume需要全盘找一下
            for (StorageVolume v : volumes.values()) {
                if (v.getRegistry().containsPath(gamePathId)) {
                    v.cancelInstall(gamePathId);
                    break;
                }
            }
        } else {
            vol.cancelInstall(gamePathId); // 直接从volume里面删除
        }

    }

    /**
     * Unlike install, an unknown volumeId makes this a no-op.
     */
    public synchronized void uninstallGame(String volumeId, String id) {
        StorageVolume vol = volumes.get(volumeId);
        if (vol != null) {
            vol.uninstallGame(id);
        }
    }

    /**
     * Unlike cancelInstall, this changes every volume holding the id, not just the first.
     */
    public synchronized void reinstallGame(String id) {
        for (StorageVolume v : volumes.values()) {
            if (v.getRegistry().containsPath(id)) {
                v.reinstallGame(id);
            }
        }
    }

    /**
     * With an empty volumeId, the volume is found by searching registries for pathId. With a given
     * id, it is looked up directly and becomes null if unknown. If no volume is set after that,
     * the default is used, and the chosen volume records pathId as its current path.
     */
    public void setCurrentVolume(String volumeId, String pathId) {
        if (TextUtils.isEmpty(volumeId)) { // 不传volumeId则全盘找包路径所在的disk
            for (StorageVolume v : volumes.values()) {
                if (v.getRegistry().containsPath(pathId)) {
                    currentVolume = v;
                    break;
                }
            }
        } else { // 有volumeId则直接在disk上加包路径
            currentVolume = volumes.get(volumeId);
        }

        // 如果没找到目标disk则放到默认disk上
        if (currentVolume == null) {
            currentVolume = getDefaultVolume();
        }
        currentVolume.setCurrentPath(pathId);
    }

    /**
     * Besides answering, this sets currentVolume to the volume it found, so a later getCurrentPath
     * or clearCurrentVolume acts on it. An unknown volumeId leaves currentVolume null and returns
     * false.
     */
    public boolean hasGame(String volumeId, String pathId) {
        if (TextUtils.isEmpty(volumeId)) {
            for (StorageVolume v : volumes.values()) {
                if (v.getRegistry().containsPath(pathId)) {
                    currentVolume = v;
                    break;
                }
            }
        } else {
            currentVolume = volumes.get(volumeId);
        }
        return currentVolume != null && currentVolume.isInstalled(pathId);
    }

    /**
     * Acts on whichever volume setCurrentVolume or hasGame last chose.
     */
    public void clearCurrentVolume(String pathId) {
        if (currentVolume != null) {
            currentVolume.clearCurrentPath(pathId);
        }
    }

    /**
     * Returns the entry from the first volume that knows gameId, or null when none does.
     */
    public GameEntry findGame(String gameId) {
        GameEntry gameEntry = null;
        for (StorageVolume v : volumes.values()) {
            gameEntry = v.findGame(gameId);
            if (gameEntry != null) {
                break;
            }
        }
        return gameEntry;
    }

    /**
     * The named volume is tried first. If the id is empty or unknown, or that volume lacks the
     * game, every volume is searched as in findGame.
     */
    public GameEntry findGameInVolume(String volumeId, String gameId) {
        GameEntry gameEntry = null;
        StorageVolume currVolume;
        if (!TextUtils.isEmpty(volumeId) && (currVolume = volumes.get(volumeId)) != null) {
            gameEntry = currVolume.findGame(gameId);
        }
        if (gameEntry == null) {
            for (StorageVolume v : volumes.values()) {
                gameEntry = v.findGame(gameId);
                if (gameEntry != null) {
                    break;
                }
            }
        }
        return gameEntry;
    }

    /**
     * The id is the MD5 of the root path, so creating a volume for the same path again replaces
     * the earlier one in the map. All null-info calls share the id "anonymous". Only a type 0 info
     * becomes the default volume.
     */
    public StorageVolume createVolume(ExternalStorageInfo info) {
        StorageVolume vol;
        if (info != null) {
            if (info.getType() == 0) {
                vol = new StorageVolume(Util.EncodeMD5(info.getPath()), info, StorageVolume.StorageType.LOCAL);
                setDefaultVolume(vol);
            } else {
                vol = new StorageVolume(Util.EncodeMD5(info.getPath()), info, StorageVolume.StorageType.EXTERNAL);
            }
        } else {
            vol = new StorageVolume("anonymous", null, StorageVolume.StorageType.ANONYMOUS);
        }

        volumes.put(vol.getId(), vol);
        return vol;
    }

    /**
     * rootPath is hashed as in createVolume, so it must be the exact path string the volume was
     * made from.
     */
    public void removeVolume(String rootPath) {
        volumes.remove(Util.EncodeMD5(rootPath));
    }

    public void clearVolumes() {
        volumes.clear();
    }

    /**
     * 开始一次新的搜索
     *
     * @param ctx 启动搜索的context
     */
    public void startSearch(final Context ctx) throws RemoteException {
        // Searches every registered volume, in the map's iteration order.
        startSearchIn(ctx, volumes.values().toArray(new StorageVolume[]{}));
    }

    /**
     * 在指定的分区中开始搜索
     *
     * @param ctx     启动搜索的服务的context
     * @param volumes 需要搜索的分区
     */
    public void startSearchIn(final Context ctx, StorageVolume... volumes) throws RemoteException {
        // A call while a task exists is ignored, along with its volume list; only onSearchEnd
        // clears searchTask.
        if (searchTask == null) {
            // The single-argument constructor caps results at one per volume.
            searchTask = new DiskSearchTask(DATA_DIR_SUFFIX);
            searchTask.setListener(new DiskSearchTask.SearchListener() {
                @Override
                public void onSearchStart() {
                    searching = true;
                    try {
                        if (listener != null) {
                            listener.beforeSearch();
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null; // 可能出错，去掉listener
                    }
                }

                // Runs on the task's background thread, once per matching directory;
                // StorageVolume.addGame and addVolumeInfo lock the session while adding.
                public void onPathFound(final StorageVolume volume, final String path) {
                    // 保存已找到的路径
                    ExternalStorageHelper.putGamePathList(ctx, path);

                    // 读取meta.data文件，并更新游戏包信息缓存
                    try {
                        // A null result, a read failure or a JSON failure is only logged; the path
                        // is still saved and clients are still notified below.
                        String data = Encoder.cryptFile(path + "/meta.data");
                        if (data != null) {
                            JSONObject meta = new JSONObject(data);
                            String version = meta.optString("version");
                            Log.i(TAG, "meta.data version is " + version);
                            JSONArray gameArray = meta.optJSONArray("games");
                            if (gameArray != null) {
                                for (int i = 0; i < gameArray.length(); i++) {
                                    // Each entry in "games" and "volumes" is added under the
                                    // directory path where meta.data was found; a missing array is
                                    // skipped.
                                    volume.addGame(path, gameArray.getJSONObject(i));
                                }
                            }
                            JSONArray volArray = meta.optJSONArray("volumes");
                            if (volArray != null) {
                                for (int i = 0; i < volArray.length(); i++) {
                                    volume.addVolumeInfo(path, volArray.getJSONObject(i));
                                }
                            }
                        } else {
                            Log.e(TAG, "解密失败");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "文件读取失败");
                    } catch (JSONException e) {
                        Log.e(TAG, "不是标准Json格式");
                    }

                    // 通知更新
                    try {
                        // Clients are refreshed and sent the full registry after every found path,
                        // not only at the end.
                        SyntrolService.getInstance().refreshClients();
                        if (listener != null) {
                            listener.onUpdateSearch(toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null; // 可能出错，去掉listener
                    }
                }

                // Runs after the background step with the total count of found paths across all
                // volumes, which is not used here.
                public void onSearchEnd(final int result) {
                    searching = false;
                    // Cleared before the notifications, so a new startSearchIn can create a task
                    // even if a notification below fails.
                    searchTask = null;

                    // 通知更新
                    try {
                        SyntrolService.getInstance().refreshClients();

                        if (listener != null) {
                            listener.onUpdateSearch(toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null; // 可能出错，去掉listener
                    }

                    // Skipped when the earlier update threw, since that failure set the listener
                    // to null.
                    try {
                        if (listener != null) {
                            listener.afterSearch();
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null; // 可能出错，去掉listener
                    }

                    SyntrolService.getInstance().resumeHandler();
                }
            });
            searchTask.execute(volumes);
        }
    }

    /**
     * Drops volumes whose root directory no longer exists. The anonymous volume has no root and
     * stays.
     */
    public void removeMissingVolumes() {
        // Removing through the iterator rather than the map avoids a
        // ConcurrentModificationException during the loop.
        Iterator<StorageVolume> it = volumes.values().iterator();
        while (it.hasNext()) {
            StorageVolume vol = it.next();
            if (vol.getStorageInfo() == null) {
                continue;
            }
            File f = new File(vol.getStorageInfo().getPath());
            if (!f.exists()) {
                it.remove();
            }
        }
    }

    /**
     * Every volume gets the path, whether or not it holds it; each one rereads its storage sizes
     * before refreshing.
     */
    public void refreshVolumes(String path) {
        for (StorageVolume v : volumes.values()) {
            v.refreshGame(path);
        }
    }

    public void updateVolumes(String path) {
        for (StorageVolume v : volumes.values()) {
            v.updateGame(path);
        }
    }

    /**
     * 以Json方式列出所有分区及其游戏包
     *
     * @param apiVersion API版本号
     * @return 以Json方式列出的分区包数组
     */
    public JSONArray toJsonArray(final int apiVersion) {
        JSONArray array = new JSONArray();
        List<Map.Entry<String, StorageVolume>> entry = new ArrayList<>(volumes.entrySet());
        // Orders volumes by StorageType value, so LOCAL (0) comes before EXTERNAL (1) and
        // ANONYMOUS (2). For example, 0 - 1 = -1 puts a local volume first. Collections.sort is
        // stable, so volumes of one type keep their map order.
        Collections.sort(entry, new Comparator<Map.Entry<String, StorageVolume>>() {
            @Override
            public int compare(Map.Entry<String, StorageVolume> e1, Map.Entry<String, StorageVolume> e2) {
                return e1.getValue().getStorageType().getValue() - e2.getValue().getStorageType().getValue();
            }
        });
        for (Map.Entry<String, StorageVolume> mapping : entry) {
            // A volume that fails to serialize is logged and left out instead of failing the whole
            // array.
            try {
                array.put(mapping.getValue().toJson(apiVersion));
            } catch (Exception e) {
                Log.e(TAG, "disk:" + mapping.getValue().getId() + " to json error", e);
            }
        }
        return array;
    }

    /**
     * Wraps the sorted volume array under "disks" with API version 1; this is the string sent to
     * the remote listener during a search.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("disks", CacheManager.getInstance().toJsonArray(1));
        } catch (Exception e) {
            Log.e(TAG, "games package error", e);
        }
        return json;
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization runs once.
     */
    static class InstanceHolder {
        static CacheManager INSTANCE = new CacheManager();
    }
}
