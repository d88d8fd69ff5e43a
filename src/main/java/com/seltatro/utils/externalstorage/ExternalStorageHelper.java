/*
 * Three separate jobs share this class. listAvaliableStorage takes a snapshot of the storage
 * roots. registerReceiver wires media broadcasts to an ExternalStorageListener and returns the
 * helper, on which unregisterReceiver must later be called. putGamePathList and syncGamePathList
 * keep a list of folder paths in Prefs under one key: the first adds paths, the second prunes
 * those no longer on disk.
 */
package com.seltatro.utils.externalstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.seltatro.utils.Prefs;
import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Lists storage, reports disks mounted and unmounted, and keeps the list of RLDATA folders found.
 */
public class ExternalStorageHelper {
    /**
     * Prefs key shared by the add and prune methods; both must use the same key to work on the
     * same list.
     */
    private static final String GAME_PATH_LIST_KEY = "game_path_list";

    private final Context context;
    private final BroadcastReceiver receiver;

    private ExternalStorageHelper(Context context, final ExternalStorageListener listener) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Media intents carry the volume as a file: URI, so its path names the root that
                // changed.
                String path = intent.getData().getPath();
                if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    // A newly mounted volume is always typed 1, and the ExternalStorageInfo
                    // constructor reads its sizes at once.
                    listener.onMounted(new ExternalStorageInfo(path, 1));
                } else {
                    // Every other action in the filter lands here, so a removal that raises
                    // several of these actions calls onUnMounted once for each of them, with the
                    // same path.
                    listener.onUnMounted(path);
                }
            }
        };
    }

    /**
     * @return the external storage directory (type 0), then each mounted removable volume (type 1)
     */
    public static List<ExternalStorageInfo> listAvaliableStorage(Context context) {
        List<ExternalStorageInfo> list = new ArrayList<>();
        // The primary external storage always comes first, typed 0, whatever its mount state.
        list.add(new ExternalStorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath(), 0));
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            // Only removable volumes that are in the mounted state are added, and each has its
            // sizes read as it is built.
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                list.add(new ExternalStorageInfo(volume.getDirectory().getAbsolutePath(), 1));
            }
        }
        return list;
    }

    public static ExternalStorageHelper registerReceiver(Context context, ExternalStorageListener listener) {
        ExternalStorageHelper helper = new ExternalStorageHelper(context, listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media intents carry file: data, and a filter with no data scheme does not match intents
        // that have data, so without this line none of the actions above would arrive.
        filter.addDataScheme("file");
        context.registerReceiver(helper.receiver, filter);
        return helper;
    }

    public void unregisterReceiver() {
        // Uses the context and receiver kept at registration, so it must be called once, on the
        // helper that registerReceiver returned; the context throws if the receiver is no longer
        // registered.
        context.unregisterReceiver(receiver);
    }

    /**
     * Adds an RLDATA folder to the saved list when it is not there yet.
     */
    public static void putGamePathList(Context context, String path) {
        try {
            Prefs prefs = Prefs.getInstance(context);
            List<String> list = prefs.readList(GAME_PATH_LIST_KEY);
            // When no list is saved yet, an empty one is started.
            if (list == null) {
                list = new ArrayList<>();
            }
            // Paths are compared as exact strings, so "/mnt/a" and "/mnt/a/" would both be kept;
            // the list is written only when a path is added.
            if (!list.contains(path)) {
                list.add(path);
                prefs.writeList(GAME_PATH_LIST_KEY, list);
            }
        } catch (JSONException e) {
            // A read or write error is only logged; nothing is retried.
            Logger.e("put game path failed", e);
        }
    }

    /**
     * Drops the saved RLDATA folders that no longer exist.
     */
    public static void syncGamePathList(Context context) {
        try {
            Prefs prefs = Prefs.getInstance(context);
            List<String> list = prefs.readList(GAME_PATH_LIST_KEY);
            // With nothing saved there is nothing to prune, and no empty list is written.
            if (list != null) {
                List<String> found = new ArrayList<>();
                for (String path : list) {
                    // Existence is checked at call time, so a folder on a volume that is not
                    // mounted is dropped too and has to be added again later.
                    if (new File(path).exists()) {
                        found.add(path);
                    }
                }
                // Written back even when nothing was dropped, and the surviving paths keep their
                // order.
                prefs.writeList(GAME_PATH_LIST_KEY, found);
            }
        } catch (JSONException e) {
            Logger.e("sync game path failed", e);
        }
    }
}
