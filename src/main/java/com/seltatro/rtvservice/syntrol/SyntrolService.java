/*
 * Runs an Android service that connects controller clients, a running game bound over IRTVService
 * and a launcher bound over IGamePackages. onCreate loads or creates a persisted uuid, registers
 * storage, update-broadcast, notification and screen receivers, then starts the socket host and a
 * volume search through initStorage and starts the IntentHandler queue. The game reports ready,
 * end and per-player events through rtvBinder. Client input reaches whichever IRTVGame is stored
 * in the games map under CacheManager's current path, and a RemoteException from that game removes
 * it from the map. When game or volume state changes, clients get a sync through refreshClients
 * and the launcher listener gets onUpdateSearch; a RemoteException from that listener sets it to
 * null.
 */
package com.seltatro.rtvservice.syntrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.android.app.BaseService;
import com.seltatro.android.service.BaseHandler;
import com.seltatro.rtvgame.IRTVGame;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.BroadcastHelper;
import com.seltatro.rtvservice.StartupHelper;
import com.seltatro.rtvservice.SyntrolAddressStore;
import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.cache.StorageVolume;
import com.seltatro.rtvservice.cache.session.GameEntry;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;
import com.seltatro.rtvservice.syntrol.socket.SocketService;
import com.seltatro.rtvservice.ui.ScreenController;
import com.seltatro.rtvservice.ui.screen.base.BoardImageMessage;
import com.seltatro.rtvservice.ui.screen.base.ScreenView;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;
import com.seltatro.utils.externalstorage.ExternalStorageListener;
import com.seltatro.utils.logger.Logger;
import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeItem;
import com.seltatro.utils.notification.NoticeNotification;
import com.seltatro.utils.notification.NotificationItem;
import com.seltatro.utils.notification.NotificationManager;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static instance is set in onCreate and cleared at the start of onDestroy, so getInstance
 * returns null before creation and during and after teardown.
 */
public class SyntrolService extends BaseService {
    private static final String TAG = SyntrolService.class.getSimpleName();

    private static SyntrolService instance = null;
    /**
     * Remote launcher listener stored by packagesBinder.init. Every call site sets it to null on
     * RemoteException, and so does unbinding the IGamePackages action, so later notifications are
     * skipped until init runs again.
     */
    private IGamePackagesListener packagesListener;

    public static SyntrolService getInstance() {
        return instance;
    }

    /**
     * Created lazily as a SocketService in initStorage and stopped in onDestroy; getSyntrolInfos
     * and packagesBinder.init check it for null.
     */
    private SyntrolHostBase syntrolDevice = null;
    /**
     * Created in ready and ended then nulled in endGame; auth, purchase, join and leave report to
     * it only while it is non-null.
     */
    private SyntrolAddressStore.GameSession gameSession;
    private String uuid;
    /**
     * Connected clients keyed by session id; registerClient inserts only when the key is absent,
     * so a duplicate session id keeps the first instance.
     */
    private final Map<String, SyntrolClient> clients = new HashMap<String, SyntrolClient>();
    /**
     * Clients waiting for a game; ready joins each of them and then clears the set, and being a
     * set means adding the same client twice keeps one entry.
     */
    private final Set<SyntrolClient> pendingClients = new HashSet<SyntrolClient>();
    /**
     * Session id to slot number, filled by sloton; a missing key marks a player as new, and the
     * map is cleared by both ready and endGame.
     */
    private final Map<String, Integer> players = new HashMap<String, Integer>();
    private NoticeNotification noticeNotification;
    private DownloadNotification downloadNotification;
    private ExternalStorageHelper storageHelper;
    private ScreenController screenController;
    private IntentHandler intentHandler;

    /**
     * Preference key under which the generated service uuid is persisted across restarts.
     */
    private static final String UUID_KEY = "ruulaitv_uuid";

    /**
     * Same as showSplashNotice with no body text.
     */
    public void showNotice(String title, String folderName, boolean errorToast) {
        showSplashNotice(title, null, folderName, errorToast);
    }

