/*
 * Tests single and multiple downloads made by DownloadFactory against a local FileServer that is
 * created fresh for each test and stopped afterwards. Recorder attaches itself as the listener and
 * then hands the task to DownloadManager. The assertions that follow straight after a Recorder is
 * built rely on start having run the download and its callbacks before it returns. The tests cover
 * progress values for sized and unsized bodies, cancelling at the first update, and a multi-file
 * task stopping at an HTTP 404.
 */
package com.seltatro.utils.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        server = new FileServer();
        dir = tmp.getRoot().getAbsolutePath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the owner's progress at each update; cancels it at the first when asked. */
    static class Recorder implements BaseDownloadTask.OnDownloadListener {
        final BaseDownloadTask owner;
        final boolean cancel;
        final List<Float> progress = new ArrayList<>();
        /**
         * Holds the last end callback as "done <message>" or "cancel <message>", or stays null if
         * neither callback ran.
         */
        String end;

        Recorder(BaseDownloadTask owner, boolean cancel) {
            this.owner = owner;
            this.cancel = cancel;
            owner.setOnDownloadListener(this);
            DownloadManager.getInstance().start(owner);
        }

        public void onDownloadStart() {
        }

        public void onDownloadUpdate(BaseDownloadTask task) {
            progress.add(owner.getProgress());
            if (cancel) {
                owner.cancel();
            }
        }

        public void onDownloadCompletion(String message) {
            end = "done " + message;
        }

        public void onDownloadCancel(String message) {
            end = "cancel " + message;
        }
    }

    /**
     * Checks that the values never decrease and that the final value equals last exactly, because
     * the delta is 0. An empty list fails on get(-1) with an exception rather than an assertion
     * message.
     */
    private void assertRising(List<Float> values, float last) {
        for (int i = 1; i < values.size(); i++) {
            assertTrue(values.toString(), values.get(i) >= values.get(i - 1));
        }
        assertEquals(last, values.get(values.size() - 1), 0);
    }

    @Test
    public void progressFigures() throws Exception {
        DownloadTask task = DownloadFactory.create(server.url("/files/a.bin"), dir + "/x", "a.bin");
        Recorder r = new Recorder(task, false);
        // The folder and file name are joined, so dir + "/x" and "a.bin" give dir/x/a.bin.
        assertEquals(new File(dir, "x/a.bin").getAbsolutePath(), task.getFilename());
        assertEquals("done " + task.getFilename(), r.end);
        assertArrayEquals(FileServer.BODY, Files.readAllBytes(new File(task.getFilename()).toPath()));
        assertTrue(r.progress.size() > 2);
        // If the number of distinct whole-number parts equals the number of updates, then no two
        // updates fall within the same whole percent.
        assertEquals(r.progress.size(), r.progress.stream().map(Float::intValue).distinct().count());
        assertRising(r.progress, 100);

        task = DownloadFactory.create(server.url("/chunked/b.bin"), dir, "b.bin");
        r = new Recorder(task, false);
        assertEquals("done " + task.getFilename(), r.end);
        // A chunked body has no length, so no update is expected, yet the progress still reads 100
        // once the download completes.
        assertTrue(r.progress.isEmpty());
        assertEquals(100, task.getProgress(), 0);
        assertEquals(FileServer.BODY.length, new File(task.getFilename()).length());

        MultipleDownloadTask multi = DownloadFactory.create(
                Arrays.asList(server.url("/files/c.bin"), server.url("/files/d.bin")),
                Arrays.asList(dir + "/1", dir + "/2"), Arrays.asList("id"), "id");
        r = new Recorder(multi, false);
        assertEquals("done 2 files downloaded", r.end);
        // Multi-task progress is a fraction of files done, not a percentage. After the first of
        // two files it is 0.5, and it finishes at 1.
        assertTrue(r.progress.contains(0.5f));
        assertRising(r.progress, 1);
        assertEquals(FileServer.BODY.length, new File(dir, "1/c.bin").length());
        assertEquals(FileServer.BODY.length, new File(dir, "2/d.bin").length());
    }

    @Test
    public void cancelStopsAndLeavesNoFile() {
        DownloadTask task = DownloadFactory.create(server.url("/files/a.bin"), dir, "a.bin");
        Recorder r = new Recorder(task, true);
        // The cancel message carries the URL, and the partly written file is expected to be
        // deleted.
        assertEquals("cancel download canceled: " + server.url("/files/a.bin"), r.end);
        assertTrue(task.getProgress() < 100);
        assertFalse(new File(task.getFilename()).exists());

        MultipleDownloadTask multi = DownloadFactory.create(
                Arrays.asList(server.url("/files/c.bin"), server.url("/files/d.bin")),
                Arrays.asList(dir, dir), Arrays.asList("id"), "id");
        r = new Recorder(multi, true);
        assertTrue(r.end, r.end.startsWith("cancel "));
        assertFalse(new File(dir, "c.bin").exists());
        // Cancelling during the first file must stop the second file from ever being requested.
        assertFalse(server.requests.contains("/files/d.bin"));
    }

    @Test
    public void multipleStopsAtFirstFailure() {
        MultipleDownloadTask multi = DownloadFactory.create(
                Arrays.asList(server.url("/files/a.bin"), server.url("/gone/b.bin"), server.url("/files/c.bin")),
                Arrays.asList(dir + "/1", dir + "/2", dir + "/3"), Arrays.asList("id"), "id");
        Recorder r = new Recorder(multi, false);
        assertTrue(r.end, r.end.startsWith("cancel download failed: HTTP 404"));
        assertEquals(3, multi.getCount());
        // Only the first of the three files counts as finished, so progress is 1/3 even though the
        // count stays 3.
        assertEquals(1 / 3f, multi.getProgress(), 0);
        assertTrue(new File(dir, "1/a.bin").exists());
        assertFalse(new File(dir, "2/b.bin").exists());
        // The request log shows that c.bin was never fetched after the 404.
        assertEquals(Arrays.asList("/files/a.bin", "/gone/b.bin"), server.requests);
    }
}
