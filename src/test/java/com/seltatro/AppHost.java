/*
 * Runs the app's services and its activity in one Robolectric process by doing the system's part
 * of starting and binding services. The constructor mounts the given folder as external storage
 * and registers a NotificationService binder, and start then creates the two other services and
 * waits for the app to be ready. pump alternates between idling the main looper and handing each
 * queued startService intent to the matching service, creating that service first if needed.
 * Controllers are kept by class name in creation order, and stop destroys them in reverse. await
 * and run call pump in a loop with short sleeps, so any wait also moves the app forward.
 */
package com.seltatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.notification.NotificationService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulai.gamestarter.DownloadActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays Android's part for the app under Robolectric, no more: it creates the app's components,
 * hands each bindService of NotificationService its binder, delivers each started-service intent
 * to its service's onStartCommand (creating the service first when it does not run), and idles
 * the main looper. The start command (StartApp) and the tests use it alike.
 */
public class AppHost {
    /**
     * The single Robolectric application every component shares; tests send broadcasts and start
     * services through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, so there is one controller per class. Insertion order
     * is kept so that stop can destroy the services in reverse order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Never cleared, including by stop. It records every intent deliver handed to a service,
     * including intents for services it had to create first.
     */
    private final List<Intent> delivered = new ArrayList<>();
    /**
     * Null until startActivity is called; stop only runs the activity's teardown when it is set.
     */
    private ActivityController<DownloadActivity> activity;
    /**
     * Pre-incremented in deliver, so the first delivery gets startId 1; stop does not reset it.
     */
    private int startId;

    /**
     * @param storage the folder used as the device's local storage
     */
    public AppHost(File storage) {
        // Storage is pointed at the folder and marked mounted before any service is created here
        // or in start, so those services see it from their onCreate.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only NotificationService is created here, so its binder is registered before start
        // creates the services. A test can still replace the binding between the constructor and
        // start.
        NotificationService notifications = create(NotificationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationService.class),
                notifications.onBind(new Intent(app, NotificationService.class)));
    }

    /**
     * Creates the two other services, as the system does when they are first started, and waits
     * until the controller server listens and the first search has ended.
     */
    public AppHost start() {
        // SyntrolService is kept for the readiness check below; DownloadService only needs to
        // exist.
        final SyntrolService syntrol = create(SyntrolService.class);
        create(DownloadService.class);
        // Ready means the controller port is nonzero and CacheManager has no search running. If
        // that does not happen within 20 seconds, await returns false and start returns normally
        // anyway.
        await(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controllerPort(syntrol) != 0 && !CacheManager.getInstance().isSearching();
            }
        });
        return this;
    }

    /**
     * @return the port the controller server listens on, or 0
     */
    public static int controllerPort(SyntrolService service) {
        // optJSONObject yields null for an empty array, and optInt yields 0 when "cport" is
        // missing, so both cases give 0.
        JSONObject info = service.getSyntrolInfos().optJSONObject(0);
        return info != null ? info.optInt("cport") : 0;
    }

    public DownloadActivity startActivity() {
        // setup runs the activity through create, start and resume. pump then delivers whatever
        // services the activity started and drains the looper before the instance is returned.
        activity = Robolectric.buildActivity(DownloadActivity.class).setup();
        pump();
        return activity.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Only services this host created are found. The result is null for any other class and
        // for every class after stop clears the map.
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * @return every started-service intent delivered so far, in order
     */
    public List<Intent> delivered() {
        return delivered;
    }

    private <T extends Service> T create(Class<T> type) {
        // create() runs onCreate right away, so the service is live before it is stored and
        // returned.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        return controller.get();
    }

    /**
     * Delivers the started-service intents and idles the main looper until neither has work.
     */
    public void pump() {
        Intent intent;
        do {
            // The looper is idled before each check, because its work may call startService. The
            // loop ends only after an idle leaves no started-service intent waiting.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    private void deliver(Intent intent) {
        String name;
        // Explicit intents name their class directly. Implicit ones, such as action plus
        // setPackage, are resolved through the package manager; one that resolves to nothing is
        // dropped and not recorded.
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            name = info.serviceInfo.name;
        }
        Service service = services.containsKey(name) ? services.get(name).get() : null;
        // A service that is not running is created first, as the system does before its first
        // onStartCommand. A class name that cannot be loaded surfaces as IllegalStateException.
        if (service == null) {
            try {
                service = create(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The intent is recorded before onStartCommand runs, so it shows up in delivered even if
        // that call throws.
        delivered.add(intent);
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Pumps until the condition holds or the time is up.
     *
     * @return whether the condition held
     */
    public boolean await(long millis, Callable<Boolean> condition) {
        // The deadline is wall-clock time. The condition is checked before each pump, so a
        // condition that is already true returns true without pumping. With millis 20000 there are
        // at most about 1000 rounds of pump plus the 20 ms sleep.
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                pump();
                // The sleep gives background threads, such as searches or downloads, time to post
                // work between pumps.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition or pump, and an interrupted sleep, are all rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Runs the app for the given time: started services get their intents, the looper its work.
     */
    public void run(long millis) {
        // A condition that is never true turns await into a timed loop, so run always lasts the
        // full time.
        await(millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });
    }

    public void mount(File disk) {
        // The broadcast is queued on the main looper, and pump makes the app's receivers handle it
        // before this returns.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        pump();
    }

    public void unmount(File disk) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(disk)));
        pump();
    }

    /**
     * Destroys the activity and the services, the last created first.
     */
    public void stop() {
        // Waits up to 20 seconds for any running search to end, so the services are not destroyed
        // in the middle of one.
        await(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !CacheManager.getInstance().isSearching();
            }
        });
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // Copied to a list so it can be walked backwards. Services created on demand go first,
        // then DownloadService, SyntrolService and finally NotificationService.
        List<ServiceController<? extends Service>> list = new ArrayList<>(services.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).destroy();
        }
        services.clear();
        // Drains messages posted during destruction. The cleared map makes service() return null
        // afterwards.
        pump();
    }
}
