/*
 * Runs PlaylistManager through Host, with playlist JSON files written into the app's files folder,
 * and checks the broadcast outcomes, the current playlist it publishes (the same object as
 * AudioService.playlist) and the status it stores. Intents come either from createLoadIntent or
 * are built by hand from the action prefix and the extra key prefix. Several starts may be queued
 * before host.run, and the outcome lists show they are handled in start order.
 */
package com.fennorex.doussoubagayoko.music;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example.doussoubagayoko.music.PlaylistManager.extra.";
    private final Host host = new Host();

    public PlaylistManagerTest() throws Exception {
    }

    /**
     * One track; the timestamp is what makes a file stale, as failedLoadsExpansionsAndSaves shows
     * with a file two days old.
     */
    private static byte[] playlistFile(long timestamp) {
        return ("{\"timestamp\": " + timestamp + ", \"id\": \"favourites\", \"name\": \"Favourites\","
                + " \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\", \"description\": \"First\","
                + " \"type\": \"audio\"}]}").getBytes();
    }

    private void write(String name, long timestamp) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), playlistFile(timestamp));
    }

    /**
     * The filename may be null, which the cancel and expansion intents rely on.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, host.app,
                PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename) {
        return PlaylistManager.createLoadIntent(host.app, filename);
    }

    private Intent expand() {
        // The four resource ids name parallel arrays, one entry per track.
        return intent("EXPAND", null).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Each broadcast as "EVENT STATUS", the status only where one is sent. */
    private List<String> outcomes() {
        List<String> outcomes = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // The status extra is optional: prefix + "broadcast.ERROR" with status ERROR_LOADING
            // becomes "ERROR ERROR_LOADING", while a loaded playlist gives just "PLAYLIST_LOADED".
            String status = intent.getStringExtra(EXTRA + "STATUS");
            outcomes.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
        return outcomes;
    }

    private PlaybackStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        write("list.json", 1);
        host.start(load("list.json"));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), outcomes());
        assertEquals("favourites", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("favourites", playlist.id);
        assertEquals("Favourites", playlist.name);
        assertEquals("First", playlist.tracks.get(0).description);
        assertSame(playlist, AudioService.playlist);
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaybackStatus.FRESH, status());
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        write("list.json", 1);
        host.start(load("list.json"));
        // Expansion with a filename and SAVE_AFTER_EXPANDING gives a third broadcast,
        // PLAYLIST_SAVED, and the stored status SAVED.
        host.start(expand().putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), outcomes());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("favourites", playlist.id);
        assertEquals("Favourites", playlist.name);
        assertSame(playlist, AudioService.playlist);
        Resources resources = host.app.getResources();
        String[] files = resources.getStringArray(R.array.playlist_files);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = playlist.tracks.get(i);
            assertEquals(files[i], track.file);
            assertEquals(resources.getStringArray(R.array.playlist_titles)[i], track.title);
            assertEquals(resources.getStringArray(R.array.playlist_descriptions)[i], track.description);
            assertEquals(resources.getStringArray(R.array.playlist_track_types)[i], track.type);
        }
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
        assertEquals(PlaybackStatus.SAVED, status());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        write("list.json", 1);
        host.start(load("list.json"));
        host.start(intent("SAVE", "copy.json"));
        host.run();
        // Clearing the current playlist makes the second load prove that copy.json holds the data
        // itself.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(load("copy.json"));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), outcomes());
        Playlist copy = PlaylistManager.getCurrentPlaylist();
        assertEquals("favourites", copy.id);
        assertEquals("Favourites", copy.name);
        assertEquals(1, copy.tracks.size());
        Playlist.Track track = copy.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "First", "audio"),
                Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void cancelDuringALoadStopsItAndTheQueuedExpansion() throws Exception {
        File fifo = new File(host.app.getFilesDir(), "fifo.json");
        // mkfifo makes a named pipe, so the load blocks on reading until data is written; exit
        // code 0 means it was made.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.start(load("fifo.json"));
        // Opening the pipe waits until the load has opened it: the load is running.
        try (OutputStream out = new FileOutputStream(fifo)) {
            host.start(expand());
            // The cancel reaches the service before its stop does, as it may on a device.
            host.services.get(PlaylistManager.class.getName())
                    .withIntent(intent("CANCEL", null)).startCommand(0, 99);
            // The data arrives only after the cancel, yet the load still reports
            // CANCELLED_LOADING.
            out.write(playlistFile(1));
        }
        host.run();

        // Both the running load and the queued expansion are cancelled, and the stored status is
        // the last one written.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), outcomes());
        assertEquals(PlaybackStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // One row per stored status, giving isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding: EXPANDING is true for all three, FRESH for none.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true},
                {false, false, false}};
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaybackStatus.UNKNOWN, status());
        for (int i = 0; i < stored.length; i++) {
            // The status is written straight into the preferences; commit is synchronous, so the
            // next read sees it.
            host.app.getSharedPreferences(
                    "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b.PlaylistManager", 0)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(PlaybackStatus.valueOf(stored[i]), status());
            assertEquals(expected[i][0], PlaylistManager.isExpanding(host.app));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void failedLoadsExpansionsAndSaves() throws Exception {
        write("good.json", 1);
        // Two days in milliseconds is 2 × 24 × 60 × 60 × 1000 = 172,800,000, old enough to be
        // reported as STALE.
        write("stale.json", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        // With no current playlist, the first expansion fails with ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(expand());
        host.start(load("missing.json"));
        host.start(intent("LOAD", "stale.json"));
        // An empty filename gives ERROR_LOADING rather than NOT_FOUND.
        host.start(load(""));
        host.start(load("good.json"));
        // A save without a filename fails even though good.json was loaded just before.
        host.start(intent("SAVE", null));
        host.run();

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_LOADING", "PLAYLIST_LOADED", "ERROR ERROR_SAVING"),
                outcomes());
    }
}
