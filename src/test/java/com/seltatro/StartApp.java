/*
 * Runs the whole app for as long as the system properties ask, inside one JUnit test, printing the
 * app's log and the disks found before and after the given disks are mounted.
 */
package com.seltatro;

import android.text.TextUtils;

import com.seltatro.rtvservice.cache.CacheManager;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): runs the app under Robolectric with AppHost and prints its log.
 * System properties: storage (the folder used as local storage), disks (folders to mount, comma
 * separated), seconds (how long to run; absent or 0: until stopped).
 * Its name is no test's, so `mvn test` leaves it out; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        // Sends the app's Log output to standard output.
        ShadowLog.stream = System.out;
        String storage = System.getProperty("storage", System.getProperty("user.dir"));
        // Long.parseLong throws on a value that is not a number.
        long seconds = Long.parseLong(System.getProperty("seconds", "0"));
        // getAbsoluteFile resolves relative property values against the working directory, which
        // is also the storage default. start has already waited for the first search, so the line
        // below prints its result.
        AppHost host = new AppHost(new File(storage).getAbsoluteFile()).start();
        host.startActivity();
        System.out.println("disks found: " + CacheManager.getInstance().toJson());
        String disks = System.getProperty("disks");
        if (!TextUtils.isEmpty(disks)) {
            for (String disk : disks.split(",")) {
                host.mount(new File(disk).getAbsoluteFile());
            }
            // Each mount starts a search; this waits up to 20 seconds for the searches to end
            // before printing again.
            host.await(20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !CacheManager.getInstance().isSearching();
                }
            });
            System.out.println("disks found: " + CacheManager.getInstance().toJson());
        }
        // A value of 0 or less runs for Long.MAX_VALUE / 2 ms. It is halved so that adding it to
        // currentTimeMillis in await cannot overflow.
        host.run(seconds > 0 ? seconds * 1000 : Long.MAX_VALUE / 2);
        host.stop();
    }
}
