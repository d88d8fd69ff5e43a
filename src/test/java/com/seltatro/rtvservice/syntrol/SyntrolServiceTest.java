/*
 * Exercises SyntrolService end to end under Robolectric: its persisted uuid, its controller server
 * and published address, the board window, the controller message protocol, and the IRTVService
 * binder that links a running game to its controllers. Controllers are real loopback sockets
 * wrapped in Client, which speaks semicolon-ended JSON frames and lets a test wait for a message
 * by action in any order. Game is a binder stub that records each callback as a string in a queue,
 * so a test can assert both what controllers receive and what the game is told. Each test starts
 * its own AppHost on the temporary folder and stops it in finally.
 */
package com.seltatro.rtvservice.syntrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;

import com.seltatro.AppHost;
import com.seltatro.rtvgame.IRTVGame;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.SyntrolAddressStore;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.syntrol.a.callback.ListenerAdapter;
import com.seltatro.rtvservice.syntrol.a.server.BaseServer;
import com.seltatro.rtvservice.syntrol.a.server.ServerFactory;
import com.seltatro.rtvservice.syntrol.socket.SocketEvent;
import com.seltatro.rtvservice.ui.screen.boardimage.BoardImageScreen;
import com.seltatro.utils.Prefs;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SyntrolServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startKeepsUuidListensPublishesAndShowsBoard() throws Exception {
        AppHost host = new AppHost(tmp.getRoot()).start();
        String uuid;
        try {
            SyntrolService service = host.service(SyntrolService.class);
            uuid = service.getUuid();
            // Throws if the uuid is not in standard UUID form.
            UUID.fromString(uuid);
            int port = AppHost.controllerPort(service);
            // The controller port must be one of these fixed candidates.
            assertTrue(Arrays.asList(8453, 8579, 8724, 15721).contains(port));
            final SharedPreferences prefs = Prefs.getInstance(host.app).getPreference();
            final String address = "127.0.0.1:" + port;
            // The address reaches preferences asynchronously, so the test polls up to 20 s for
            // loopback host and port.
            assertTrue(host.await(20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return address.equals(prefs.getString(SyntrolAddressStore.ADDRESS_KEY, null));
                }
            }));
            assertTrue(boardShown(host));

            BlockingQueue<String> read = new LinkedBlockingQueue<>();
            // A separate COMMAND server, apart from the service's own, must start again after stop
            // and hand raw bytes to its listener.
            BaseServer server = ServerFactory.create(host.app, BaseServer.Protocol.COMMAND, new ListenerAdapter() {
                @Override
                public void onDataReceived(SocketEvent event) {
                    read.add(new String(event.getPayload()));
                }
            });
            assertTrue(server.start());
            server.stop();
            assertTrue(server.start());
            try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
                socket.getOutputStream().write("hi".getBytes());
                // Polls with a timeout, so a lost payload fails the test instead of hanging it.
                assertEquals("hi", read.poll(10, TimeUnit.SECONDS));
            } finally {
                server.stop();
            }
        } finally {
            host.stop();
        }
        // Stopping the host removes the board window.
        assertFalse(boardShown(host));
        // A second host on the same folder reads back the stored uuid instead of making a new one.
        host = new AppHost(tmp.getRoot()).start();
        try {
            assertEquals(uuid, host.service(SyntrolService.class).getUuid());
        } finally {
            host.stop();
        }
    }

    @Test
    public void clientsRegisterFrameAndDisconnect() throws Exception {
        AppHost host = new AppHost(tmp.getRoot()).start();
        final SyntrolService service = host.service(SyntrolService.class);
        int port = AppHost.controllerPort(service);
        Client a = new Client(port), b = new Client(port), c = new Client(port);
        try {
            // A non-ASCII username; each of these characters takes three bytes in UTF-8.
            String name = "\u73a9\u5bb6";
            String register = msg("c1", "register", "{\"profile\":{\"info\":{\"username\":\"" + name + "\"}}}");
            // head is the whole connect frame plus the register frame up to the name.
            String head = msg("c1", "connect", "{}") + register.substring(0, register.indexOf(name));
            byte[] all = (head + register.substring(register.indexOf(name))
                    + msg("c1", "feature", "{\"token\":\"f1\",\"info\":{}}")).getBytes("UTF-8");
            // Splitting one byte past head cuts inside the first character of the name, so the
            // service must buffer bytes and decode only complete frames.
            int split = head.getBytes("UTF-8").length + 1;
            a.write(Arrays.copyOfRange(all, 0, split));
            // The connect frame alone yields two greetings, and the second carries the host uuid.
            a.next("greeting");
            assertEquals(service.getUuid(), a.next("greeting").getString("host_uuid"));
            a.write(Arrays.copyOfRange(all, split, all.length));
            assertEquals("success", a.next("register").getString("result"));
            // Register is answered with a result, then a sync that includes disks, then the
            // feature callback echoing its token.
            assertTrue(a.next("sync").has("disks"));
            assertEquals("f1", a.next("callback").getString("token"));
            SyntrolClient first = service.getClient("c1");
            // The name comes through the split intact in the stored profile.
            assertEquals(name, first.ensureProfile().getJSONObject("info").getString("username"));

            // A second socket registering the same id reuses the existing client object, and
            // replies to its feature go to the new socket.
            b.send("c1", "register", "{}");
            b.send("c1", "feature", "{\"token\":\"f2\",\"info\":{}}");
            assertEquals("f2", b.next("callback").getString("token"));
            assertSame(first, service.getClient("c1"));

            c.send("c2", "register", "{}");
            assertEquals("success", c.next("register").getString("result"));
            // A feature from an id that never registered makes the service close this socket, and
            // c2, the client this socket registered, is then dropped.
            c.send("c3", "feature", "{}");
            c.awaitClosed();
            assertTrue(gone(host, service, "c2"));

            // Closing the first socket drops c1 even though b also used that id.
            a.close();
            assertTrue(gone(host, service, "c1"));
        } finally {
            a.close();
            b.close();
            c.close();
            host.stop();
        }
    }

    @Test
    public void gameBinderPlaysWithClients() throws Exception {
        // RLDATA holds the encrypted game list and one folder per installed game; only g1 has a
        // folder.
        File data = tmp.newFolder("RLDATA");
        new File(data, "g1").mkdir();
        // meta.data is the game list JSON, encrypted with AES in ECB mode with PKCS5 padding under
        // the given key.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SeltatroMetaKey!".getBytes("US-ASCII"), "AES"));
        Files.write(new File(data, "meta.data").toPath(), cipher.doFinal(("{\"games\":["
                + "{\"id\":\"g1\",\"title\":\"G1\",\"type\":\"rtv-apk\",\"url\":\"http://127.0.0.1:1/g1\"},"
                + "{\"id\":\"g2\",\"title\":\"G2\",\"type\":\"rtv-apk\",\"url\":\"http://127.0.0.1:1/g2\"}]}")
                .getBytes("UTF-8")));
        AppHost host = new AppHost(tmp.getRoot()).start();
        SyntrolService service = host.service(SyntrolService.class);
        IRTVService rtv = IRTVService.Stub.asInterface(service.onBind(new Intent(IRTVService.class.getName())));
        int port = AppHost.controllerPort(service);
        Client a = new Client(port), b = new Client(port);
        Game game = new Game(false);
        try {
            a.send("c1", "register", "{}");
            a.next("sync");
            b.send("c2", "register", "{}");
            b.next("sync");
            // Playing a game without a folder fails, while playing g1 starts it and waits for the
            // game to call ready.
            a.send("c1", "play", "{\"gameId\":\"g2\"}");
            assertEquals("failed", a.next("play").getString("result"));
            a.send("c1", "play", "{\"gameId\":\"g1\"}");
            assertEquals("start", a.next("play").getString("result"));

            // ready hands over the game binder: the controller that started the game joins, and it
            // receives a sync naming the running game.
            rtv.ready(game, "g1");
            assertEquals("join c1", game.next());
            assertEquals("g1", a.next("sync").getJSONObject("running").getString("game"));
            // Slot, require and update calls from the game are forwarded to the named controller's
            // socket.
            rtv.sloton("g1", "c1", 2);
            assertEquals(2, a.next("sloton").getInt("index"));
            // The player list in the running sync reflects the slot index.
            JSONObject player = a.next("sync").getJSONObject("running").getJSONArray("players").getJSONObject(0);
            assertEquals("c1", player.getString("uuid"));
            assertEquals(2, player.getInt("index"));
            rtv.require("g1", "c1", new String[]{"pad"});
            assertEquals("pad", a.next("require").getJSONArray("ctrlers").getString(0));
            rtv.update("g1", "c1", "{\"v\":1}");
            assertEquals(1, a.next("update").getJSONObject("params").getInt("v"));

            // Key frames reach onKey with params passed as JSON text, or the string null when
            // params is missing.
            a.send("c1", "key", "{\"key\":\"A\",\"params\":{\"down\":1}}");
            assertEquals("key c1 A {\"down\":1}", game.next());
            a.send("c1", "key", "{\"key\":\"B\"}");
            assertEquals("key c1 B null", game.next());
            // The touch y of 99999 is clamped to the last pixel row, heightPixels - 1, while x = 5
            // passes through.
            a.send("c1", "screen", "{\"token\":\"t1\",\"info\":{\"touch\":{\"press\":1,\"pt\":{\"x\":5,\"y\":99999}}}}");
            JSONObject touch = a.next("callback");
            assertEquals("t1", touch.getString("token"));
            assertEquals(5, touch.getJSONObject("info").getInt("x"));
            assertEquals(host.app.getResources().getDisplayMetrics().heightPixels - 1,
                    touch.getJSONObject("info").getInt("y"));

            // auth sends the requested level to the controller.
            rtv.auth("g1", "c1", 2);
            assertEquals(2, a.next("auth").getInt("level"));
            // c2 sets a null profile, and waiting for the feature callback puts that frame ahead
            // of the auth call below.
            b.send("c2", "profile", "null");
            b.send("c2", "feature", "{\"token\":\"f\",\"info\":{}}");
            b.next("callback");
            // With level 0 the game is told at once, with a JSON login.
            rtv.auth("g1", "c2", 0);
            assertTrue(game.next().startsWith("auth c2 0 {"));
            // A controller's auth reply reaches onAuthenticated with its level and a login JSON
            // holding the uuid.
            a.send("c1", "auth", "{\"info\":{\"uuid\":\"u1\",\"level\":3}}");
            String auth = game.next();
            assertTrue(auth, auth.startsWith("auth c1 3 {") && auth.contains("\"uuid\":\"u1\""));
            // The controller receives the item, the token and channel 001; its reply with token tk
            // reaches onPurchased as purchasing tk and extra null.
            rtv.purchase("g1", "c1", "gold", "x");
            JSONObject purchase = a.next("purchase");
            assertEquals("gold x 001", purchase.getString("item") + " " + purchase.getString("token")
                    + " " + purchase.getString("channel"));
            a.send("c1", "purchase", "{\"info\":{\"result\":\"done\",\"token\":\"tk\"}}");
            assertEquals("purchase c1 tk null", game.next());

            // Unregistering a controller tells the game that it left.
            b.send("c2", "unregister", "{}");
            assertEquals("leave c2", game.next());
            // A close request from the controller goes to onClose, and the controller is sent an
            // end.
            a.send("c1", "close", "{}");
            a.next("end");
            assertEquals("close c1", game.next());
            // Ending the game sends end to every controller.
            rtv.end("g1");
            a.next("end");
            b.next("end");

            // With a game whose calls all throw, a close request still ends the session for both
            // controllers.
            rtv.ready(new Game(true), "g1");
            a.send("c1", "close", "{}");
            a.next("end");
            b.next("end");

            // Two games are made ready, the first game's volume is cleared, then both are made to
            // throw, and unbind must still return true.
            Game g1 = new Game(false), g2 = new Game(false);
            rtv.ready(g1, "g1");
            CacheManager.getInstance().clearCurrentVolume("g1");
            rtv.ready(g2, "g2");
            g1.dead = g2.dead = true;
            assertTrue(service.onUnbind(new Intent(IRTVService.class.getName())));
        } finally {
            a.close();
            b.close();
            host.stop();
        }
    }

    /**
     * Looks through the windows Robolectric has recorded for a BoardImageScreen.
     */
    private static boolean boardShown(AppHost host) {
        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view instanceof BoardImageScreen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits up to 10 s until the service no longer knows the client id.
     */
    private static boolean gone(AppHost host, final SyntrolService service, final String id) {
        return host.await(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getClient(id) == null;
            }
        });
    }

    /**
     * Builds one frame with time fixed at 1. detail is inserted as raw JSON, so null or {} may be
     * passed.
     */
    static String msg(String id, String action, String detail) {
        return "{\"time\":1,\"client_uuid\":\"" + id + "\",\"action\":\"" + action + "\",\"detail\":" + detail + "};";
    }

    /** A controller on 127.0.0.1 that keeps the messages it has not asked for yet. */
    static class Client {
        private final Socket socket;
        private final Reader in;
        /**
         * Undecoded tail of the stream, which holds a partial frame between reads.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * Frames already parsed but not yet asked for, in arrival order.
         */
        private final List<JSONObject> got = new ArrayList<>();

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A 10 s read timeout makes a missing message fail with an exception instead of
            // blocking.
            socket.setSoTimeout(10000);
            in = new InputStreamReader(socket.getInputStream(), "UTF-8");
        }

        void write(byte[] bytes) throws IOException {
            socket.getOutputStream().write(bytes);
        }

        void send(String id, String action, String detail) throws IOException {
            write(msg(id, action, detail).getBytes("UTF-8"));
        }

        /** @return the detail of the next message with this action */
        JSONObject next(String action) throws Exception {
            // Checks parsed frames first, so a message that arrived before the one asked for is
            // kept. Only then does it read up to 4096 more chars.
            char[] buf = new char[4096];
            while (true) {
                for (JSONObject m : got) {
                    if (action.equals(m.getString("action"))) {
                        // Returns right after removing, so the loop never goes on over a changed
                        // list.
                        got.remove(m);
                        return m.getJSONObject("detail");
                    }
                }
                int n = in.read(buf);
                // End of stream: the server closed the socket while this action was awaited.
                if (n < 0) {
                    throw new EOFException(action);
                }
                text.append(buf, 0, n);
                // Each "};" ends a frame. For example, text {a};{b gives frame {a} and keeps {b
                // for the next read.
                for (int i; (i = text.indexOf("};")) >= 0; text.delete(0, i + 2)) {
                    got.add(new JSONObject(text.substring(0, i + 1)));
                }
            }
        }

        void awaitClosed() throws IOException {
            // Reads until the server closes the connection; a read timeout throws instead.
            while (in.read(new char[4096]) >= 0) {
            }
        }

        void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Binder stub for a running game. Setting dead makes its calls throw RemoteException, so a
     * test can make a game fail mid-session.
     */
    static class Game extends IRTVGame.Stub {
        private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        private volatile boolean dead;

        Game(boolean dead) {
            this.dead = dead;
        }

        /**
         * Returns null if no call is recorded within 10 s.
         */
        String next() throws InterruptedException {
            return calls.poll(10, TimeUnit.SECONDS);
        }

        private void record(String call) throws RemoteException {
            if (dead) {
                throw new RemoteException();
            }
            calls.add(call);
        }

        @Override
        public int playerCount() throws RemoteException {
            record("count");
            return 1;
        }

        @Override
        public int playerLimit() throws RemoteException {
            // playerLimit is never recorded, so it never shows up in next, but it still throws
            // when dead.
            if (dead) {
                throw new RemoteException();
            }
            return 4;
        }

        @Override
        public boolean onJoin(String uuid) throws RemoteException {
            record("join " + uuid);
            return true;
        }

        @Override
        public void onLeave(String uuid) throws RemoteException {
            record("leave " + uuid);
        }

        @Override
        public void onKey(String uuid, String key, String action) throws RemoteException {
            record("key " + uuid + " " + key + " " + action);
        }

        @Override
        public void onAuthenticated(String uuid, int expected, String login) throws RemoteException {
            record("auth " + uuid + " " + expected + " " + login);
        }

        @Override
        public void onPurchased(String uuid, String purchasing, String extra) throws RemoteException {
            record("purchase " + uuid + " " + purchasing + " " + extra);
        }

        @Override
        public boolean onClose(String uuid) throws RemoteException {
            record("close " + uuid);
            return false;
        }
    }
}
