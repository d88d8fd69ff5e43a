/*
 * A started service that turns incoming intents into installs, uninstalls, cancellations, updates
 * and library downloads. For library-load intents, it builds one multi-file download from the
 * parcelled LibraryHolder list and queues it on LibraryHandler, which passes each queued task to
 * the DownloadManager singleton. Other intents carry a URI: its scheme picks the ManagerTask kind
 * and its scheme-specific part is the uuid. createTask keeps one task per uuid in the tasks map,
 * so repeated intents reach the same task. Both notification objects are fetched and registered in
 * onCreate, shared with every task, and unregistered in onDestroy.
 */
package com.seltatro.rtvservice.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.android.app.BaseService;
import com.seltatro.android.service.BaseHandler;
import com.seltatro.android.service.LibraryHolder;
import com.seltatro.apkmanager.ApkManagerTask;
import com.seltatro.games.cocos390.CocosDownload;
import com.seltatro.ppsspp.PSPSimulatorTask;
import com.seltatro.rlsimulator.RLSimulatorTask;
import com.seltatro.rtvservice.BroadcastHelper;
import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.rtvservice.update.UpdateManagerTask;
import com.seltatro.runity534f1.UnityDownload;
import com.seltatro.utils.downloadmanager.BaseDownloadTask;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeNotification;
import com.seltatro.utils.notification.NotificationManager;
import com.seltatro.utils.task.AbstractManagerTask;
import com.seltatro.utils.task.ManagerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends BaseService {
    public static final String ACTION_INSTALL = "com.seltatro.rtvservice.manager.ACTION_INSTALL";
    public static final String ACTION_CANCEL_INSTALL = "com.seltatro.rtvservice.manager.ACTION_CANCEL_INSTALL";
    public static final String ACTION_UNINSTALL = "com.seltatro.rtvservice.manager.ACTION_UNINSTALL";
    public static final String ACTION_UPDATE = "com.seltatro.rtvservice.manager.ACTION_UPDATE";
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Live tasks keyed by uuid. An entry is dropped on cancel or on an unrecognised action,
     * replaced when its task is complete, and the whole map is cleared in onDestroy.
     */
    final Map<String, ManagerTask> tasks = new HashMap<>();
    /**
     * Lives as long as the service: started and resumed in onCreate, exited in onDestroy.
     */
    final LibraryHandler libraryHandler = new LibraryHandler();
    private NoticeNotification noticeNotification;
    private DownloadNotification downloadNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any intent is handled, because every task built in onStartCommand is
        // handed these same references.
        noticeNotification = (NoticeNotification) NotificationManager.getNotification("notice_notification");
        noticeNotification.register(getApplicationContext());
        downloadNotification = (DownloadNotification) NotificationManager.getNotification("download_notification");
        downloadNotification.register(getApplicationContext());

        libraryHandler.start();
        libraryHandler.resume();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and START_NOT_STICKY at the end tells the system not to
        // recreate the service just to redeliver one.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY".equals(action)) {
                final String uuid = intent.getStringExtra("uuid");
                // The splash image path is built by appending the uuid, e.g. uuid "abc" gives
                // BASE_API + "abc/splash.jpg".
                final String splashUrl = SyntrolConstant.BASE_API + uuid + "/splash.jpg";
                final String hashCode = intent.getStringExtra("hashCode");
                // This extra is required: the loop below dereferences it directly.
                final ArrayList<LibraryHolder> list = intent.getParcelableArrayListExtra("list");
                final List<String> urls = new ArrayList<>();
                final List<String> folders = new ArrayList<>();
                // Both lists are filled in step, so index i of urls and folders describes the same
                // library.
                for (LibraryHolder holder:list) {
                    urls.add(holder.getLibraryUrl());
                    folders.add(holder.getParent());
                }
                final MultipleDownloadTask multiTask = DownloadFactory.create(urls, folders, Arrays.asList(uuid), uuid);
                multiTask.setOnDownloadListener(new BaseDownloadTask.OnDownloadListener() {
                    @Override
                    public void onDownloadStart() {
                        // The notification id is stored as the task's tag, so the later callbacks
                        // update and close the same notification entry.
                        String id = downloadNotification.startDownload("开始更新相关组件", splashUrl);
                        multiTask.setTag(id);
                    }

                    @Override
                    public void onDownloadUpdate(BaseDownloadTask task) {
                        // The bar shows the current file's progress. The counter multiplies the
                        // overall progress by the file count and truncates, e.g. 0.5 × 4 shows
                        // "2/4".
                        downloadNotification.updateDownloadProgress((String) multiTask.getTag(),
                                (int) task.getProgress(), "正在更新相关组件 " + String.format("%d/%d",
                                        (int) (multiTask.getProgress()*multiTask.getCount()), multiTask.getCount()), splashUrl);
                    }

                    @Override
                    public void onDownloadCompletion(String message) {
                        // On success, the notification is closed and ACTION_LIBRARY_ADD is
                        // broadcast with the caller's hashCode so receivers can match the request.
                        downloadNotification.finishDownload((String) multiTask.getTag());
                        noticeNotification.popNotice("组件更新完毕", null, splashUrl);
                        BroadcastHelper.sendBroadcast(DownloadService.this, "com.seltatro.rtvservice.ACTION_LIBRARY_ADD", hashCode);
                    }

                    @Override
                    public void onDownloadCancel(String message) {
                        // On cancel or failure, the same hashCode is sent with
                        // ACTION_LIBRARY_UNADD instead.
                        downloadNotification.finishDownload((String) multiTask.getTag());
                        noticeNotification.popNotice("组件更新失败", null, splashUrl);
                        BroadcastHelper.sendBroadcast(DownloadService.this, "com.seltatro.rtvservice.ACTION_LIBRARY_UNADD", hashCode);
                    }
                });
                if (multiTask != null) {
                    // The download is queued rather than started here; LibraryHandler.process
                    // starts it.
                    libraryHandler.add(multiTask);
                }
            }
            else if ("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY_INVALID".equals(action)) {
                final String uuid = intent.getStringExtra("uuid");
                final String splashUrl = SyntrolConstant.BASE_API + uuid + "/splash.jpg";
                // Only posts a notice; no task is created for this action.
                noticeNotification.popNotice("启动失败", "正在准备必要组件", splashUrl);
            }
            else {
                String title = intent.getStringExtra("title");
                String path = intent.getStringExtra("path");
                String extra = intent.getStringExtra("extra");
                String uuid = null;
                String scheme = null;
                // The uuid comes from the scheme-specific part, e.g. "rtv-apk:1234" gives scheme
                // "rtv-apk" and uuid "1234".
                Uri uri = intent.getData();
                if (uri != null) {
                    scheme = uri.getScheme();
                    uuid = uri.getEncodedSchemeSpecificPart();
                }
                // Missing data throws out of onStartCommand instead of being ignored.
                if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(uuid)) throw new NullPointerException("scheme or uuid can not be null");
                // May return an existing, unfinished task for this uuid, so the lines below
                // re-apply title, path and notifications to it.
                final ManagerTask task = createTask(uuid, scheme);
                // Set only when non-empty, so an extra set by an earlier intent survives one that
                // has none.
                if (!TextUtils.isEmpty(extra)) {
                    task.setExtra(extra);
                }
                task.setTitle(title);
                task.setPath(path);
                task.setNoticeNotification(noticeNotification);
                task.setDownloadNotification(downloadNotification);
                // When a task asks for it, fresh notification instances are fetched and
                // registered. They replace both the service's field and the task's reference, so
                // tasks created later receive the new instance too.
                task.setOnNeedRebinded(new AbstractManagerTask.OnNeedRebinded() {
                    @Override
                    public void onRebindNoticeNotification() {
                        noticeNotification = (NoticeNotification) NotificationManager.getNotification("notice_notification");
                        noticeNotification.register(getApplicationContext());
                        task.setNoticeNotification(noticeNotification);
                    }

                    @Override
                    public void onRebindDownloadNotification() {
                        downloadNotification = (DownloadNotification) NotificationManager.getNotification("download_notification");
                        downloadNotification.register(getApplicationContext());
                        task.setDownloadNotification(downloadNotification);
                    }
                });
                // The isExecute guard keeps a second install from starting on a running task; a
                // notice is shown instead.
                if (ACTION_INSTALL.equals(action)) {
                    if (!task.isExecute()) {
                        task.install(uuid);
                    }
                    else {
                        noticeNotification.popNotice("安装游戏", "游戏正在安装", SyntrolConstant.BASE_API + uuid + "/splash.jpg");
                    }
                }
                else if (ACTION_CANCEL_INSTALL.equals(action)){
                    // Cancelling is refused only when the task is locked and idle. Otherwise the
                    // task is cancelled and removed, so the next intent for this uuid builds a new
                    // one.
                    if (task.isLocked() && !task.isExecute()) {
                        task.sendBroadcast("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED");
                        noticeNotification.popNotice("取消安装", "取消安装失败，当前任务无法取消", SyntrolConstant.BASE_API + uuid + "/splash.jpg");
                    }
                    else {
                        task.cancelInstall();
                        tasks.remove(uuid);
                    }
                }
                else if (ACTION_UNINSTALL.equals(action)) {
                    if (!task.isExecute()) {
                        task.uninstall(uuid);
                    }
                    else {
                        noticeNotification.popNotice("卸载游戏", "游戏正在卸载", SyntrolConstant.BASE_API + uuid + "/splash.jpg");
                    }
                }
                else if (ACTION_UPDATE.equals(action)) {
                    // rtv-service tasks ask the user through a dialog first; every other kind
                    // treats an update as an install.
                    if (task instanceof UpdateManagerTask) {
                        ((UpdateManagerTask) task).showUpdateDialog();
                    }
                    else {
                        if (!task.isExecute()) {
                            task.install(uuid);
                        }
                        else {
                            noticeNotification.popNotice("卸载游戏", "游戏正在卸载", SyntrolConstant.BASE_API + uuid + "/splash.jpg");
                        }
                    }
                }
                else {
                    // Any other action only forgets the task that was just looked up or created.
                    tasks.remove(task.getUuid());
                }
            }
        }
        return START_NOT_STICKY;
    }

    private ManagerTask createTask(String uuid, String scheme) {
        // Reuses the stored task for this uuid unless it reports completion, in which case a new
        // one is built.
        ManagerTask task = tasks.get(uuid);
        if (task != null && task.isComplete()) {
            tasks.remove(task);
            task = null;
        }
        if (task == null) {
            // Each scheme maps to one task class. An unrecognised scheme falls back to
            // ApkManagerTask, built with the service itself as context.
            if (scheme.equals("rtv-apk")) {
                task = new ApkManagerTask(getApplicationContext());
            }
            else if (scheme.equals("rtv-ra")) {
                task = new RLSimulatorTask(getApplicationContext());
            }
            else if (scheme.equals("rtv-service")) {
                task = new UpdateManagerTask(getApplicationContext());
            }
            else if (scheme.equals("rtv-cocos390")) {
                task = new CocosDownload(getApplicationContext());
            }
            else if (scheme.equals("rtv-ppsspp")) {
                task = new PSPSimulatorTask(getApplicationContext());
            }
            else if (scheme.equals("rtv-unity534f1")) {
                task = new UnityDownload(getApplicationContext());
            }
            else {
                task = new ApkManagerTask(DownloadService.this);
            }
            // Only newly built tasks are stored; a reused task is already in the map.
            tasks.put(uuid, task);
        }
        return task;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each notification is unregistered and nulled once, and the null check skips one that is
        // already gone.
        if (noticeNotification != null) {
            noticeNotification.unregister(this);
            noticeNotification = null;
        }
        if (downloadNotification != null) {
            downloadNotification.unregister(this);
            downloadNotification = null;
        }
        // Only the references are dropped; no task is cancelled here.
        tasks.clear();
        libraryHandler.exit();
    }

    /**
     * Static, so it holds no reference to the service; it only reads the static TAG.
     */
    static final class LibraryHandler extends BaseHandler {

        @Override
        public void process(Object o) {
            // Every queued object must be a BaseDownloadTask or the cast throws; onStartCommand
            // only queues MultipleDownloadTask instances.
            startLibraryDownload((BaseDownloadTask) o);
        }

        public void startLibraryDownload(BaseDownloadTask task) {
            Log.d(TAG, "start download library");
            DownloadManager.getInstance().start(task);
        }
    }
}
