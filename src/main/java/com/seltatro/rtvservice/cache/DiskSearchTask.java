/*
 * Searches storage volumes for directories whose absolute path matches a regex and reports each
 * one through a listener, as an AsyncTask whose background step takes the volumes in the order
 * given. For each volume, paths saved in preferences by earlier searches are checked first, and
 * ones no longer usable are dropped. Then the volume root is walked breadth-first until the
 * per-volume cap, a time limit or cancellation. The saved path list is written back after every
 * volume, so later searches start from it. onSearchStart and onSearchEnd are skipped once
 * cancelSearch has been called.
 */
package com.seltatro.rtvservice.cache;

import android.os.AsyncTask;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 磁盘路径搜索异步执行任务，参数为需要搜索游戏包路径的{@link com.seltatro.rtvservice.cache.StorageVolume}
 */
public class DiskSearchTask extends AsyncTask {
    private static final String TAG = DiskSearchTask.class.getSimpleName();

    /**
     * A clock tick: totalTime grows by this much at most once per loop pass, and only when at
     * least this many milliseconds have passed since lastCheckTime.
     */
    private static final int TIME_STEP = 500;
    /**
     * Twenty counted ticks of TIME_STEP end a volume's walk with -4.
     */
    private static final int SEARCH_TIME_LIMIT = 10 * 1000;

    private static final String CACHE_MAIN_PATH_KEY = "cache_main_path";

    /**
     * 需要匹配的主路径正则表达式
     */
    String rootPattern;

    int maxResults;

    /**
     * Volatile because cancelSearch runs on a different thread from the background loop that reads
     * it.
     */
    volatile boolean cancelled;

    /**
     * Shared across volumes and never reset, while totalTime restarts for each volume. Starting at
     * 0, it makes the first pass count a tick at once.
     */
    long lastCheckTime = 0;

    private SearchListener listener;

    List<String> cachedPaths;
    /**
     * Loaded from preferences, pruned and extended during each volume, then written back.
     */
    List<String> foundPaths;

    /**
     * Matches across all volumes, returned as the task result; findCount in searchDirectory is the
     * per-volume count.
     */
    int foundCount;

    public interface SearchListener {
        /**
         * 一次搜索任务开始回调
         */
        void onSearchStart();

        /**
         * 一次搜索任务结束回调
         * @param count 搜索结果
         */
        void onSearchEnd(int count);

        /**
         * 当找到一个游戏的主路径时回调
         * @param volume 执行搜索的{@link com.seltatro.rtvservice.cache.StorageVolume}
         * @param path 找到的游戏主路径
         */
        void onPathFound(StorageVolume volume, String path);
    }

    /**
     * 构造器，需要提供一个搜索正则表达式，返回的搜索结果只会返回匹配正则表达式的路径
     * @param pattern 搜索用的正则表达式
     * @param max 同一分区下结果最大返回数
     */
    public DiskSearchTask(String pattern, int max) {
        rootPattern = pattern;
        cancelled = false;
        maxResults = max;
    }

