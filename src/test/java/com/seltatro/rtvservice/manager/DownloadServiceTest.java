/*
 * Tests DownloadService's installs, cancels, uninstalls, app update and library loading against a
 * local FileServer, with the app running in AppHost. setUp swaps the NotificationService binding
 * for a stub that records every send, with its type added, and forwards it to the real service.
 * Tests then look for notification cards by the keys they hold, and for broadcasts by action and
 * gameId. Most intents go straight to the running DownloadService's onStartCommand, and await is
 * used to wait for the broadcast that marks the end.
 */
package com.seltatro.rtvservice.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.seltatro.AppHost;
import com.seltatro.android.service.LibraryHolder;
import com.seltatro.rtvservice.notification.NotificationService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.FileServer;
import com.seltatro.utils.notification.INotificationSender;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Prefix of DownloadService's actions and broadcasts.
     */
    private static final String PKG = "com.seltatro.rtvservice.manager.";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The service sends from its own threads while the test reads, hence the copy-on-write list.
     */
    private final List<JSONObject> sends = new CopyOnWriteArrayList<>();
    private FileServer server;
    private AppHost host;
    private File games;

    @Before
    public void setUp() throws Exception {
        server = new FileServer();
        games = tmp.newFolder("games");
        host = new AppHost(tmp.newFolder("storage"));
        // The real binder comes from the NotificationService AppHost created. The stub is
        // registered before start, which creates the services that bind to it.
        final INotificationSender real = INotificationSender.Stub.asInterface(
                host.service(NotificationService.class).onBind(null));
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, NotificationService.class), new INotificationSender.Stub() {
                    public boolean test() {
                        return true;
                    }

                    public void send(String type, String json) throws android.os.RemoteException {
                        try {
                            // The send type is merged into the JSON under "type", replacing any
                            // "type" key the payload had, so sent() can filter on it.
                            sends.add(new JSONObject(json).put("type", type));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        // Forwarding keeps the real notification service working as before.
                        real.send(type, json);
                    }
                });
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    /** The sends that hold all the key, value pairs. */
    private List<JSONObject> sent(String... pairs) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject json : sends) {
            boolean all = true;
            // Arguments alternate key, value. For example, sent("opt", "start", "title", "x")
            // keeps the sends whose opt is "start" and whose title is "x". optString returns ""
            // for a missing key, so a pair whose value is "" also matches sends without that key.
            for (int i = 0; i < pairs.length; i += 2) {
                all &= pairs[i + 1].equals(json.optString(pairs[i]));
            }
            if (all) {
                found.add(json);
            }
        }
        return found;
    }

    private Intent broadcast(String action, String gameId) {
        List<Intent> list = shadowOf(host.app).getBroadcastIntents();
        // Searches every broadcast the app has sent so far, oldest first.
        for (int i = 0; i < list.size(); i++) {
            Intent intent = list.get(i);
            if (action.equals(intent.getAction()) && gameId.equals(intent.getStringExtra("gameId"))) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitBroadcast(final String action, final String gameId) {
        // The await result is ignored; on timeout this returns null, which callers assert against.
        host.await(15000, new Callable<Boolean>() {
            public Boolean call() {
                return broadcast(action, gameId) != null;
            }
        });
        return broadcast(action, gameId);
    }

    /** Hands the intent to the running service at once: pumping waits while cards change. */
    private void send(String action, String data, String url) {
        // The data is scheme:id, such as rtv-cocos390:g1, and doubles as the title. A null url
        // ends up as "url=null" in the extra.
        host.service(DownloadService.class).onStartCommand(new Intent(PKG + action, Uri.parse(data))
                .putExtra("title", data).putExtra("path", games.getPath())
                .putExtra("extra", "info=i&url=" + url), 0, 0);
    }

    /** The id of the card started with that title, which has been finished once. */
    private String card(String title) throws Exception {
        // get(0) throws when no card was started with that title.
        String id = sent("opt", "start", "title", title).get(0).getString("id");
        assertEquals(1, sent("opt", "finish", "id", id).size());
        return id;
    }

    private void sendLibrary(String hashCode, String... urls) {
        ArrayList<LibraryHolder> list = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            // Each target is games/<hashCode><index>; for example, h1 with two urls gives h10 and
            // h11.
            list.add(new LibraryHolder(server.url(urls[i]), games + "/" + hashCode + i));
        }
        host.app.startService(new Intent(host.app, DownloadService.class)
                .setAction("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY").putExtra("uuid", "u1")
                .putExtra("hashCode", hashCode).putParcelableArrayListExtra("list", list));
        // Unlike send, this goes through startService, so pump is needed to deliver it.
        host.pump();
    }

    @Test
    public void installsByScheme() throws Exception {
        // %20 in the url: the server records the decoded path, and the file is saved under g1 with
        // the decoded name.
        send("ACTION_INSTALL", "rtv-cocos390:g1", server.url("/files/g%201.zip"));
        assertNotNull(awaitBroadcast(PKG + "ACTION_UPDATE_SUCCESS", "g1"));
        assertEquals("[/files/g 1.zip]", server.requests.toString());
        assertArrayEquals(FileServer.BODY, Files.readAllBytes(new File(games, "g1/g 1.zip").toPath()));
        String id = card("rtv-cocos390:g1");
        assertFalse(sent("opt", "update", "id", id, "title", "rtv-cocos390:g1", "sub_title", "100%").isEmpty());
        // A cocos install starts no activity; the apk install below starts the package installer
        // on the downloaded file.
        assertNull(shadowOf(host.app).getNextStartedActivity());

        send("ACTION_INSTALL", "rtv-apk:g2", server.url("/files/g2.apk"));
        assertNotNull(awaitBroadcast(PKG + "ACTION_UPDATE_SUCCESS", "g2"));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(Uri.fromFile(new File(games, "g2/g2.apk")), view.getData());

        send("ACTION_INSTALL", "rtv-ppsspp:g3", server.url("/gone/g3.zip"));
        // The missing file fails the download: the game folder is removed and its card gets no
        // update sends.
        assertNotNull(awaitBroadcast(PKG + "ACTION_UPDATE_FAILED", "g3"));
        assertFalse(new File(games, "g3").exists());
        assertTrue(sent("opt", "update", "id", card("rtv-ppsspp:g3")).isEmpty());
    }

    @Test
    public void busyInstallCancelAndUninstall() throws Exception {
        send("ACTION_INSTALL", "rtv-ra:g5", server.url("/slow/g5.zip"));
        // Polls for up to 500 × 20 ms = 10 s until the first progress update shows the slow
        // download is running.
        for (int i = 0; i < 500 && sent("opt", "update", "title", "rtv-ra:g5").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse(new File(games, "g5").exists());
        // A second install of the same id while busy produces exactly one notice with these title
        // and sub_title texts.
        send("ACTION_INSTALL", "rtv-ra:g5", server.url("/slow/g5.zip"));
        assertEquals(1, sent("title", "安装游戏", "sub_title", "游戏正在安装").size());
        send("ACTION_CANCEL_INSTALL", "rtv-ra:g5", null);
        // A cancel ends the install as failed, never reaching 100%, and leaves no game folder; the
        // card is still finished once.
        assertNotNull(awaitBroadcast(PKG + "ACTION_UPDATE_FAILED", "g5"));
        assertNull(broadcast(PKG + "ACTION_UPDATE_SUCCESS", "g5"));
        assertTrue(sent("sub_title", "100%").isEmpty());
        assertFalse(new File(games, "g5").exists());
        card("rtv-ra:g5");

        assertTrue(new File(games, "g6/data").mkdirs());
        // Uninstall runs within onStartCommand: the folder is already gone and the success
        // broadcast sent when it returns.
        send("ACTION_UNINSTALL", "rtv-unity534f1:g6", null);
        assertFalse(new File(games, "g6").exists());
        assertNotNull(broadcast(PKG + "ACTION_UPDATE_SUCCESS", "g6"));
    }

    @Test
    public void updateDialogDownloadsAndStartsInstaller() throws Exception {
        String url = server.url("/files/update.apk");
        // startDownload shows a dialog with the given message; its positive button starts the
        // download.
        host.service(SyntrolService.class).startDownload("v2 ready", url);
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("v2 ready", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(15000, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(host.app).peekNextStartedActivity() != null;
            }
        }));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The update is saved in the files folder under the MD5 encoding of its url, and the
        // installer is opened on it.
        assertEquals(Uri.fromFile(new File(host.app.getFilesDir(), Util.EncodeMD5(url))), view.getData());
        assertArrayEquals(FileServer.BODY, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        card("开始下载更新包程序");
    }

    @Test
    public void loadsLibraries() throws Exception {
        sendLibrary("h1", "/files/a.so", "/files/b.so");
        Intent add = awaitBroadcast("com.seltatro.rtvservice.ACTION_LIBRARY_ADD", "h1");
        // The ADD broadcast carries the hashCode both as the gameId extra and in its syntrol:
        // data.
        assertEquals(Uri.parse("syntrol:h1"), add.getData());
        assertEquals(FileServer.BODY.length, new File(games, "h10/a.so").length());
        assertEquals(FileServer.BODY.length, new File(games, "h11/b.so").length());
        String id = card("开始更新相关组件");
        // Progress titles count the libraries, 1/2 then 2/2, on the same card.
        assertFalse(sent("id", id, "title", "正在更新相关组件 1/2").isEmpty());
        assertFalse(sent("id", id, "title", "正在更新相关组件 2/2").isEmpty());
        assertEquals(1, sent("title", "组件更新完毕").size());

        sendLibrary("h2", "/files/c.so", "/gone/d.so");
        // One failing url in the list yields UNADD and no ADD for the whole hashCode.
        assertNotNull(awaitBroadcast("com.seltatro.rtvservice.ACTION_LIBRARY_UNADD", "h2"));
        assertNull(broadcast("com.seltatro.rtvservice.ACTION_LIBRARY_ADD", "h2"));
        assertEquals(1, sent("title", "组件更新失败").size());

        // The invalid action sends exactly one notice with these title and sub_title texts.
        host.app.startService(new Intent(host.app, DownloadService.class)
                .setAction("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY_INVALID").putExtra("uuid", "u1"));
        host.pump();
        assertEquals(1, sent("title", "启动失败", "sub_title", "正在准备必要组件").size());
    }
}
