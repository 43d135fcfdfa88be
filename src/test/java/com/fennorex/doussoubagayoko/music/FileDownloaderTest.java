/*
 * Drives FileDownloader through Host and a local TestHttpServer, then checks the order and extras
 * of its local broadcasts and the files it leaves in the app's files folder. Each test registers
 * URLs on the server, queues service intents with host.start, then calls host.run to drain the
 * service's threads and the main looper before it asserts. Broadcasts are compared by their event
 * suffix after BROADCAST_ACTION_BASE, so the expected lists read as the downloader's event
 * sequence in start order. The server is closed after every test, which frees any held request and
 * stops its threads.
 */
package com.fennorex.doussoubagayoko.music;

import static com.fennorex.doussoubagayoko.music.FileDownloader.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Host must be initialised first: its constructor resets LocalBroadcastManager and registers
     * the recording receiver, and folder below reads host.app.
     */
    private final Host host = new Host();
    private final TestHttpServer server = new TestHttpServer();
    private final File folder = host.app.getFilesDir();

    /**
     * Declares the checked exceptions that the Host and TestHttpServer field initializers can
     * throw, which Java requires of every constructor.
     */
    public FileDownloaderTest() throws Exception {
    }

    @After
    public void close() {
        // close also counts down the server's release latch, so a handler still blocked on a held
        // path can return.
        server.close();
    }

    /**
     * The target may be a folder, in which case the first test shows the file takes the URL's last
     * path segment (a.mp3), or a full file path used as given.
     */
    private Intent request(String url, File to) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_TO_PATH, to.getPath());
    }

    /**
     * Carries only the URI; the downloader compares it with the running download and, when a
     * timestamp is given, with the request's timestamp.
     */
    private Intent cancel(String url) {
        return new Intent(ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url);
    }

    @Test
    public void downloadsIntoAFolderAndToAPath() throws Exception {
        // 3 << 20 is 3,145,728 bytes of seeded random data; the expected list shows it yields two
        // PROGRESS broadcasts, while the three-byte file yields one.
        byte[] big = new byte[3 << 20];
        new Random(1).nextBytes(big);
        String a = server.serve("/music/a.mp3", big);
        String b = server.serve("/b.mp3", "bee".getBytes());
        File copy = new File(folder, "copy.mp3");
        host.start(request(a, folder).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"));
        host.start(request(b, copy));
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED",
                "DOWNLOADING", "PROGRESS", "DOWNLOADED"), host.events(BROADCAST_ACTION_BASE));
        File file = new File(folder, "a.mp3");
        // The first four broadcasts all belong to a, because the two starts are handled one after
        // the other; each one echoes the request's URI and accept header.
        for (Intent intent : host.broadcasts.subList(0, 4)) {
            assertEquals(a, intent.getStringExtra(EXTRA_FROM_URI));
            assertEquals("audio/*", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
        }
        assertEquals(file.getPath(), host.broadcasts.get(0).getStringExtra(EXTRA_TO_PATH));
        assertEquals(file.getPath(), host.broadcasts.get(3).getStringExtra(EXTRA_TO_PATH));
        // The third broadcast is a's last PROGRESS, where the bytes read equal the total.
        assertEquals(big.length, host.broadcasts.get(2).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(big.length, host.broadcasts.get(2).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(big, Files.readAllBytes(file.toPath()));
        assertEquals(copy.getPath(), host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals("bee".getBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelledWithNoFile() throws Exception {
        // Held: the handler blocks until release, so the cancel below arrives while the download
        // is waiting for its response.
        String url = server.serve("/slow.mp3", 200, "audio/mpeg", new byte[1000], true);
        File target = new File(folder, "slow.mp3");
        host.start(request(url, target));
        // Waiting for arrived proves the request reached the server, so the download is running
        // when the cancel is queued.
        assertTrue(server.arrived.await(10, TimeUnit.SECONDS));
        host.start(cancel(url));
        server.release.countDown();
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), host.events(BROADCAST_ACTION_BASE));
        // The cancelled download leaves no partial file behind.
        assertFalse(target.exists());
    }

    @Test
    public void cancelForAnotherUriOrOlderThanTheRequestIsIgnored() throws Exception {
        String url = server.serve("/held.mp3", 200, "audio/mpeg", "held".getBytes(), true);
        File target = new File(folder, "held.mp3");
        host.start(request(url, target).putExtra(EXTRA_TIMESTAMP, 1000L));
        assertTrue(server.arrived.await(10, TimeUnit.SECONDS));
        // Ignored because the URI differs only by its query string, which is still a different
        // URI.
        host.start(cancel(url + "?other"));
        // Ignored because its timestamp of 999 is older than the request's 1000.
        host.start(cancel(url).putExtra(EXTRA_TIMESTAMP, 999L));
        server.release.countDown();
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), host.events(BROADCAST_ACTION_BASE));
        assertEquals(url, host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertArrayEquals("held".getBytes(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void errorsAndAnExistingTargetWithoutOverwrite() throws Exception {
        // The content type carries a charset parameter, yet the download is still rejected as
        // text/html, and the error message names it.
        String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<p>".getBytes(), false);
        // An empty body makes the server send no content, so only the 404 status reaches the
        // downloader.
        String missing = server.serve("/missing.mp3", 404, "text/plain", new byte[0], false);
        String existingUrl = server.serve("/existing.mp3", "new".getBytes());
        File existing = new File(folder, "existing.mp3");
        Files.write(existing.toPath(), "old".getBytes());
        host.start(request(page, folder).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html"))));
        host.start(request(missing, folder));
        // No source URI: the downloader answers with ERROR straight away, without a DOWNLOADING
        // broadcast.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA_TO_PATH, folder.getPath()));
        // With overwrite off and the target present, DOWNLOADED is still reported, but the old
        // content is kept.
        host.start(request(existingUrl, existing).putExtra(EXTRA_OVERWRITE, false));
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR", "DOWNLOADED"),
                host.events(BROADCAST_ACTION_BASE));
        assertTrue(host.broadcasts.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(host.broadcasts.get(3).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.broadcasts.get(4).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(existing.getPath(), host.broadcasts.get(5).getStringExtra(EXTRA_TO_PATH));
        // The rejected page and the 404 left no files in the folder.
        assertArrayEquals(new String[] {"existing.mp3"}, folder.list());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(existing.toPath()));
        // Only the page and the 404 reached the server: the invalid intent and the existing target
        // made no request.
        assertEquals(2, server.requests.get());
    }
}
