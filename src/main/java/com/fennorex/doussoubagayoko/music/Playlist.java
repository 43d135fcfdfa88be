/*
 * Holds playlist metadata and an ordered track list, with two builders. PlaylistLoader moves a
 * playlist between memory and a JSON file, and PlaylistExpander appends tracks taken from four
 * parallel arrays. Each builder has a volatile state that another thread may set to CANCELLED.
 * Their loops and end checks read that state, but nothing interrupts a read or write already under
 * way. A finished Playlist comes either from the loader, through the public constructor, or from
 * the expander's build.
 */
package com.fennorex.doussoubagayoko.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's
 * private files; PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
    public String id;
    public String extra;
    public String name;
    public String type;
    public String path;
    public String options;
    /**
     * The reference is final but the list is mutable. The loader constructor copies tracks into it
     * rather than sharing the loader's list.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String extra, String name, String type, String path, String options) {
        this.id = id;
        this.extra = extra;
        this.name = name;
        this.type = type;
        this.path = path;
        this.options = options;
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, either from a successful load or from the one-argument
        // constructor; otherwise this throws NullPointerException.
        this(loader.playlist.id, loader.playlist.extra, loader.playlist.name, loader.playlist.type,
                loader.playlist.path, loader.playlist.options);
        tracks.addAll(loader.playlist.tracks);
    }

    public static final class PlaylistLoader {
        public enum LoaderState { LOADING, LOADED, SAVING, CANCELLED, COMPLETED }

        public volatile LoaderState state;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load succeeds. A failed parse keeps the
         * earlier value, because the field is assigned only at the end of load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, a malformed one
         * IOException. A cancel during the read leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // This replaces any earlier state, so the check at the end of this method sees only a
            // cancel made while the method runs.
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Only id and, further on, timestamp are required; getString and getLong throw
                // when they are missing. The other fields use optString, which gives an empty
                // string for a missing key, and a missing tracks array gives no tracks.
                Playlist read = new Playlist(json.getString("id"), json.optString("extra"),
                        json.optString("name"), json.optString("type"), json.optString("path"),
                        json.optString("options"));
                JSONArray tracks = json.optJSONArray("tracks");
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException e) {
                // On this path, and on any file error, the state stays LOADING.
                throw new IOException("Malformed playlist file " + filename, e);
            }
            // A cancel does not stop the read. The parsed playlist and timestamp are still stored,
            // and only the state stays CANCELLED.
            if (!isCancelled()) {
                state = LoaderState.LOADED;
            }
        }

        /**
         * Writes the playlist to the named file, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // This needs a playlist, set by the one-argument constructor or by an earlier load.
            // The timestamp field takes the new time even if the write then fails.
            state = LoaderState.SAVING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("extra", playlist.extra)
                        .put("name", playlist.name).put("type", playlist.type)
                        .put("path", playlist.path).put("options", playlist.options)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist file " + filename, e);
            }
            // Reached only on success, so a failed save leaves the state SAVING.
            state = LoaderState.COMPLETED;
        }
    }

    public static final class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, COMPLETED, CANCELLED }

        /**
         * Volatile because cancel() is called from another thread while expand is running.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String name;
        public String type;
        public String path;
        public String options;
        private final Playlist playlist;

        public PlaylistExpander(String id, String extra) {
            // The metadata stays null until build copies it from the public fields.
            playlist = new Playlist(id, extra, null, null, null, null);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes one track per file, from the same index of the four arrays; a cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // A cancelled expander stays CANCELLED, so the loop below adds nothing and the state
            // never becomes COMPLETED.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The cancel test runs before each track, so tracks added before a cancel remain. The
            // other arrays must be at least as long as files: with 3 files and 2 titles, the third
            // pass throws ArrayIndexOutOfBoundsException. Entries past the length of files are
            // ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.COMPLETED;
            }
            return this;
        }

        /**
         * Returns the same instance each time, not a copy, with the current public fields copied
         * onto it. Later expand calls keep appending to that same instance.
         */
        public Playlist build() {
            playlist.name = name;
            playlist.type = type;
            playlist.path = path;
            playlist.options = options;
            return playlist;
        }
    }
}
