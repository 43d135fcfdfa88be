/*
 * Stands in for the Android system, both in Robolectric tests and as a command-line launcher.
 * Services are kept one instance per class; start creates an instance on first use, notes the
 * loopers that its creation made, and delivers a numbered start. run repeats rounds: it joins the
 * threads of destroyed services, idles live background loopers, runs queued AsyncTasks and the
 * main looper, and starts the services the app asked for, until a round does nothing and destroys
 * nothing. Matching local broadcasts collect in broadcasts, where events and last query them.
 */
package com.fennorex.doussoubagayoko.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The Android system's part for this app, on Robolectric: as `adb push` and `am startservice` do,
 * it copies files into the app's files folder and starts one service intent, then starts each
 * service that the app starts in turn, runs the services' threads, AsyncTasks and main thread,
 * destroys the services that stop themselves, and records (and prints) every local broadcast,
 * until nothing is left to run. The README's start command runs {@link #start()}:
 * <pre>mvn -q test -Dtest=Host -Dstart="[--push FILE] -n PACKAGE/.Service [-a ACTION]
 *     [--es|--ez|--el|--ei|--esal NAME VALUE]... [--pull DIR]"</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Each action prefix is combined with every event below into the filter, so a broadcast is
     * recorded only if its action is exactly a prefix plus one of these events, such as
     * FileDownloader.BROADCAST_ACTION_BASE + "PROGRESS".
     */
    static final String[] SENDERS = {FileDownloader.BROADCAST_ACTION_BASE,
            "com.example.music.AudioCache.broadcast.", "com.example.music.AudioCacheSaver.broadcast.",
            "com.example.music.AudioCacheLoader.broadcast.", "com.example.music.AudioCacheUpdater.broadcast.",
            PlaylistManager.getActionPrefix() + "broadcast."};
    static final String[] EVENTS = {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR",
            "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND",
            "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Latest start id per service class name, which destroyStopped compares with the id given to
     * stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Loopers that appeared while a service was being created, treated as that service's own
     * threads.
     */
    private final Map<String, List<Looper>> serviceLoopers = new HashMap<>();
    /**
     * Loopers of destroyed services; run joins their threads before its next round.
     */
    private final List<Looper> stoppedLoopers = new ArrayList<>();
    /**
     * AsyncTasks queue here and run only when run calls runAll, so their timing follows the
     * rounds.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * One counter for all services, so every start id is unique for the whole Host.
     */
    private int startId;
    /**
     * Set only by the command-line start, so tests record broadcasts without echoing them.
     */
    private boolean print;

    public Host() throws ReflectiveOperationException {
        // Each test is a new process, so it starts with no LocalBroadcastManager of an earlier one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // External storage is reported as mounted, so app code that checks the storage state can
        // use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        IntentFilter filter = new IntentFilter();
        for (String sender : SENDERS) {
            for (String event : EVENTS) {
                filter.addAction(sender + event);
            }
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match; those with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in delivery order, which is the order that events and last rely on.
                broadcasts.add(intent);
                if (print) {
                    System.out.println(describe(intent));
                }
            }
        }, filter);
    }

    @Test
    public void start() throws Exception {
        // Arguments are split on whitespace, so a value cannot contain spaces; each option takes
        // its values by advancing i.
        String[] args = System.getProperty("start", "").trim().split("\\s+");
        Intent intent = new Intent();
        Path pull = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--push":
                    File file = new File(args[++i]);
                    Files.copy(file.toPath(), Paths.get(app.getFilesDir().getPath(), file.getName()),
                            StandardCopyOption.REPLACE_EXISTING);
                    break;
                case "--pull": pull = Paths.get(args[++i]); break;
                case "-n": intent.setComponent(ComponentName.unflattenFromString(args[++i])); break;
                case "-a": intent.setAction(args[++i]); break;
                case "--es": intent.putExtra(args[++i], args[++i]); break;
                case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); break;
                case "--el": intent.putExtra(args[++i], Long.parseLong(args[++i])); break;
                case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[++i])); break;
                // The value is split on commas: "a,b" becomes the list [a, b].
                case "--esal": intent.putStringArrayListExtra(args[++i],
                        new ArrayList<>(Arrays.asList(args[++i].split(",")))); break;
                default: throw new IllegalArgumentException("Unknown argument '" + args[i]
                        + "'; give -Dstart=\"[--push FILE] -n PACKAGE/.Service [-a ACTION] [--es NAME VALUE]... [--pull DIR]\"");
            }
        }
        // Set before the start, so every broadcast of this run is echoed.
        print = true;
        start(intent);
        run();
        if (pull != null) {
            // As `adb pull`: the app's files and the external storage, into the given folder.
            for (File dir : new File[] {app.getFilesDir(), Environment.getExternalStorageDirectory()}) {
                try (Stream<Path> paths = Files.walk(dir.toPath())) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        // Files.walk visits a directory before what it contains, and the walked
                        // folder itself relativizes to "", so pull/files is created first and
                        // then, for example, files/x/a.mp3 is copied to pull/files/x/a.mp3.
                        Path to = pull.resolve(dir.getName()).resolve(dir.toPath().relativize(path).toString());
                        if (Files.isDirectory(path)) {
                            Files.createDirectories(to);
                        } else {
                            Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** Starts a service as Android does: one instance per class, created by its first start. */
    void start(Intent intent) throws ClassNotFoundException {
        // Keyed by class name, so every intent for one class reaches the same instance.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            // Comparing the loopers before and after create yields the threads that the service's
            // creation started.
            List<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
            List<Looper> own = new ArrayList<>(ShadowLooper.getAllLoopers());
            own.removeAll(before);
            serviceLoopers.put(name, own);
        }
        // Each start gets a fresh id, which is remembered as the latest for this class.
        lastStartIds.put(name, ++startId);
        service.withIntent(intent).startCommand(0, startId);
        // A service that stopped itself while handling this start is destroyed at once.
        destroyStopped();
    }

    /** Runs everything that is pending until nothing is left to run. */
    void run() throws Exception {
        while (true) {
            // A destroyed service's thread still finishes the work in hand.
            for (Looper looper : stoppedLoopers) {
                // Joining makes any broadcasts that a finishing thread posts reach the main looper
                // before it is idled below.
                looper.getThread().join();
            }
            stoppedLoopers.clear();
            // Runs the due messages of each background looper whose thread is still alive; the
            // main looper is handled separately.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // busy is worked out before the main looper is idled: AsyncTasks may post to it, and
            // pending main-thread work counts as activity.
            boolean busy = asyncTasks.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Drains the startService queue; any started intent forces another round, because the
            // new start may produce work.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            // A destroy also forces another round, since it adds loopers whose threads must be
            // joined.
            if (!busy && !destroyStopped()) {
                return;
            }
        }
    }

    /** Destroys the services whose stopSelf named their last start, or no start. */
    private boolean destroyStopped() {
        boolean destroyed = false;
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it =
                     services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // stopSelf() with no id records 0 and always stops the service; stopSelf(id) stops it
            // only if id is the latest start, so a service started with ids 3 and 4 survives
            // stopSelf(3).
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                    || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                // The service's loopers move to stoppedLoopers, so the next run round waits for
                // their threads.
                stoppedLoopers.addAll(serviceLoopers.remove(entry.getKey()));
                // Removing the entry makes the next start of this class create a new instance.
                it.remove();
                destroyed = true;
            }
        }
        return destroyed;
    }

    /** The events broadcast by one sender, such as FileDownloader.BROADCAST_ACTION_BASE, in order. */
    List<String> events(String sender) {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matched by prefix and stripped of it: prefix + "PROGRESS" gives "PROGRESS".
            if (intent.getAction().startsWith(sender)) {
                events.add(intent.getAction().substring(sender.length()));
            }
        }
        return events;
    }

    /** The last broadcast of the given action, or null. */
    Intent last(String action) {
        // Scans every broadcast and keeps the last match, or null when none matches.
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorting the keys keeps the printed extras in a stable order.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        return line.toString();
    }
}
