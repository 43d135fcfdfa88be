/*
 * Drives AudioCacheService under Robolectric by starting it with action intents through a Host,
 * running the host, and then checking the broadcasts it recorded, the files under the cache
 * directory, and queries on the service itself. Each test serves a.mp3 and b.mp3 from a local HTTP
 * server. Most tests begin by downloading both, so the first four non-status events are their
 * DOWNLOADING and DOWNLOADED pairs, and later assertions index events from 4. Results of
 * host.start are checked only after host.run, so the order of starts and runs sets what each
 * assertion sees.
 */
package com.fennorex.doussoubagayoko.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action names, which add "action.", and its broadcast names,
     * which add "broadcast.".
     */
    private static final String CACHE = "com.example.music.AudioCache.";
    /**
     * Prefix for every extra key the service reads or writes.
     */
    private static final String EXTRA = "com.example.music.extra.";
    private final Host host = new Host();
    private final TestHttpServer server = new TestHttpServer();
    /**
     * Field initializers run in declaration order, so the server exists before serve is called for
     * these URLs.
     */
    private final String a = server.serve("/a.mp3", "aaa".getBytes());
    private final String b = server.serve("/b.mp3", "bbb".getBytes());

    /**
     * Exists only to declare the checked exceptions that the server.serve initializers may throw,
     * which Java requires of every constructor.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void close() {
        // Each test instance creates its own server, so it is closed after every test.
        server.close();
    }

    private Intent command(String action) {
        // An explicit intent: the component picks the target and the action names the command,
        // e.g. command("DELETE") has action CACHE + "action.DELETE".
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    private AudioCacheService service() {
        // Returns the service the host created, keyed by class name, so it is only present after a
        // host.start.
        return (AudioCacheService) host.services.get(AudioCacheService.class.getName()).get();
    }

    /** The AudioCache events other than STATUS_CHANGE, with their FROM_URI or FILENAME. */
    private List<String> events() {
        // Reads host.broadcasts in order, so an event's position in the list matches the order it
        // was sent.
        List<String> events = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            String action = intent.getAction();
            if (action.startsWith(CACHE + "broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                // Download and delete events carry FROM_URI, while SAVED and LOADED carry
                // FILENAME, so a save yields "SAVED saved.cache".
                String about = intent.hasExtra(EXTRA + "FROM_URI") ? intent.getStringExtra(EXTRA + "FROM_URI")
                        : intent.getStringExtra(EXTRA + "FILENAME");
                // Strips CACHE and "broadcast.", so the DOWNLOADED broadcast for a becomes
                // "DOWNLOADED " + a.
                events.add(action.substring(CACHE.length() + "broadcast.".length()) + " " + about);
            }
        }
        return events;
    }

    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Status broadcasts name their URI in the FILE extra rather than FROM_URI.
            if (intent.getAction().equals(CACHE + "broadcast.STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void downloadAAndB() throws Exception {
        // Both downloads are queued before a single run, which yields four events: DOWNLOADING and
        // DOWNLOADED for a, then for b.
        host.start(download(a));
        host.start(download(b));
        host.run();
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // Only a asks for autoplay; the immutable broadcast PendingIntent lets the test later find
        // its "play" action among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(download(a).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.start(download(b));
        // The service is in the foreground with the download notification already after start,
        // before any run.
        ShadowService foreground = shadowOf(service());
        assertEquals(R.id.audio_download_notification, foreground.getLastForegroundNotificationId());
        host.run();

        // The downloads run one after another in start order, with no interleaving of a and b.
        assertEquals(Arrays.asList("DOWNLOADING " + a, "DOWNLOADED " + a, "DOWNLOADING " + b, "DOWNLOADED " + b),
                events());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(a));
        // The cached file keeps the URL's last path segment as its name.
        File fileA = new File(service().getCacheDirectory(), "a.mp3");
        assertEquals(fileA.getPath(), host.broadcasts.stream()
                .filter(i -> i.getAction().equals(CACHE + "broadcast.DOWNLOADED")).findFirst().get()
                .getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals("aaa".getBytes(), Files.readAllBytes(fileA.toPath()));
        assertArrayEquals("bbb".getBytes(), Files.readAllBytes(new File(fileA.getParent(), "b.mp3").toPath()));
        assertTrue(service().isCached(a) && service().isCached(b));
        // Index 0 shows that the "play" broadcast is the first one the shadow recorded for the
        // app, sent after a finished.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(foreground.isForegroundStopped());

        // A second request for a cached URL sends ALREADY_IN_CACHE with the existing path instead
        // of downloading again, and the service leaves the foreground afterwards.
        host.start(download(a));
        host.run();
        assertEquals("ALREADY_IN_CACHE " + a, events().get(4));
        assertEquals(fileA.getPath(), host.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(foreground.isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        downloadAAndB();
        // The path is read before DELETE, because a is no longer cached once the run has finished.
        String path = service().getFilePath(a);
        host.start(command("DELETE").putExtra(EXTRA + "FROM_URI", a));
        host.run();

        assertEquals("DELETED " + a, events().get(4));
        assertEquals(path, host.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // Only a's file and entry are removed; b stays cached.
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(a));
        assertTrue(service().isCached(b));
    }

    @Test
    public void savesTheCacheToAFile() throws Exception {
        downloadAAndB();
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        host.run();

        assertEquals("SAVED saved.cache", events().get(4));
        // Reads the saved file through AudioCacheLoader.read, apart from the running service, to
        // show that b was written into it.
        assertTrue(AudioCacheLoader.read(host.app, "saved.cache").isCached(b));
    }

    @Test
    public void selectsALoadedCacheFileAndMergesAnother() throws Exception {
        downloadAAndB();
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "main.cache"));
        host.run();
        // "c" is added after main.cache was saved, so only other.cache contains it.
        service().setRetained("c", true);
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        host.run();
        // A new process: no service and no registered maps.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("main.cache", null);
        AudioCacheService.registerCacheMap("other.cache", null);
        // Clearing the recorded broadcasts makes events() start with the LOADED event below.
        host.broadcasts.clear();

        host.start(command("START"));
        service().selectCacheFile("main.cache", false);
        // Set before the run that delivers LOADED; the assertions below show it is kept beside
        // main.cache's entries, while "c" from other.cache is absent.
        service().setRetained("meanwhile", true);
        host.run();
        assertEquals(Arrays.asList("LOADED main.cache"), events());
        assertTrue(service().isCached(a) && service().isCached("meanwhile"));
        assertFalse(service().isCached("c"));
        assertEquals(new File(service().getCacheDirectory(), "a.mp3").getPath(), service().getFilePath(a));

        // The loader is started directly with MERGE_AND_DELETE: other.cache's entries are added to
        // the current ones, "meanwhile" survives, and other.cache is removed from app storage.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertEquals("LOADED other.cache", events().get(1));
        assertTrue(service().isCached("c") && service().isCached("meanwhile") && service().isCached(b));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        // The merge goes into the map registered for main.cache, so the service's cacheMap is
        // still that same object.
        assertSame(AudioCacheService.getCacheMap("main.cache"), service().cacheMap);
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        host.start(command("START"));
        // The download is queued while first.cache is selected, and the selection changes before
        // the run that completes it.
        service().selectCacheFile("first.cache", false);
        service().downloadFile(a);
        service().selectCacheFile("second.cache", false);
        host.run();

        // The finished download is written to first.cache through an AudioCacheUpdater SAVED
        // broadcast, not added to the now-selected second.cache.
        assertEquals(Arrays.asList("SAVED"), host.events("com.example.music.AudioCacheUpdater.broadcast."));
        assertTrue(events().contains("DOWNLOADED " + a));
        assertTrue(AudioCacheLoader.read(host.app, "first.cache").isCached(a));
        assertFalse(service().isCached(a));
    }

    @Test
    public void boundClientsQueryTheCache() throws Exception {
        downloadAAndB();
        Intent intent = new Intent(host.app, AudioCacheService.class);
        // Robolectric delivers a binder to bindService only once it is registered for the
        // component, here the one the service's onBind returns.
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, AudioCacheService.class), service().onBind(intent));
        List<IBinder> binders = new ArrayList<>();
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                binders.add(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected, which fills binders.
        shadowOf(Looper.getMainLooper()).idle();

        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) binders.get(0)).getService();
        File file = new File(bound.getCacheDirectory(), "a.mp3");
        assertTrue(bound.isCached(a));
        assertEquals(file.getPath(), bound.getFilePath(a));
        assertEquals("a.mp3", bound.getFileName(a));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getCacheItem(a).status);
        // The cache directory is audio_cache directly under the external storage directory.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath(),
                bound.getCacheDirectory());
    }

    @Test
    public void downloadRules() throws Exception {
        // A 200 response typed text/html, which the service rejects with an ERROR whose message
        // names the type.
        String page = server.serve("/page.mp3", 200, "text/html", "<p>".getBytes(), false);
        downloadAAndB();
        File file = new File(service().getCacheDirectory(), "a.mp3");
        // With a and b cached, this adds defaultCacheSize() - 1 READY entries, so
        // defaultCacheSize() + 1 entries exist before the page download; that run deletes a's
        // file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service().setStatus("entry" + i, CacheItem.Status.READY);
        }
        host.start(download(page));
        host.run();

        assertEquals("DELETED " + a, events().get(4));
        assertFalse(file.exists());
        assertTrue(host.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // With external storage reported as removed, downloadFile refuses the request and returns
        // false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service().downloadFile(server.serve("/c.mp3", "c".getBytes())));
    }

    @Test
    public void saveAndLoadRules() throws Exception {
        downloadAAndB();
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "one.cache"));
        // Both saves run together; both files are written, but only two.cache sends SAVED.
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "two.cache"));
        host.run();
        // Nothing has changed since the last save, so ONLY_IF_CHANGED leaves three.cache
        // unwritten.
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "three.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "one.cache"));
        host.run();

        // The load of one.cache adds no event, so after the first four only the SAVED from the
        // earlier run remains.
        assertEquals(Arrays.asList("SAVED two.cache"), events().subList(4, events().size()));
        assertTrue(host.app.getFileStreamPath("one.cache").exists());
        assertFalse(host.app.getFileStreamPath("three.cache").exists());
    }
}
