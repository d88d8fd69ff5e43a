/*
 * Tests how CacheManager searches storage volumes and reports their games to the launcher and to
 * DownloadService, with the whole app running in AppHost. The static helpers build the data the
 * search looks for: an RLDATA folder holding an encrypted meta.data and one folder per installed
 * game. They also read game states back out of the sync JSON and capture broadcasts and listener
 * calls. Each test mounts disks, waits until no search is running, and then inspects the results.
 * CacheManager is a singleton, so tests clear what they change in it.
 */
package com.seltatro.rtvservice.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.seltatro.AppHost;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.Util;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    public static final String GAME = "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_";
    public static final String INSTALL_GAME = "com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes root/RLDATA/meta.data (meta encrypted; null: plain text that does not decrypt) and
     * the folders of the installed games.
     */
    public static File disk(File root, String meta, String... installed) throws Exception {
        // The search looks for this folder name; each installed id only needs an empty subfolder.
        File data = new File(root, "RLDATA");
        data.mkdirs();
        for (String id : installed) {
            new File(data, id).mkdir();
        }
        // AES in ECB mode with PKCS5 padding and a 16-character ASCII key, so AES-128.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SeltatroMetaKey!".getBytes("US-ASCII"), "AES"));
        // With null, unencrypted JSON is written that does not decrypt, and
        // searchListsGamesAndTellsTheLauncher expects such a disk to be listed with no games.
        Files.write(new File(data, "meta.data").toPath(), meta == null
                ? "{'games':[{'id':'g1'}]}".getBytes() : cipher.doFinal(meta.getBytes("UTF-8")));
        // The RLDATA folder is returned because tests compare it with the paths the app stores and
        // sends.
        return data;
    }

    public static String games(String... ids) {
        List<String> list = new ArrayList<>();
        for (String id : ids) {
            list.add(String.format("{'id':'%s','title':'T %1$s','type':'rtv-cocos390','url':'http://127.0.0.1:9/%1$s.zip'}", id));
        }
        return "{'version':'1','volumes':[{'name':'v1'}],'games':[" + String.join(",", list) + "]}";
    }

    /** The games of the volume with this id in syncData / sync JSON, as "id:STATE ...". */
    public static String states(JSONObject status, String volumeId) {
        JSONArray disks = status.optJSONArray("disks");
        for (int i = 0; i < disks.length(); i++) {
            // For example, a disk with g1 installed and g2 not yields "g1:INSTALLED
            // g2:NOT_INSTALLED". A disk with no games yields "", and an id that no disk has yields
            // null.
            if (disks.optJSONObject(i).optString("id").equals(volumeId)) {
                JSONArray games = disks.optJSONObject(i).optJSONArray("games");
                List<String> list = new ArrayList<>();
                for (int j = 0; j < games.length(); j++) {
                    list.add(games.optJSONObject(j).optString("id") + ":" + games.optJSONObject(j).optString("state"));
                }
                return String.join(" ", list);
            }
        }
        return null;
    }

    public static String volumeId(File root) {
        // Tests identify a disk by the MD5 encoding of its absolute path.
        return Util.EncodeMD5(root.getAbsolutePath());
    }

    /** Catches the broadcasts of these actions, with data syntrol:&lt;id&gt; or none. */
    public static List<Intent> caught(Context app, String... actions) {
        final List<Intent> list = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                list.add(intent);
            }
        };
        // An IntentFilter with a data scheme no longer matches intents without data, and one
        // without a scheme does not match intents with data. The same receiver is therefore
        // registered with both filters.
        IntentFilter plain = new IntentFilter();
        IntentFilter games = new IntentFilter();
        for (String action : actions) {
            plain.addAction(action);
            games.addAction(action);
        }
        games.addDataScheme("syntrol");
        app.registerReceiver(receiver, plain);
        app.registerReceiver(receiver, games);
        // Entries are added only when receivers run on the main looper, so read the list after a
        // pump or an await.
        return list;
    }

    public static List<Intent> delivered(AppHost host, String action) {
        // Filters the intents AppHost actually handed to services, in delivery order.
        return host.delivered().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** The launcher's listener: calls by name (but reset, which the server sends too), the last reset and update. */
    public static class Launcher extends IGamePackagesListener.Stub {
        /**
         * The app calls these while the test thread reads them inside await, hence the thread-safe
         * list and volatile fields.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile String reset, update;
        private final IGamePackages packages;

        public Launcher(IGamePackages packages) {
            this.packages = packages;
        }

        public void onReset(String s) {
            reset = s;
        }

        public void onJoin() {
            calls.add("join");
        }

        public void onLeave() {
            calls.add("leave");
        }

        public void beforeSearch() throws RemoteException {
            // Records isSearching as it is when the callback arrives, so the test can see the flag
            // is already true by then.
            calls.add("before searching=" + packages.isSearching());
        }

        public void onUpdateSearch(String s) {
            calls.add("update");
            update = s;
        }

        public void afterSearch() {
            calls.add("after");
        }
    }

    @Test
    public void searchListsGamesAndTellsTheLauncher() throws Exception {
        File storage = tmp.newFolder("storage");
        File bad = tmp.newFolder("bad");
        // The data sits two folders below storage, so the search has to descend into subfolders.
        // The bad disk's meta does not decrypt.
        disk(new File(storage, "a/b"), games("g1", "g2"), "g1");
        disk(bad, null);
        AppHost host = new AppHost(storage).start();
        try {
            SyntrolService service = host.service(SyntrolService.class);
            IGamePackages packages = IGamePackages.Stub.asInterface(service.onBind(new Intent(IGamePackages.class.getName())));
            JSONObject sync = new JSONObject(packages.syncData());
            // g1 has a game folder and so is INSTALLED; g2 appears in meta only.
            assertEquals("g1:INSTALLED g2:NOT_INSTALLED", states(sync, volumeId(storage)));
            // The disk's volumes list is reported as a JSON string, not a nested array.
            assertEquals("[{\"name\":\"v1\"}]", sync.getJSONArray("disks").getJSONObject(0).getString("volumes"));
            assertTrue(packages.heartbeat());
            assertFalse(packages.isSearching());

            Launcher launcher = new Launcher(packages);
            // init sends a reset holding the controller host and port, plus one update with the
            // same data as syncData; onReset is not recorded in calls.
            packages.init(launcher);
            assertEquals(Arrays.asList("update"), launcher.calls);
            JSONObject reset = new JSONObject(launcher.reset);
            assertEquals("127.0.0.1", reset.getString("host"));
            assertEquals(AppHost.controllerPort(service), reset.getInt("port"));
            assertEquals(sync.toString(), launcher.update);

            launcher.calls.clear();
            host.mount(bad);
            assertTrue(host.await(10000, () -> launcher.calls.contains("after")));
            // Mounting causes a new search: before (while searching), two updates, then after.
            assertEquals(Arrays.asList("before searching=true", "update", "update", "after"), launcher.calls);
            assertEquals("", states(new JSONObject(launcher.update), volumeId(bad)));
            assertEquals(launcher.update, packages.syncData());
        } finally {
            host.stop();
            // The singleton keeps its listener, so it is cleared for later tests.
            CacheManager.getInstance().setListener(null);
        }
    }

    @Test
    public void volumeIsTheGivenOneOrTheDefault() throws Exception {
        File storage = tmp.newFolder("storage");
        File ext = tmp.newFolder("disk");
        disk(storage, games("g1"), "g1");
        File data = disk(ext, games("g1", "g2"), "g1");
        AppHost host = new AppHost(storage).start();
        try {
            // The receiver is registered before the mount, so every ADD broadcast from here on is
            // caught.
            List<Intent> added = caught(host.app, GAME + "ADD");
            host.mount(ext);
            assertTrue(host.await(10000, () -> !CacheManager.getInstance().isSearching()));
            // g1 is installed on both disks and g2 exists only in ext's meta. A null diskId lands
            // on the default volume (storage), as the first ADD shows. Only g2 on ext becomes a
            // download install, with ext's RLDATA path.
            String[][] installs = {{"g1", null}, {"g1", volumeId(ext)}, {"g2", null}, {"g2", volumeId(ext)}};
            for (String[] install : installs) {
                host.app.startService(new Intent(INSTALL_GAME).setPackage(host.app.getPackageName())
                        .putExtra("gameId", install[0]).putExtra("diskId", install[1]));
            }
            assertTrue(host.await(10000, () -> delivered(host, DownloadService.ACTION_INSTALL).size() > 0));
            // Of these two cancels, only one reaches DownloadService, and it carries ext's path,
            // where g2 was being installed.
            CacheManager.getInstance().cancelInstall(volumeId(storage), "g2");
            CacheManager.getInstance().cancelInstall("", "g2");
            assertTrue(host.await(10000, () -> delivered(host, DownloadService.ACTION_CANCEL_INSTALL).size() > 0));
            assertEquals(2, added.size());
            assertEquals(volumeId(storage), added.get(0).getStringExtra("diskId"));
            assertEquals(volumeId(ext), added.get(1).getStringExtra("diskId"));
            assertEquals(1, delivered(host, DownloadService.ACTION_INSTALL).size());
            assertEquals(data.getPath(), delivered(host, DownloadService.ACTION_INSTALL).get(0).getStringExtra("path"));
            assertEquals(1, delivered(host, DownloadService.ACTION_CANCEL_INSTALL).size());
            assertEquals(data.getPath(), delivered(host, DownloadService.ACTION_CANCEL_INSTALL).get(0).getStringExtra("path"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void searchKeepsFoundPathsPerVolume() throws Exception {
        File storage = tmp.newFolder("storage");
        File ext = tmp.newFolder("disk");
        File ext2 = tmp.newFolder("disk2");
        File data = disk(new File(storage, "a"), games("g1"));
        disk(ext, games("g2"));
        disk(ext2, games("g3"));
        AppHost host = new AppHost(storage).start();
        try {
            Prefs prefs = Prefs.getInstance(host.app);
            // The first search stored the path of each RLDATA folder it found under
            // cache_main_path.
            assertEquals(Arrays.asList(data.getPath()), prefs.readList("cache_main_path"));
            host.mount(ext);
            assertTrue(host.await(10000, () -> !CacheManager.getInstance().isSearching()));
            // The first folder is deleted before the next search, so the stored list then holds
            // only the two mounted disks.
            new File(data, "meta.data").delete();
            data.delete();
            host.mount(ext2);
            assertTrue(host.await(10000, () -> !CacheManager.getInstance().isSearching()));
            assertEquals(Arrays.asList(ext.getPath() + "/RLDATA", ext2.getPath() + "/RLDATA"), prefs.readList("cache_main_path"));
            assertEquals("g2:NOT_INSTALLED", states(CacheManager.getInstance().toJson(), volumeId(ext)));
            assertEquals("g3:NOT_INSTALLED", states(CacheManager.getInstance().toJson(), volumeId(ext2)));
            // Searching both volumes directly for the "RLDATA$" pattern returns 2.
            assertEquals(Integer.valueOf(2), new DiskSearchTask("RLDATA$").searchVolumes(
                    new StorageVolume("1", new ExternalStorageInfo(ext.getPath(), 1), StorageVolume.StorageType.EXTERNAL),
                    new StorageVolume("2", new ExternalStorageInfo(ext2.getPath(), 1), StorageVolume.StorageType.EXTERNAL)));
        } finally {
            host.stop();
        }
    }

    @Test
    public void toJsonArrayListsLocalFirst() {
        CacheManager manager = CacheManager.getInstance();
        // The singleton is cleared before and after, so volumes from other tests do not leak in or
        // out.
        manager.clearVolumes();
        for (int i = 0; i < 8; i++) {
            // Eight volumes /x/0 to /x/7, with the one at index 5 created with 0 instead of 1,
            // plus one created from null. The result "01111111a" shows the 0 volume listed first,
            // then seven 1s, then the null one without deviceType ("a" is the optString default).
            manager.createVolume(new ExternalStorageInfo("/x/" + i, i == 5 ? 0 : 1));
        }
        manager.createVolume(null);
        JSONArray disks = manager.toJsonArray(1);
        // The /x paths do not exist; after removal one volume remains listed.
        manager.removeMissingVolumes();
        assertEquals(1, manager.toJsonArray(1).length());
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < disks.length(); i++) {
            types.append(disks.optJSONObject(i).optString("deviceType", "a"));
        }
        manager.clearVolumes();
        assertEquals("01111111a", types.toString());
    }
}