    /**
     * Builds the image URL as BASE_URL + folderName + "/splash.jpg", so folderName "abc" gives
     * BASE_URL followed by "abc/splash.jpg"; errToast swaps the background for a bundled asset.
     * Nothing is shown while noticeNotification is null, such as after onDestroy.
     */
    public void showSplashNotice(String title, String text, String folderName, boolean errToast) {
        if (noticeNotification != null) {
            NoticeItem noticeItem = noticeNotification.obtainNotificationItem(title, text,
                    SyntrolConstant.BASE_URL + folderName + "/splash.jpg");
            if (errToast) {
                noticeItem.setBgUrl(String.format("assets://%s", "bg_fail_notification.png"));
            }
            showItem(noticeItem);
        }
    }

    /**
     * Prefers the username and avatar from the client's profile and falls back to the client's own
     * name and avatar when either is empty; the nickname is prepended to the text with a space. No
     * notice appears when the profile is null.
     */
    public void showPlayerNotice(SyntrolClient client, String title, String text) {
        JSONObject profile = client.ensureProfile();
        if (profile != null) {
            String nickname = profile.optJSONObject("info").optString("username");
            String avatarUrl = profile.optString("avatar");
            nickname = TextUtils.isEmpty(nickname) ? client.getPlayerName() : nickname;
            avatarUrl = TextUtils.isEmpty(avatarUrl) ? client.getAvatarUrl() : avatarUrl;
            showColoredNotice(title, nickname + " " + text, avatarUrl);
        }
    }

    /**
     * Shows a notice whose title is tinted with a fixed ARGB colour and whose image is the given
     * avatar URL.
     */
    public void showColoredNotice(String title, String text, String avatarUrl) {
        if (noticeNotification != null) {
            int color = 0xff00eaff;
            NoticeItem noticeItem = noticeNotification.obtainNotificationItem(title, text, avatarUrl);
            noticeItem.setTitleColor(color);
            showItem(noticeItem);
        }
    }

