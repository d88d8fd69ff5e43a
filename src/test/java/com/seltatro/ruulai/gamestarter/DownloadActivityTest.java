/*
 * Robolectric tests that run DownloadActivity inside an AppHost and check both what it shows and
 * which intents it sends. The first test prepares a storage folder with disk(...) so the game is
 * present, starts the host, and expects the activity to show the init, engine-check and start
 * lines. It then expects one INSTALL_GAME delivery, a finish, and a last delivered
 * ACTION_LAUNCH_GAME intent. The second test removes SyntrolService and sets the RUULAI_GAME_ID
 * metadata before the activity starts. It then expects two error lines and no delivered intents.
 */
package com.seltatro.ruulai.gamestarter;

import static com.seltatro.rtvservice.cache.CacheManagerTest.GAME;
import static com.seltatro.rtvservice.cache.CacheManagerTest.INSTALL_GAME;
import static com.seltatro.rtvservice.cache.CacheManagerTest.delivered;
import static com.seltatro.rtvservice.cache.CacheManagerTest.disk;
import static com.seltatro.rtvservice.cache.CacheManagerTest.games;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.seltatro.AppHost;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulai.downloader.doudizhu.R;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joins the resource strings in argument order with no separator, so the result can serve as
     * an exact prefix of the content view's text.
     */
    private static String text(DownloadActivity activity, int... lines) {
        StringBuilder text = new StringBuilder();
        for (int line : lines) {
            text.append(activity.getString(line));
        }
        return text.toString();
    }

    private static int count(TextView content, String line) {
        // The limit of -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences even when the line ends the text. For example, "aXbX" split on "X" gives
        // ["a","b",""], which counts 2; with the default limit the trailing "" is dropped and only
        // 1 is counted. Pattern.quote stops regex characters in the string from being treated as a
        // pattern.
        return content.getText().toString().split(Pattern.quote(line), -1).length - 1;
    }

    private static void broadcast(AppHost host, String action, String gameId) {
        // The action is the GAME prefix plus the given suffix, and the game id travels as the
        // scheme-specific part of a "syntrol:" URI, for example "syntrol:other".
        host.app.sendBroadcast(new Intent(GAME + action, Uri.fromParts("syntrol", gameId, null)));
        host.pump();
    }

    @Test
    public void installsThenLaunchesItsGameAndCloses() throws Exception {
        File storage = tmp.newFolder();
        disk(storage, games("doudizhu"), "doudizhu");
        AppHost host = new AppHost(storage).start();
        try {
            DownloadActivity activity = host.startActivity();
            TextView content = activity.findViewById(R.id.content);
            // A LAUNCH broadcast for a different id must not close the activity, which the next
            // assertion checks.
            broadcast(host, "LAUNCH", "other");
            assertFalse(activity.isFinishing());
            String lines = text(activity, R.string.app_init, R.string.check_engine, R.string.start_game);
            // Both conditions must hold in the same poll: the three lines appear in order at the
            // start of the content, and exactly one INSTALL_GAME intent has been delivered.
            assertTrue(host.await(10000, () -> content.getText().toString().startsWith(lines)
                    && delivered(host, INSTALL_GAME).size() == 1));
            assertEquals("doudizhu", delivered(host, INSTALL_GAME).get(0).getStringExtra("gameId"));
            assertTrue(host.await(10000, activity::isFinishing));
            // The launch intent is expected to be the most recent delivery, after the install.
            Intent launch = host.delivered().get(host.delivered().size() - 1);
            assertEquals("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", launch.getAction());
            assertEquals("doudizhu", launch.getStringExtra("gameId"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void showsTheErrorLineWithoutService() throws Exception {
        AppHost host = new AppHost(tmp.getRoot());
        try {
            // Both package-manager changes are made before startActivity, so the activity sees no
            // SyntrolService and a numeric game id of 42 from its first moment.
            shadowOf(host.app.getPackageManager()).removeService(new ComponentName(host.app, SyntrolService.class));
            shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                    .applicationInfo.metaData.putInt("RUULAI_GAME_ID", 42);
            DownloadActivity activity = host.startActivity();
            TextView content = activity.findViewById(R.id.content);
            broadcast(host, "ADD", "other");
            broadcast(host, "ADD", "42");
            // The test expects one error line and one start_game line for each of the two ADD
            // broadcasts, while no intent is delivered at all.
            assertTrue(host.await(10000, () -> count(content, activity.getString(R.string.error)) == 2));
            assertEquals(2, count(content, activity.getString(R.string.start_game)));
            assertTrue(host.delivered().isEmpty());
        } finally {
            host.stop();
        }
    }
}
