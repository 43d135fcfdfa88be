/*
 * Queues LOAD, EXPAND and SAVE requests and handles them one at a time on the IntentService worker
 * thread, while CANCEL takes effect at once in onStartCommand on the main thread. Each step writes
 * a PlaybackStatus both to a volatile field, which the broadcasts copy, and to SharedPreferences,
 * which the static checks read without a running instance. The playlist being worked on lives in a
 * static field that a successful load or expansion replaces and that EXPAND and SAVE read. Results
 * leave as local broadcasts, and the loader and expander fields let a cancel reach the job in
 * progress.
 */
package com.fennorex.doussoubagayoko.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * PlaylistManager: allows for playlists to be loaded, expanded and stored in the background.
 */

public class PlaylistManager extends IntentService {
    /**
     * Action prefix to be used in intents that broadcasts messages from this service.
     */
    public static String getActionPrefix() {
        // The string combines with the action and broadcast suffixes declared at the bottom of
        // this class. Receivers use it to match what this service sends.
        return "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
                + ".PlaylistManager.";
    }

    // Current playlist loaded by the playlist manager.
    private static Playlist currentPlaylist = null;

    /**
     * Returns the current playlist held by the playlist manager.
     */
    static Playlist getCurrentPlaylist() {
        // This is a static field, so it is shared by the whole process and outlives any one
        // instance of the service. broadcastPlaylistLoaded and broadcastPlaylistExpanded also
        // replace it.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist used by the playlist manager.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Any class in the package can replace it, null included. With null, a later EXPAND ends
        // in ERROR_EXPANDING and a later SAVE in ERROR_SAVING.
        currentPlaylist = playlist;
    }

    /**
     * onHandleIntent writes these fields on the IntentService worker thread. onStartCommand and
     * onDestroy read and write them on the main thread, so they are volatile.
     */
    private volatile PlaybackStatus status = PlaybackStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Once set, every later LOAD that passes its filename check still reads the file but ends in
     * CANCELLED_LOADING. Every later EXPAND with a current playlist ends in CANCELLED_EXPANDING,
     * while SAVE never reads this flag.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save and never cleared, so a cancel marks whichever of the
     * two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by EXPAND and never cleared. The LOAD branch's cancel test reads it too, so after a
     * cancelled expansion, a later load on this instance also ends as cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * These checks read the status persisted in SharedPreferences rather than the instance field,
     * so callers can use them without a running service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // The stored value outlives the instance, so this reports the last status any instance
        // wrote, even after that instance has stopped.
        return getStatus(context) == PlaybackStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaybackStatus status = getStatus(context);
        return (status == PlaybackStatus.LOADING) || (status == PlaybackStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaybackStatus status = getStatus(context);
        return (status == PlaybackStatus.SAVING) || (status == PlaybackStatus.EXPANDING);
    }