    /**
     * When pop reports failure, the notice notification is fetched and registered again so later
     * notices can appear; the current item is not popped again.
     */
    public void showItem(NotificationItem noticeItem) {
        if (!noticeItem.pop()) {
            try {
                noticeNotification = (NoticeNotification) NotificationManager.getNotification("notice_notification");
                noticeNotification.register(getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "注册失败");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so callbacks triggered during the rest of onCreate can already
        // reach the service through getInstance.
        instance = this;
        // uuid
        SharedPreferences prefs = Prefs.getInstance(this).getPreference();
        String uuid;
        // The uuid is generated once and written with commit, which writes synchronously, so every
        // later start reads the same value back.
        if (!prefs.contains(UUID_KEY)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(UUID_KEY, uuid);
            edit.commit();
        } else {
            uuid = prefs.getString(UUID_KEY, "error");
        }
        Logger.d("generated uuid " + uuid);
        assert (!uuid.equals("error")) : "create service uuid failed";
        this.setUuid(uuid);
        // extral storage
        if (storageHelper == null) {
            storageHelper = ExternalStorageHelper.registerReceiver(
                    getApplicationContext(), new ExternalStorageListener() {
                @Override
                public void onMounted(ExternalStorageInfo storageInfo) {
                    Log.d(TAG, "onMounted:" + storageInfo.getPath());
                    try {
                        StorageVolume volume = CacheManager.getInstance().createVolume(storageInfo);
                        if (!CacheManager.getInstance().isSearching()) {
                            if (packagesListener != null) {
                                CacheManager.getInstance().setListener(packagesListener);
                            }
                            CacheManager.getInstance().startSearchIn(SyntrolService.this, volume);
                        }
                    } catch (RemoteException e) {
                        Logger.e(e);
                        packagesListener = null;
                    }
                }

                @Override
                public void onUnMounted(String path) {
                    Log.d(TAG, "onUnMounted:" + path);
                    CacheManager.getInstance().removeVolume(path);
                    ExternalStorageHelper.syncGamePathList(SyntrolService.this);
                    try {
                        if (packagesListener != null) {
                            packagesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Logger.e(e);
                        packagesListener = null;
                    }

                    refreshClients();
                }
            });
        }
        // 接收事件
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS");
        intentFilter.addAction("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED");
        intentFilter.addAction("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED");
        registerReceiver(updateReceiver, intentFilter);
        // 通知
        noticeNotification = (NoticeNotification) NotificationManager.getNotification("notice_notification");
        noticeNotification.register(getApplicationContext());
        downloadNotification = (DownloadNotification) NotificationManager.getNotification("download_notification");
        downloadNotification.register(getApplicationContext());
        StartupHelper.start();
        //屏幕控制
        screenController = new ScreenController();
        screenController.register(getApplicationContext());
        // The board image screen stays shown until onDestroy hides it; BoardImageMessage sent
        // later only toggles its content.
        screenController.show("com.seltatro.tv.screen.boardimage");
        // 启动后自动搜索硬盘
        initStorage();

        // 处理排队Intent的线程
        intentHandler = new IntentHandler(this);
        intentHandler.start();
    }


    /**
     * The boot action is handled right away by rescanning storage and broadcasting boot. Every
     * other intent is cloned and queued so it is processed in order by the IntentHandler.
     * START_REDELIVER_INTENT asks Android to redeliver the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "start service debug:true");

        if (intent != null) {
            if ("com.seltatro.rtvservice.syntrol.ACTION_BOOT".equals(intent.getAction())) {
                //初始化设备
                initStorage();
                BroadcastHelper.sendBroadcast(this, "com.seltatro.ruulaitv.ACTION_SELTATRO_BOOT");

            } else {
                // 需要排队的事件
                intentHandler.add((Intent) intent.clone());
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Teardown undoes onCreate: queue, socket host, notifications, screens, storage receiver
        // and finally the update receiver, which was registered unconditionally.
        Log.d(TAG, "destory service");
        instance = null;
        if (intentHandler != null) {
            intentHandler.exit();
            intentHandler = null;
        }
        if (syntrolDevice != null) {
            syntrolDevice.onStop();
            syntrolDevice = null;
        }
        if (noticeNotification != null) {
            noticeNotification.unregister(this);
            noticeNotification = null;
        }
        if (downloadNotification != null) {
            downloadNotification.unregister(this);
            downloadNotification = null;
        }
        if (screenController != null) {
            screenController.hide("com.seltatro.tv.screen.boardimage");
            screenController.unregister(this);
            screenController = null;
        }
        if (storageHelper != null) {
            storageHelper.unregisterReceiver();
            storageHelper = null;
        }
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Chooses the binder by comparing the intent action with the interface class name; any other
     * action gets null, which refuses the bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "bind service");
        Logger.d("bind service");
        if (intent != null) {
            if (IRTVService.class.getName().equals(intent.getAction())) {
                return rtvBinder;
            } else if (IGamePackages.class.getName().equals(intent.getAction())) {
                return packagesBinder;
            }
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "rebind service");
        super.onRebind(intent);
        Logger.d("rebind service");
    }

    /**
     * Unbinding the packages interface drops the listener. Unbinding the game interface probes
     * each stored game with playerCount and ends every game whose call throws, because its process
     * is gone. The board image is always toggled off, and returning true makes Android call
     * onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "unbind service");
        Logger.d("unbind service");
        boolean rebind = true;
        if (intent != null) {
            String action = intent.getAction();
            if (IGamePackages.class.getName().equals(action)) {
                packagesListener = null;
            } else if (IRTVService.class.getName().equals(action)) {
                // Iterates a copy of the keys because endGame removes entries from games.
                for (String gameId : new ArrayList<>(games.keySet())) {
                    IRTVGame game = games.get(gameId);
                    try {
                        int players = game.playerCount();
                        Log.d(TAG, "剩余人数:" + players);
                    } catch (Exception remote) {
                        endGame(gameId);
                    }
                }
            }
        }
        if (screenController != null) {
            screenController.send("com.seltatro.tv.screen.boardimage", new BoardImageMessage(false));
        }
        return rebind;
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "service on lowMemory");
        super.onLowMemory();
    }

    /**
     * Passes the reset payload to the launcher and drops the listener if the remote call fails.
     */
    public void notifyReset(String args) {
        Log.i(TAG, "onReset");
        if (packagesListener != null) {
            try {
                packagesListener.onReset(args);
            } catch (RemoteException e) {
                packagesListener = null;
                Logger.e("SyntrolService onReset error", e);
            }
        }
    }

    /**
     * Update success re-reads the game on every volume and update failure only updates its state;
     * both then resync listener and clients. A failed launch ends the game and installs it again on
     * every volume. The outer catch keeps one bad intent from escaping onReceive.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if ("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS".equals(action)) {
                        Log.d(TAG, "------update game success------");
                        String gameId = intent.getStringExtra("gameId");
                        CacheManager.getInstance().refreshVolumes(gameId);
                        if (packagesListener != null) {
                            try {
                                packagesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                            } catch (RemoteException e) {
                                Logger.e(e);
                                packagesListener = null;
                            }
                        }
                        refreshClients();
                    } else if ("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED".equals(action)) {
                        Log.d(TAG, "------update game failed------");
                        String gameId = intent.getStringExtra("gameId");
                        CacheManager.getInstance().updateVolumes(gameId);
                        if (packagesListener != null) {
                            try {
                                packagesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                            } catch (RemoteException e) {
                                Logger.e(e);
                                packagesListener = null;
                            }
                        }
                        refreshClients();
                    } else if ("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED".equals(action)) {
                        String gameId = intent.getStringExtra("gameId");
                        endGame(gameId);
                        CacheManager.getInstance().reinstallGame(gameId);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "broadcast error", e);
            }
        }
    };

    /**
     * Game path to the IRTVGame binder it registered in ready; entries leave in endGame or
     * whenever a call into the game throws RemoteException.
     */
    private HashMap<String, IRTVGame> games = new HashMap<String, IRTVGame>();
    private IRTVService.Stub rtvBinder = new IRTVService.Stub() {
        @Override
        public void ready(IRTVGame game, String path) throws RemoteException {
            // 已经开始某个游戏了，但是跟现在的游戏路径不一致，先结束之前的游戏
            String currentGame = CacheManager.getInstance().getCurrentPath();
            if (currentGame != null && !currentGame.equals(path)) {
                endGame(currentGame);
            }
            // 开始处理
            if (clients.size() <= 0 && screenController != null) {
                screenController.send("com.seltatro.tv.screen.boardimage", new BoardImageMessage(true));
            }
            try {
                games.put(path, game);
                CacheManager.getInstance().setCurrentVolume(null, path);
                players.clear();
                // joinClient reads the current path, so it must run after setCurrentVolume has
                // made this game current.
                for (SyntrolClient client : pendingClients) {
                    joinClient(client);
                }
                pendingClients.clear();
                refreshClients();
            } catch (Exception e) {
                Log.e(TAG, "start game error", e);
            }
            screenController.show("com.seltatro.tv.screen.touch");
            // Log游戏开始
            SyntrolAddressStore.recordEvent("game_start", path);
            SyntrolAddressStore.flushEvents();
            try {
                gameSession = new SyntrolAddressStore.GameSession(path);
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        @Override
        public void end(String path) throws RemoteException {
            Logger.d("receive end " + path);
            screenController.hide("com.seltatro.tv.screen.touch");
            endGame(path);
        }

        // Forwarded only when the path is the current game and the uuid belongs to a connected
        // client; anything else is dropped silently, and update, auth and purchase use the same
        // check.
        @Override
        public void require(String path, String uuid, String[] data) throws RemoteException {
            SyntrolClient client = clients.get(uuid);
            if (path.equals(getCurrentGameId()) && client != null) {
                client.sendRequire(data);
            }
        }

        @Override
        public void update(String path, String uuid, String data) throws RemoteException {
            SyntrolClient client = clients.get(uuid);
            if (path.equals(getCurrentGameId()) && client != null) {
                client.sendUpdate(data);
            }
        }

        // The first sloton for a uuid in a game shows a join notice, and later ones only move the
        // slot. For example, uuid A at slot 0 and then slot 2 leaves players as {A: 2} with one
        // notice. Clients are synced afterwards so they see the new slot.
        @Override
        public void sloton(String path, String uuid, int slot) throws RemoteException {
            SyntrolClient client = clients.get(uuid);
            if (path.equals(getCurrentGameId()) && client != null) {
                client.sendSlotOn(slot);
                // 有新玩家加入
                if (!players.containsKey(uuid)) {
                    getInstance().showPlayerNotice(client, "新玩家加入游戏", "刚刚加入了游戏！");
                } else {
                    players.remove(uuid);
                }
                players.put(uuid, slot);
                refreshClients();
            }
        }

        // The session records the authentication even when the call is not forwarded to a client.
        @Override
        public void auth(String path, String uuid, int feature) throws RemoteException {
            SyntrolClient client = clients.get(uuid);
            if (path.equals(getCurrentGameId()) && client != null) {
                client.sendAuth(feature);
            }
            if(gameSession != null) {
                gameSession.authenticate(uuid);
            }
        }

        @Override
        public void purchase(String path, String uuid, String product, String extra) throws RemoteException {
            SyntrolClient client = clients.get(uuid);
            Logger.d("call purchase");
            if (path.equals(getCurrentGameId()) && client != null) {
                client.sendPurchase(product, extra, "001");
            }
            if(gameSession != null) {
                gameSession.purchase(uuid, product);
            }
        }

        // Records and flushes the event, shows an update splash for the game's folder and asks
        // CacheManager to reinstall the game; the returned string is always empty.
        @Override
        public String reinstall(String path) throws RemoteException {
            SyntrolAddressStore.recordEvent("game_reinstall", path);
            SyntrolAddressStore.flushEvents();
            // 删除游戏、重新安装
            showSplashNotice("更新游戏", "马上开始更新游戏", path, false);
            CacheManager.getInstance().reinstallGame(path);
            return "";
        }
    };

    private IGamePackages.Stub packagesBinder = new IGamePackages.Stub() {
        @Override
        public void init(IGamePackagesListener listener) throws RemoteException {
            Log.i(TAG, "init");
            packagesListener = listener;
            CacheManager.getInstance().setListener(packagesListener);
            if (!clients.isEmpty()) {
                packagesListener.onJoin();
            }
            if (syntrolDevice != null) {
                InetAddress localAddress = DeviceInfo.getLocalAddress();
                String host = null;
                if (localAddress != null) {
                    host = localAddress.getHostAddress();
                }
                JSONArray infos = getSyntrolInfos();
                // The port comes from "cport" in the first host info entry. For example, infos
                // [{"cport":8080}] gives 8080, while an empty array gives 0, and the reset is then
                // skipped.
                int port = 0;
                if (infos != null) {
                    JSONObject obj = infos.optJSONObject(0);
                    port = obj != null ? obj.optInt("cport") : 0;
                }
                if (!TextUtils.isEmpty(host) && port != 0) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("devicename", DeviceInfo.getDeviceName(getApplicationContext()));
                        jo.put("netid", DeviceInfo.getNetId(getApplication()));
                        jo.put("host", host);
                        jo.put("port", port);
                        jo.put("debug", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyReset(jo.toString());
                }
                if (packagesListener != null) {
                    try {
                        packagesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                    } catch (RemoteException e) {
                        Logger.e(e);
                        packagesListener = null;
                    }
                }
            }
        }

        @Override
        public String syncData() throws RemoteException {
            return CacheManager.getInstance().toJson().toString();
        }

        @Override
        public boolean isSearching() throws RemoteException {
            return CacheManager.getInstance().isSearching();
        }

        // Always returns true; a caller learns that the service is gone through the
        // RemoteException that Binder raises when the process has died.
        @Override
        public boolean heartbeat() throws RemoteException {
            return true;
        }
    };

    // ------------------------------

    public Map<String, SyntrolClient> getClients() {
        return clients;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getPendingCount() {
        return pendingClients.size();
    }

    public String getCurrentGameId() {
        return CacheManager.getInstance().getCurrentPath();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // ------------------------------

    public JSONArray getSyntrolInfos() {
        JSONArray ar = new JSONArray();
        try {
            if (syntrolDevice != null) {
                ar.put(syntrolDevice.buildInfo());
            }
        } catch (Exception e) {
            // ignore now
        }
        return ar;
    }

    /**
     * Requires syntrolDevice to be started, since the call goes straight to it.
     */
    public JSONObject getSyntrolStatus() {
        return syntrolDevice.buildStatus();
    }

    /**
     * "running" is added only when a current path and a current volume both exist; it holds disk
     * id, game path, a players array and maxplayers. Player errors are caught separately, so
     * "running" is still added without players. "disks" is attempted whatever happened before.
     */
    public JSONObject buildStatus() {
        JSONObject status = new JSONObject();
        String path = CacheManager.getInstance().getCurrentPath();
        IRTVGame game = games.get(path);
        if (!TextUtils.isEmpty(path)) {
            if (CacheManager.getInstance().getCurrentVolume() != null) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("disk", CacheManager.getInstance().getCurrentVolume().getId());
                    obj.put("game", path);
                    // set player
                    try {
                        JSONArray playersJson = new JSONArray();
                        // Each player entry joins the slot from players with the matching client's
                        // session id and profile.
                        Iterator<Map.Entry<String, Integer>> iter = players.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, Integer> entry = iter.next();
                            SyntrolClient client = clients.get(entry.getKey());
                            JSONObject player = new JSONObject();
                            player.put("index", entry.getValue());
                            player.put("uuid", client.getSessionId());
                            player.put("profile", client.ensureProfile());
                            playersJson.put(player);
                        }
                        obj.put("players", playersJson);
                    } catch (Exception e) {
                        Logger.e("set player error", e);
                    }
                    if (game != null) {
                        try {
                            // playerLimit is clamped to at least 1, so 0 reports 1; if the call
                            // throws, 1 is reported and the dead game is dropped.
                            obj.put("maxplayers", Math.max(1, game.playerLimit()));
                        } catch (RemoteException e) {
                            obj.put("maxplayers", 1);
                            games.remove(path);
                        }
                    }
                    status.put("running", obj);
                } catch (JSONException e) {
                    Log.e(TAG, "set current game error", e);
                }
            }
        }
        try {
            status.put("disks", CacheManager.getInstance().toJsonArray(1));
        } catch (Exception e) {
            Log.e(TAG, "games package error", e);
        }
        return status;
    }   // ---------------------------

    /**
     * Queue consumer whose process callback receives each queued Intent. The weak reference keeps
     * queued work from holding the service alive, and once the service is collected, intents are
     * ignored.
     */
    static final class IntentHandler extends BaseHandler {
        private final WeakReference<SyntrolService> serviceRef;

        @Override
        public void process(Object param) {
            handleIntent((Intent) param);
        }

        public IntentHandler(SyntrolService service) {
            serviceRef = new WeakReference<SyntrolService>(service);
        }

        /**
         * For a launch, a cached game triggers the launch broadcast. Otherwise the volume entry is
         * looked up, and a missing entry or one not INSTALLED triggers the lose broadcast. An
         * INSTALLED entry that is not cached gets no broadcast. The install action only asks
         * CacheManager to install the game.
         */
        public void handleIntent(Intent intent) {
            if (serviceRef.get() != null) {
                Log.d(TAG, "action:" + intent.getAction());
                if ("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME".equals(intent.getAction())) {
                    ///启动游戏
                    String diskId = intent.getStringExtra("diskId");
                    String gameId = intent.getStringExtra("gameId");
                    // 走同步
                    if (!CacheManager.getInstance().hasGame(diskId, gameId)) {
                        GameEntry entry = CacheManager.getInstance().findGameInVolume(diskId, gameId);
                        if (entry == null || !entry.getState().equals(GameEntry.GameState.INSTALLED)) {
                            BroadcastHelper.sendBroadcast(serviceRef.get(), "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", gameId, diskId);
                        }
                    } else {
                        BroadcastHelper.sendBroadcast(serviceRef.get(), "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", gameId, diskId);
                    }
                } else if ("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME".equals(intent.getAction())) {
                    // 触发安装缓存
                    String diskId = intent.getStringExtra("diskId");
                    String gameId = intent.getStringExtra("gameId");
                    CacheManager.getInstance().installGame(diskId, gameId);
                }
            }
        }
    }


    /**
     * Synchronized so binder threads, the broadcast receiver and client callbacks cannot
     * interleave teardown. Null or empty paths are ignored. The steps run in order: record end,
     * close the session, drop the binder, show the closing splash, clear the current volume, reset
     * players, and send end and then sync to every client.
     */
    synchronized void endGame(String currentGame) {
        if (!TextUtils.isEmpty(currentGame)) {
            SyntrolAddressStore.recordEvent("game_end", currentGame);
            SyntrolAddressStore.flushEvents();
            if (gameSession != null) {
                gameSession.end();
                gameSession = null;
            }
            games.remove(currentGame);
            showSplashNotice("关闭游戏", "游戏即将关闭", currentGame, false);
            CacheManager.getInstance().clearCurrentVolume(currentGame);
            players.clear();
            for (SyntrolClient client : clients.values()) {
                client.sendEnd();
            }
            refreshClients();
        }
    }

    /**
     * Asks every connected client to sync; it is called after any change to game, player or volume
     * state.
     */
    public void refreshClients() {
        for (SyntrolClient client : clients.values()) {
            client.sendSync();
        }
    }

    /**
     * Lets the queued intents resume processing and broadcasts that the service is ready.
     */
    public void resumeHandler() {
        intentHandler.resume();
        BroadcastHelper.sendBroadcast(this, "com.seltatro.ruulaitv.ACTION_SELTATRO_READY");
    }

    /**
     * Returns true only the first time a session id registers. The connect notice is shown before
     * the client is stored, the board image is toggled off and the launcher gets onJoin; a repeat
     * registration does nothing.
     */
    public boolean registerClient(SyntrolClient c) {
        Log.d(TAG, "register client " + c.getSessionId());
        boolean firstTime = !clients.containsKey(c.getSessionId());
        if (firstTime) {
            showPlayerNotice(c, "连接成功", "刚刚连接上了设备!");
            // 记录连接过来的设备
            clients.put(c.getSessionId(), c);
            // 提示
            if (screenController != null) {
                screenController.send("com.seltatro.tv.screen.boardimage", new BoardImageMessage(false));
            }
            if (packagesListener != null) {
                try {
                    packagesListener.onJoin();
                } catch (RemoteException e) {
                    Logger.e(e);
                    packagesListener = null;
                }
            }
        }
        return firstTime;
    }

    /**
     * The notice is shown before removal, and the launcher hears onLeave only when the last client
     * is gone; players and pendingClients are not touched.
     */
    public void unregisterClient(SyntrolClient c) {
        Log.d(TAG, "unregister client " + c.getSessionId());
        // 记录断开连接过来的设备通知
        showPlayerNotice(c, "断开连接", "刚刚断开了设备!");
        clients.remove(c.getSessionId());
        if (clients.isEmpty() && packagesListener != null) {
            try {
                packagesListener.onLeave();
            } catch (RemoteException e) {
                Logger.e(e);
                packagesListener = null;
            }
        }
    }

    public SyntrolClient getClient(String sessionId) {
        return clients.get(sessionId);
    }

    // 显示屏幕
    public void showScreen(String screen) {
        if (screenController != null) {
            screenController.show(screen);
        }
    }

    // 维护一个pending用户列表
    public void addPendingClient(SyntrolClient client) {
        // Clients added here are joined and cleared the next time ready runs.
        pendingClients.add(client);
        Log.d(TAG, "pending for join client :" + client);
    }

    // 处理用户加入
    boolean joinClient(SyntrolClient client) {
        Log.d(TAG, "onJoin");
        String currentId = CacheManager.getInstance().getCurrentPath();
        IRTVGame game = games.get(currentId);
        Logger.d("ask join " + game + " client id:" + client.getSessionId());
        if (game != null) {
            try {
                if(gameSession != null) {
                    gameSession.join(client.getSessionId());
                }
                if (game.onJoin(client.getSessionId())) {
                    return true;
                }
            } catch (RemoteException e) {
                Logger.e("join client error: " + client.getSessionId(), e);
                games.remove(currentId);
            }
        }
        return false;
    }

    // 处理用户离开
    void leaveClient(SyntrolClient client) {
        Log.d(TAG, "onLeave");
        Logger.d("on leave games " + CacheManager.getInstance().getCurrentPath());
        String currentId = CacheManager.getInstance().getCurrentPath();
        IRTVGame game = games.get(currentId);
        if (game != null) {
            try {
                game.onLeave(client.getSessionId());
                String key = null;
                // The key found here is either equal to the client's session id or null, so the
                // emptiness check below means that the session was a player.
                for (String uuid : players.keySet()) {
                    if (uuid.equals(client.getSessionId())) {
                        key = uuid;
                        break;
                    }
                }
                if (!TextUtils.isEmpty(key)) {
                    players.remove(key);
                    getInstance().showPlayerNotice(client, "玩家离开游戏", "刚刚离开了游戏！");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "leave client error: " + client.getSessionId(), e);
                games.remove(currentId);
            }
            if(gameSession != null) {
                gameSession.leave(client.getSessionId());
            }
        }
        refreshClients();
    }

    // 连接屏幕返回拍图
    ScreenView attachScreen(String name, ScreenView view) {
        // Both screen helpers return null once the screen controller is gone.
        return screenController != null ? screenController.attach(name, view) : null;
    }

    Object dispatch(String name, Object event) {
        return screenController != null ? screenController.send(name, event) : null;
    }

    /**
     * Sends a key event for this client to the current game; a RemoteException drops the game.
     */
    void forwardKey(SyntrolClient client, String ch, String action) {
        String currentId = CacheManager.getInstance().getCurrentPath();
        IRTVGame game = games.get(currentId);
        if (game != null) {
            try {
                game.onKey(client.getSessionId(), ch, action);
            } catch (RemoteException e) {
                Log.e(TAG, "join client error: " + client.getSessionId(), e);
                games.remove(currentId);
            }
        }
    }

    // 处理用户登录成功后验证回调
    void forwardAuth(SyntrolClient client, int expected, String login) {
        Log.d(TAG, "onAuth");
        String currentId = CacheManager.getInstance().getCurrentPath();
        IRTVGame game = games.get(currentId);
        if (game != null) {
            try {
                game.onAuthenticated(client.getSessionId(), expected, login);
            } catch (RemoteException e) {
                Log.e(TAG, "auth error: " + client.getSessionId(), e);
                games.remove(currentId);
            }
        }
    }

    void forwardPurchase(SyntrolClient client, String purchasing, String extra) {
        String currentId = CacheManager.getInstance().getCurrentPath();
        IRTVGame game = games.get(currentId);
        if (game != null) {
            try {
                Logger.d("on purchase");
                game.onPurchased(client.getSessionId(), purchasing, extra);
            } catch (RemoteException e) {
                Log.e(TAG, "purchase error: " + client.getSessionId(), e);
                games.remove(currentId);
            }
        }
    }

    /**
     * Uses the given path rather than the current one. The game decides through onClose whether
     * closing ends it. With no stored game, endGame runs anyway so the path's state is still
     * cleared. A RemoteException only drops the binder without endGame.
     */
    void forwardClose(SyntrolClient client, String path) {
        Log.d(TAG, "onClose");
        IRTVGame game = games.get(path);
        if (game != null) {
            try {
                if (game.onClose(client.getSessionId())) {
                    endGame(path);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "close client error: " + client.getSessionId(), e);
                games.remove(path);
            }
        } else {
            endGame(path);
        }
    }

    // 下载游戏使用
    public void startDownload(String uuid, String packages) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.seltatro.rtvservice.manager.ACTION_UPDATE");
        intent.putExtra("path", getFilesDir().getAbsolutePath());
        intent.putExtra("extra", String.format("info=%s&url=%s", uuid, packages));
        intent.setData(Uri.fromParts("rtv-service", getUuid(), null));
        SyntrolService.this.startService(intent);
    }

    // 新插入硬盘搜索游戏
    public void initStorage() {
        // 启动设备
        if (syntrolDevice == null) {
            syntrolDevice = new SocketService(this);
            syntrolDevice.onStart();
        }
        // 搜索已安装的游戏如果不在搜索状态
        if (!CacheManager.getInstance().isSearching()) {
            // 创建新的映射
            List<ExternalStorageInfo> infos = ExternalStorageHelper.listAvaliableStorage(this);
            String[] paths = new String[infos.size()];
            CacheManager.getInstance().clearVolumes();
            for (int i = 0; i < infos.size(); i++) {
                CacheManager.getInstance().createVolume(infos.get(i));
                paths[i] = infos.get(i).getPath();
                Log.d(TAG, "[" + i + "]path:" + infos.get(i).getPath() + " type:" + infos.get(i).getTitle());
            }
            try {
                CacheManager.getInstance().startSearch(this);
            } catch (RemoteException e) {
                packagesListener = null;
                Log.d(TAG, "remote error", e);
            }
        }

    }

}
