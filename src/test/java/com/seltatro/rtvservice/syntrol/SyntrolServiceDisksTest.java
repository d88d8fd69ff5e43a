/*
 * Runs SyntrolService with a connected controller socket and the IGamePackages binder. It checks
 * how game listings per storage volume follow disk mounts, boot, service intents, controller
 * commands and download manager broadcasts. Disk layouts, state strings and broadcast capture come
 * from CacheManagerTest helpers. Every test calls start first, which registers a controller and
 * waits for its first sync. Sync messages build up in syncs across calls, so a test clears it
 * before an action whose sync it wants to see.
 */
package com.seltatro.rtvservice.syntrol;

import static com.seltatro.rtvservice.cache.CacheManagerTest.GAME;
import static com.seltatro.rtvservice.cache.CacheManagerTest.INSTALL_GAME;
import static com.seltatro.rtvservice.cache.CacheManagerTest.caught;
import static com.seltatro.rtvservice.cache.CacheManagerTest.delivered;
import static com.seltatro.rtvservice.cache.CacheManagerTest.disk;
import static com.seltatro.rtvservice.cache.CacheManagerTest.games;
import static com.seltatro.rtvservice.cache.CacheManagerTest.states;
import static com.seltatro.rtvservice.cache.CacheManagerTest.volumeId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.seltatro.AppHost;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.cache.CacheManagerTest.Launcher;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.ruulaitv.service.IGamePackages;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyntrolServiceDisksTest {
    /**
     * Prefix of the download manager result broadcasts; the tests append SUCCESS or FAILED.
     */
    private static final String MANAGER = "com.seltatro.rtvservice.manager.ACTION_UPDATE_";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    private IGamePackages packages;
    private Socket socket;
    private final StringBuilder input = new StringBuilder();
    private final List<JSONObject> syncs = new ArrayList<>();
    /**
     * Message counter, so each message sent carries a larger time than the one before.
     */
    private int time;

    private void start(File storage) throws Exception {
        host = new AppHost(storage).start();
        SyntrolService service = host.service(SyntrolService.class);
        // The binding intent's action selects which interface onBind returns, here the game
        // packages binder.
        packages = IGamePackages.Stub.asInterface(service.onBind(new Intent(IGamePackages.class.getName())));
        socket = new Socket("127.0.0.1", AppHost.controllerPort(service));
        send("connect", new JSONObject());
        send("register", new JSONObject());
        // Any sync means the controller is registered and the first listing has gone out.
        assertTrue(synced(s -> true));
    }

    @After
    public void stop() throws Exception {
        host.stop();
        // CacheManager is a process-wide instance, so its listener is reset to null before the
        // next test runs.
        CacheManager.getInstance().setListener(null);
        socket.close();
    }

    private void send(String action, JSONObject detail) throws Exception {
        // Each frame is a JSON object ended by a semicolon, with time, client id and action at top
        // level and the payload under detail.
        JSONObject json = new JSONObject().put("time", ++time).put("client_uuid", "c1").put("action", action);
        socket.getOutputStream().write((json.put("detail", detail) + ";").getBytes("UTF-8"));
    }

    /** Waits for a sync message to the client that passes the test. */
    private boolean synced(Predicate<JSONObject> test) {
        return host.await(10000, () -> {
            InputStream in = socket.getInputStream();
            // Reads only what is already available, so the poll never blocks. ISO-8859-1 maps each
            // byte to one char, so a read cut inside a message still decodes, and the rest waits
            // in input for the next poll.
            byte[] bytes = new byte[in.available()];
            input.append(new String(bytes, 0, in.read(bytes), "ISO-8859-1"));
            // Splits on the "};" that ends each frame. For example, input {a};{b yields frame {a}
            // and keeps {b. Requiring an index above zero skips a separator at the very start.
            for (int i; (i = input.indexOf("};")) > 0; input.delete(0, i + 2)) {
                JSONObject message = new JSONObject(input.substring(0, i + 1));
                if ("sync".equals(message.getString("action"))) {
                    syncs.add(message.getJSONObject("detail"));
                }
            }
            // The predicate sees every sync collected so far, not only the new ones.
            return syncs.stream().anyMatch(test);
        });
    }

    private String listed(File root) throws Exception {
        // Asks the binder for the current listing and reduces it to the state string of one
        // volume.
        return states(new JSONObject(packages.syncData()), volumeId(root));
    }

    private void startService(String action, String gameId) {
        // Targets the app's own package so the intent resolves to its service; gameId may be null.
        host.app.startService(new Intent(action).setPackage(host.app.getPackageName()).putExtra("gameId", gameId));
    }

    @Test
    public void diskMountedIsListedAndUnmountedGone() throws Exception {
        File storage = tmp.newFolder("storage");
        File ext = tmp.newFolder("disk");
        // The external disk lists g1 as a known game and holds it as installed.
        disk(ext, games("g1"), "g1");
        start(storage);
        // Clears syncs so the check below can only pass on a sync sent after the mount.
        syncs.clear();
        host.mount(ext);
        assertTrue(synced(s -> "g1:INSTALLED".equals(states(s, volumeId(ext)))));
        // Waits for the scan to end so the binder listing matches the sync.
        assertTrue(host.await(10000, () -> !CacheManager.getInstance().isSearching()));
        assertEquals("g1:INSTALLED", listed(ext));
        // Storage is listed with no games, which reads as an empty string, while a volume that is
        // not listed at all reads as null.
        assertEquals("", listed(storage));

        syncs.clear();
        host.unmount(ext);
        // After unmount, the volume disappears from both the sync and the listing.
        assertTrue(synced(s -> states(s, volumeId(ext)) == null));
        assertNull(listed(ext));

        List<Intent> boots = caught(host.app, "com.seltatro.ruulaitv.ACTION_SELTATRO_BOOT");
        // The boot action leads to a boot broadcast and a rescan of storage, which now lists g3 as
        // known but not installed.
        disk(storage, games("g3"));
        startService("com.seltatro.rtvservice.syntrol.ACTION_BOOT", null);
        assertTrue(host.await(10000, () -> boots.size() == 1 && !CacheManager.getInstance().isSearching()));
        assertEquals("g3:NOT_INSTALLED", listed(storage));
    }

    @Test
    public void gamesFollowRequestsAndUpdates() throws Exception {
        File storage = tmp.newFolder("storage");
        // g1 and g2 are known on storage and only g1 is installed. data is the folder that holds
        // the game folders, later passed as the install path.
        File data = disk(storage, games("g1", "g2"), "g1");
        start(storage);
        Launcher launcher = new Launcher(packages);
        packages.init(launcher);
        IRTVService game = IRTVService.Stub.asInterface(host.service(SyntrolService.class)
                .onBind(new Intent(IRTVService.class.getName())));
        // Captures add, launch and lose broadcasts in arrival order.
        List<Intent> caught = caught(host.app, GAME + "ADD", GAME + "LAUNCH", GAME + "LOSE");
        String launch = "com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME";
        startService(INSTALL_GAME, "g1");
        startService(launch, "g1");
        startService(launch, "g2");
        // Launching installed g1 broadcasts LAUNCH, while uninstalled g2 and unknown g9 both
        // broadcast LOSE.
        startService(launch, "g9");
        assertTrue(host.await(10000, () -> caught.size() == 4));
        assertEquals("[ADD syntrol:g1, LAUNCH syntrol:g1, LOSE syntrol:g2, LOSE syntrol:g9]", caught.stream()
                .map(i -> i.getAction().substring(GAME.length()) + " " + i.getData()).collect(Collectors.toList()).toString());

        // A controller install request becomes a DownloadService install intent, and the listing
        // keeps g2 as NOT_INSTALLED until success is reported.
        send("install", new JSONObject().put("gameId", "g2"));
        assertTrue(host.await(10000, () -> delivered(host, DownloadService.ACTION_INSTALL).size() == 1));
        Intent install = delivered(host, DownloadService.ACTION_INSTALL).get(0);
        assertEquals("rtv-cocos390:g2", install.getDataString());
        assertEquals(data.getPath(), install.getStringExtra("path"));
        assertEquals("info=T g2&url=http://127.0.0.1:9/g2.zip", install.getStringExtra("extra"));
        assertTrue(host.await(10000, () -> "g1:INSTALLED g2:NOT_INSTALLED".equals(listed(storage))));

        send("installcancel", new JSONObject().put("gameId", "g2"));
        // Uninstall names the volume by its id, and afterwards both games read as not installed.
        send("uninstall", new JSONObject().put("gameId", "g1").put("diskId", volumeId(storage)));
        assertTrue(host.await(10000, () -> "g1:NOT_INSTALLED g2:NOT_INSTALLED".equals(listed(storage))));
        assertEquals("rtv-cocos390:g2", delivered(host, DownloadService.ACTION_CANCEL_INSTALL).get(0).getDataString());
        assertEquals("rtv-cocos390:g1", delivered(host, DownloadService.ACTION_UNINSTALL).get(0).getDataString());

        // The game folder must exist before the success broadcast for g2 to read as installed.
        new File(data, "g2").mkdir();
        syncs.clear();
        host.app.sendBroadcast(new Intent(MANAGER + "SUCCESS").putExtra("gameId", "g2"));
        host.pump();
        String both = "g1:NOT_INSTALLED g2:INSTALLED";
        assertEquals(both, listed(storage));
        // The launcher, the binder and the controllers all get the same listing.
        assertEquals(both, states(new JSONObject(launcher.update), volumeId(storage)));
        assertTrue(synced(s -> both.equals(states(s, volumeId(storage)))));
        // The success adds exactly one more captured broadcast, for g2.
        assertEquals("syntrol:g2", caught.get(4).getDataString());
        assertEquals(5, caught.size());

        new File(data, "g1").mkdir();
        // g1 reads as installed once its folder exists, even though the broadcast reports FAILED.
        host.app.sendBroadcast(new Intent(MANAGER + "FAILED").putExtra("gameId", "g1"));
        host.pump();
        assertEquals("g1:INSTALLED g2:INSTALLED", listed(storage));

        // A reinstall through the game binder and a launcher failure broadcast each lead to a new
        // install intent, in call order.
        game.reinstall("g2");
        host.app.sendBroadcast(new Intent("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED").putExtra("gameId", "g1"));
        assertTrue(host.await(10000, () -> delivered(host, DownloadService.ACTION_INSTALL).size() == 3));
        assertEquals("rtv-cocos390:g2", delivered(host, DownloadService.ACTION_INSTALL).get(1).getDataString());
        assertEquals("rtv-cocos390:g1", delivered(host, DownloadService.ACTION_INSTALL).get(2).getDataString());
    }
}