    /**
     * Helper method to create an intent that can be used to initiate the loading of a playlist.
     * The intent can just be passed to the startService() method.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The intent names this class explicitly, so startService() always delivers it here.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this helper never ends in STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    /**
     * Helper method to return the status of the manager service.
     *
     * @param context the context wrapper to access the sharedpreferences.
     */
    static PlaybackStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is also the result when getSharedPreferences returns null.
        PlaybackStatus status = PlaybackStatus.UNKNOWN;
        // This returns UNKNOWN until setStatus has stored a value. The stored text must match a
        // PlaybackStatus constant name, because valueOf throws IllegalArgumentException otherwise.
        final SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHAREDPREF_STATUS)) {
            status = PlaybackStatus.valueOf(prefs.getString(SHAREDPREF_STATUS, PlaybackStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Constructor.
     * Super's constructor requires a name to be supplied. Used for debugging purposes.
     */
    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // IntentService starts its worker thread in super.onCreate, so that call must come first.
        super.onCreate();

        // This is set here so it exists before the first onHandleIntent, since every broadcast
        // helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Best effort to stop any running tasks.
        if ((status != PlaybackStatus.SAVING) && (playlistLoader != null)) {
            // The loader is not marked cancelled while the status is SAVING, so a write already in
            // progress is left to finish.
            if ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING)
                    || (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
                // load checks this state only after its read ends, and save never checks it. The
                // mark therefore takes effect when the job returns to onHandleIntent.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                        || (playlistExpander.state
                        == Playlist.PlaylistExpander.ExpanderState.PENDING))) {
            // expand checks the state before each track, so this stops an expansion between
            // tracks. A PENDING expander then adds no tracks at all.
            playlistExpander.cancel();
        }

        // IntentService's onDestroy quits its looper, so intents still queued are not handled. The
        // job already running sees only the marks set above.
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may pass a null intent here, for example when the service is restarted, so
        // there is nothing to do in that case.
        if (intent == null) {
            return;
        }

        // A null or unknown action matches none of the branches, so the intent is ignored.
        final String action = intent.getAction();

        // Load a playlist.
        if (ACTION_LOAD.equals(action)) {
            // The status must be set before any broadcastError call, because the error broadcast
            // copies the current status into its extras.
            setStatus(PlaybackStatus.LOADING);

            // A null filename is possible here. It fails the check below and ends in
            // ERROR_LOADING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, a one-day limit applies. createLoadIntent always sends 0,
            // which disables the check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, TimeUnit.DAYS.toMillis(1));

            // Check if filename has correct data.
            if ((filename == null) || ("".equals(filename))) {
                // An empty filename still goes into the error broadcast, because broadcastError
                // skips only null.
                setStatus(PlaybackStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist also assigns playlistLoader, which the cancellation test below
            // inspects.
            final Playlist playlist = loadPlaylist(filename, maxAge);

            // If user has cancelled loading playlist, broadcast an error instead of the
            // loading result.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                // A cancel arrives on the main thread while loading runs, so it is checked only
                // after loadPlaylist returns. Any loaded playlist is then dropped.
                setStatus(PlaybackStatus.CANCELLED_LOADING);
                // The cancel broadcast carries the filename but no playlist id, and
                // currentPlaylist keeps its earlier value. AudioService may already hold the
                // loaded playlist, since loadPlaylist tells it before returning.
                broadcastError(filename, null);
            }
            // If playlist was loaded, broadcast a message.
            else if (playlist != null) {
                // The status is already FRESH here. This broadcast carries the filename and
                // playlist id but no status extra.
                broadcastPlaylistLoaded(filename, playlist);
            }
            // Else send a message to indicate that playlist was not loaded.
            else {
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
                // the loader reported COMPLETED or cancelled.
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }

        // Expand a playlist.
        if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored before any check, so isExpanding and isSavingOrExpanding report
            // true until a later status replaces it.
            setStatus(PlaybackStatus.EXPANDING);

            Playlist playlist = null;
            // This takes a local snapshot, because broadcastPlaylistExpanded later replaces the
            // static field.
            Playlist currentPlaylist = getCurrentPlaylist();
            String playlistId = null;
            boolean saveAfterExpanding = false;
            String filename = null;

            // Check if currentPlaylist has been set.
            if (currentPlaylist == null) {
                // With no current playlist there is nothing to expand. The error broadcast then
                // carries neither a filename nor a playlist id.
                setStatus(PlaybackStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Get playlist's id.
            playlistId = currentPlaylist.id;

            // Get expansion data.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Like the files id above, these ids default to 0 when the extra is missing. Each must
            // name a string-array resource, since getStringArray throws
            // Resources.NotFoundException for an id it cannot resolve.
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving here. A null filename is not excluded at this
            // point, but savePlaylist rejects it and reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // If user has cancelled expanding playlist then broadcast a message.
            if (cancelled) {
                // The cancel is checked before any resource is read, so a cancelled instance reads
                // no arrays.
                setStatus(PlaybackStatus.CANCELLED_EXPANDING);
                // The id is sent so a receiver can tell which playlist's expansion stopped.
                broadcastError(null, currentPlaylist.id);
                return;
            }
            // Else expand the current playlist.
            else if (currentPlaylist != null) {
                // Get the resources.
                final Resources resources = getResources();
                // If getResources returns null, playlist stays null and the step ends in
                // ERROR_EXPANDING below.
                if (resources != null) {
                    // Create the playlistExpander.
                    playlistExpander =
                            new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.extra);

                    // If playlistExpander was successfully created.
                    if (playlistExpander != null) {
                        // Get the string literal arrays.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Transfer data from the current playlist to the expander's
                        // member variables.
                        playlistExpander.name = currentPlaylist.name;
                        // The expander keeps the id and extra from its constructor, and build
                        // copies these four fields onto the result. The tracks of currentPlaylist
                        // are not carried over, so the result holds only the tracks from the
                        // arrays.
                        playlistExpander.type = currentPlaylist.type;
                        playlistExpander.path = currentPlaylist.path;
                        playlistExpander.options = currentPlaylist.options;

                        // Expand the playlist.
                        playlist = playlistExpander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // If user has aborted playlist expansion, broadcast a message and exit.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                // A cancel from onStartCommand can land during expand(), so the expander is
                // checked again after it returns.
                setStatus(PlaybackStatus.CANCELLED_EXPANDING);
                // A playlist holding the tracks added before the cancel is dropped.
                // currentPlaylist and AudioService keep what they had.
                broadcastError(null, playlistId);
            }
            // If playlist was expanded, broadcast a message.
            else if (playlist != null) {
                // EXPANDED is stored before AudioService and the receivers hear of the result, so
                // a receiver that calls getStatus sees it.
                setStatus(PlaybackStatus.EXPANDED);
                // AudioService receives the expanded playlist, which becomes current inside
                // broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);

                // Save the expanded playlist.
                if (saveAfterExpanding) {
                    // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED first
                    // and then SAVING followed by SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            // Else abort!
            else {
                // Reached when getResources returned null, since a missing current playlist has
                // already returned above.
                setStatus(PlaybackStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        // Save a playlist.
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist stores SAVING again once its inputs pass. This earlier write makes the
            // status SAVING even when they fail and only ERROR_SAVING follows.
            setStatus(PlaybackStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents run in order, so a load or expansion queued earlier has already finished and
            // this is its result. One queued later is not seen.
            final Playlist playlist = getCurrentPlaylist();
            // This saves whatever the static current playlist is. A null playlist or a null or
            // empty filename ends in ERROR_SAVING.
            savePlaylist(playlist, filename);
            return;
        }

        // Cancel requests are handled in onStartCommand().
        if (ACTION_CANCEL.equals(action)) {
            // super.onStartCommand still queues cancel intents, so they reach this point after the
            // job they targeted has finished.
            return;
        }
    }

    /**
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a cancel handled only in
        // onHandleIntent would wait for the running job. This code runs on the main thread
        // instead, so it takes effect during the current job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // No code here resets this flag, so it stays true for the rest of this service
            // instance.
            cancelled = true;
            if(playlistLoader != null) {
                // Unlike onDestroy, this marks the loader during a save too. save never reads the
                // state and sets COMPLETED when it finishes, so a running save still completes.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                // expand sees this before its next track and stops, and the EXPAND branch then
                // reports CANCELLED_EXPANDING.
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even with other intents pending.
            // onDestroy then sets the cancel marks again.
            this.stopSelf();
        }
        // super must still be called so IntentService queues the intent and returns its own
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save a playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Every rejected input falls through to the ERROR_SAVING broadcast at the end of the
        // method.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            // Stored again because the EXPAND branch calls this method right after storing
            // EXPANDED.
            setStatus(PlaybackStatus.SAVING);
            // The loader wraps the given playlist. Replacing the field lets a cancel or onDestroy
            // reach this save's loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                // save stamps the current time into the file, and a later LOAD compares that stamp
                // with its max age.
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call getStatus see it.
                setStatus(PlaybackStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This early return is what keeps a successful save from also sending the error
                // broadcast below.
                return;
            } catch (IOException e) {
                // The stack trace is the only record of the cause. The broadcast that follows
                // carries just the status.
                e.printStackTrace();
            }
        }

        setStatus(PlaybackStatus.ERROR_SAVING);
        // The error broadcast carries the filename when it is non-null, and never a playlist id.
        broadcastError(filename, null);
    }

    /**
     * Helper method to set the status and to write the new status to SharedPrefs.
     */
    private void setStatus(final PlaybackStatus status) {
        // The field is written first because the broadcast helpers read it. The SharedPreferences
        // copy serves getStatus callers.
        this.status = status;
        putStatus(SHAREDPREF_STATUS, status);
    }

    /**
     * Helper method to update the status inside sharedprefs.
     *
     * @param newStatus
     */
    private void putStatus(final String keyName, final PlaybackStatus newStatus) {
        // Each write opens the same preferences file, named by SHAREDPREFS_PREFIX, that getStatus
        // reads.
        SharedPreferences prefs =
                getSharedPreferences(SHAREDPREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getStatus can rebuild the value with valueOf.
                editor.putString(keyName, newStatus.name());
                // commit() writes synchronously, so a getStatus call made after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Loads a playlist identified by the specified filename and returns a Playlist instance.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Null is the result for every outcome except FRESH.
        Playlist playlist = null;

        // A new loader for each load, so the state of an earlier loader does not carry over. The
        // field is set before loading so onStartCommand can mark this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // FileNotFoundException extends IOException, so its catch must stay ahead of the
            // IOException one.
            try {
                // The time is taken before loading, so the measured age does not include the time
                // spent reading the file.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If playlistLoader is marked as cancelled or completed then abort now.
                if (playlistLoader.isCancelled() ||
                        playlistLoader.state == Playlist.PlaylistLoader.LoaderState.COMPLETED) {
                    // Do nothing.
                } else {
                    // Determine the age of the playlist.
                    final long age = now - playlistLoader.timestamp;
                    // For example, with maxAge = 86,400,000 (one day), a file stamped 25 hours ago
                    // has age 90,000,000 and is STALE. A timestamp in the future gives a negative
                    // age, which is also STALE. A maxAge of 0 or less skips the check entirely.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // A stale file is not built into a playlist, so neither AudioService nor
                        // currentPlaylist changes.
                        setStatus(PlaybackStatus.STALE);
                    } else {
                        // Build the playlist.
                        playlist = new Playlist(playlistLoader, this);

                        // Mark the loaded playlist as fresh.
                        setStatus(PlaybackStatus.FRESH);

                        // AudioService is told before the status broadcast goes out from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported without a stack trace, unlike other read errors.
                setStatus(PlaybackStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaybackStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Helper method to broadcast a message indicating that the specified playlist has been
     * loaded.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before broadcasting, so receivers that call
        // getCurrentPlaylist get the loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // Receivers get the id from the extras and the playlist itself from getCurrentPlaylist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // LocalBroadcastManager delivers only within this process, so receivers must register with
        // the same manager.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a message indicating that the specified playlist has not
     * been loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is how receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a message indicating that the specified playlist has been
     * expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending for the same reason as in broadcastPlaylistLoaded: receivers
        // that call getCurrentPlaylist must get the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast a message indicating that the specified playlist has been
     * saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No status or playlist id is sent. The status is already SAVED when this runs.
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast an error message enclosing a status code.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the only sign of which step failed, since every error shares this one
        // action.
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id extras are added only when they are non-null, so receivers
        // must treat both as optional.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Shared preferences
    private final static String SHAREDPREFS_PREFIX =
            "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b.PlaylistManager";
    /**
     * Key of the only value this class keeps in that preferences file.
     */
    private final static String SHAREDPREF_STATUS = "STATUS";

    // Intent extra names.
    private final static String EXTRA_FILENAME = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.FILENAME";
    /**
     * The extra names share a prefix that differs from getActionPrefix, so they cannot be built
     * from it.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISEC = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.example.doussoubagayoko.music"
            + ".PlaylistManager.extra.STATUS";

    // Intent actions.
    private final static String ACTION_LOAD = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.action.LOAD";
    /**
     * Each request action, LOAD included, is getActionPrefix() followed by "action." and the
     * action's name.
     */
    private final static String ACTION_EXPAND = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions follow the same pattern, with "broadcast." after getActionPrefix(), so
     * receivers can build the strings from it.
     */
    private final static String ACTION_PLAYLIST_LOADED = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every failure, a cancel included, is sent under this one action.
     */
    private final static String ACTION_ERROR = "com.example.doussoubagayoko.music.Audioplayer_1577948313_6b0f38976b"
            + ".PlaylistManager.broadcast.ERROR";
}