    /**
     * 构造器，需要提供一个搜索正则表达式，返回的搜索结果只会返回匹配正则表达式的路径
     * @param pattern 搜索用的正则表达式
     */
    public DiskSearchTask(String pattern) {
        this(pattern, 1);
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG, "================start search================");
        if (listener != null && !cancelled) {
            listener.onSearchStart();
        }
    }

    @Override
    protected Integer doInBackground(Object[] params) {
        // The array given to execute arrives as Object[]; CacheManager passes a StorageVolume[],
        // so the cast holds.
        return searchVolumes((StorageVolume[]) params);
    }

    /**
     * Volumes are searched in order, and the found list is saved after each one. Only a -2
     * (cancelled or interrupted) stops the remaining ones.
     */
    protected Integer searchVolumes(StorageVolume... volumes) {
        Log.i(TAG, "================searching================");
        foundCount = 0;
        Pattern pattern = Pattern.compile(rootPattern);
        for (StorageVolume vol : volumes) {
            int result = searchDirectory(vol, pattern);
            // 写入缓存路径
            try {
                // Saved even when the walk stopped early, so both pruned and newly found paths
                // persist.
                Prefs.getInstance(SyntrolService.getInstance()).writeList(CACHE_MAIN_PATH_KEY, foundPaths);
            } catch (Exception e) {
                Logger.e("write cache main path failed!", e);
            }
            if (result == -2) { // cancelled or interrupted
                break;
            }
        }
        return foundCount;
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyFinished((Integer) result);
    }

    protected void notifyFinished(Integer result) {
        Log.i(TAG, "================finish search================");
        if (listener != null && !cancelled) {
            listener.onSearchEnd(result);
        }
    }

    /**
     * 在指定{@link StorageVolume}下搜索游戏包主路径
     * @param volume 需要搜索的分区
     * @param pattern 匹配正则表达式
     * @return 搜索状态码，0为正常结束，负数为异常结束
     */
    private int searchDirectory(StorageVolume volume, Pattern pattern) {

        // 读取已找到的主路径
        try {
            // Reread for each volume, picking up the list the previous volume saved.
            foundPaths = Prefs.getInstance(SyntrolService.getInstance()).readList(CACHE_MAIN_PATH_KEY);
        } catch (Exception e) {
            Logger.e("read cache main path failed!", e);
        }
        int findCount = 0;
        // Cached paths under this volume's root count toward maxResults, so with the default max
        // of 1 a valid cached match ends the volume without a disk walk. A cached path that no
        // longer qualifies is dropped from the cache.
        if (foundPaths != null) { // 如果有缓存路径优先处理缓存路径
            for (Iterator<String> it = foundPaths.iterator(); it.hasNext();) {
                String path = it.next();
                if (findCount >= maxResults) {
                    Log.i(TAG, "search result reach max!");
                    return 0;
                }
                if(Thread.currentThread().isInterrupted() || cancelled) {
                    Log.i(TAG, "thread is interrupted");
                    return -2;
                }
                File file = new File(path);
                if (file.exists() && !file.isHidden() && file.isDirectory()
                        && file.canRead() && file.canWrite()) {
                    // A cached path counts only if it still matches and lies under this volume's
                    // root; a valid path of another volume is skipped but kept. Path.startsWith
                    // compares whole name elements, so /mnt/usb1 is not a prefix of
                    // /mnt/usb10/RLDATA.
                    if (pattern.matcher(path).find()
                            && file.toPath().startsWith(volume.getStorageInfo().getPath())) {
                        ++findCount;
                        ++foundCount;
                        if (listener != null) { // 找到一个主路径了
                            listener.onPathFound(volume, path);
                        }
                    }
                } else {
                    // Only missing, hidden or non-directory paths, or ones not both readable and
                    // writable, are removed from the cache.
                    it.remove();
                }
            }
        } else { // 没有缓存路径则新建列表
            foundPaths = new ArrayList<>();
        }

        long totalTime = 0;
        LinkedList<File> fileQueue = new LinkedList<>();
        // push adds at the head and removeLast takes from the tail, so the queue is first-in
        // first-out and the walk goes level by level.
        fileQueue.push(new File(volume.getStorageInfo().getPath()));
        while (!fileQueue.isEmpty()) {
            if (findCount >= maxResults) {
                Log.i(TAG, "search result reach max!");
                return 0;
            }
            if(!Thread.currentThread().isInterrupted() && !cancelled) {
                long currentTime = System.currentTimeMillis();
                // Example: passes at 300 and 600 ms after the last tick count 500 only at the 600
                // ms pass. A 2 s directory listing still adds just 500.
                if (currentTime - lastCheckTime >= TIME_STEP) {
                    lastCheckTime = currentTime;
                    totalTime += TIME_STEP;
                }
                if (totalTime >= SEARCH_TIME_LIMIT) {
                    Log.i(TAG, "searching out of time limited");
                    return -4;
                }
                File current = fileQueue.removeLast();
                // If the root or any queued directory fails these checks, the volume ends with -1
                // and the rest of its queue is not visited.
                if (current.exists() && !current.isHidden() && current.isDirectory()
                        && current.canRead() && current.canWrite()) {
                    String path = current.getAbsolutePath();
                    if (pattern.matcher(path).find()) {
                        ++findCount;
                        ++foundCount;
                        // 缓存主路径
                        foundPaths.add(path);
                        if (listener != null) { // 找到一个主路径了
                            listener.onPathFound(volume, path);
                        }
                        // A matching directory is not descended into, so matches nested below it
                        // are never reported.
                        continue;
                    }
                    File[] children = current.listFiles();

                    if (children != null) {
                        for (File file : children) {
                            // Children are filtered the same way before queuing, so a popped entry
                            // fails the checks above only if it changed after listing.
                            if (!file.isHidden() && file.isDirectory()
                                    && file.canRead() && file.canWrite()) {
                                fileQueue.push(file);
                            }
                        }
                    }
                } else { // 路径不可用
                    return -1;
                }
            } else {
                Log.i(TAG, "thread is interrupted");
                return -2;
            }
        }

        return 0;
    }

    /**
     * 停止当前搜索任务
     */
    public void cancelSearch() {
        Log.d(TAG, "cancel");
        cancelled = true;
    }

    /**
     * 设置一个用于监听搜索结果的监听器，注意如果替换一个新的监听器，原监听器将被覆盖。
     * @param listener 新的监听器
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
