/*
 * Runs an Android service that keeps a map from audio URIs to cached files, starts downloads, and
 * hands loading and saving of that map to separate services whose local broadcasts it handles. A
 * download raises a foreground notification, adds its URI to pendingUris and bumps
 * activeDownloads. FileDownloaderReceiver or AudioCacheUpdaterReceiver later removes the URI and
 * lowers the count. When the count reaches zero, the map is saved if a status changed since the
 * last finished save, and the service leaves the foreground. Maps per cache file name live in a
 * static registry that outlives one service instance, and the receivers registered in onCreate
 * must exist before any broadcast can be handled.
 */
package com.fennorex.doussoubagayoko.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by forwarding to the current cacheMap. Because onDestroy sets cacheMap to
 * null, the forwarding methods check it and return an empty default instead: false, an empty
 * string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Name of the private SharedPreferences file in which markFileNotFound writes its flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * The cache file name fills the %s, so each file gets its own boolean key.
     */
    private static final String PREFS_NOT_FOUND_TEMPLATE = "notfound_%s";

    /**
     * Static registry of maps by cache file name, created lazily by registerCacheMap and not
     * cleared by onDestroy. ConcurrentHashMap rejects null keys and values, which is why
     * registerCacheMap guards both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * lastModifiedTime is stamped by status changes and merges, and lastSavedTime takes
     * saveStartTime when a save finishes. Example: a change at 1000 and a save started at 2000
     * that finishes set lastSavedTime to 2000, so isModified is false; a change at 2500 made
     * during that save keeps it true.
     */
    private long lastModifiedTime, lastSavedTime, saveStartTime;
    /**
     * Name of the cache file whose map is cacheMap, empty until selectCacheFile sets it. Downloads
     * carry it, so the downloader receiver can tell results for this file from results for others.
     */
    String currentFileName = "";
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it, a finished pending download lowers it, and it is clamped at zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created lazily and reset to null once emptied, so
     * every reader must null-check it.
     */
    private Set<String> pendingUris;
    /**
     * Name of the save in progress. A second startSaving for the same name is skipped until the
     * saver's SAVED, CANCELLED or ERROR clears it.
     */
    private String currentSaveFileName;
    /**
     * Name of the load in progress. loadFile skips a repeat of the same name until the loader
     * receiver clears this field.
     */
    private String currentLoadFileName;
    /**
     * A file to load once the current save ends. It is cleared when loadFile or a LOADED broadcast
     * handles that name.
     */
    private String queuedSaveFileName = "";
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Non-null between onCreate and onDestroy, these receiver fields also act as flags that each
     * receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener, told of each status change after the local broadcast is sent.
     */
    private AudioCache.AudioCacheStatusListener listener;
    /**
     * Set in onCreate. Every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Reports a deletion done by the map itself. Success goes out as DELETED, failure as ERROR
     * with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =  new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The audio cache is accessed through this service
     **/
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more active download and puts the service in the foreground. Every call uses the
     * same notification id, so several downloads update one notification instead of adding new
     * ones.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        int id = R.id.audio_download_notification;
        startForeground(id, notification);
    }

    /**
     * Stores map under fileName, or removes the entry when map is null. A null or empty name does
     * nothing, which also keeps ConcurrentHashMap from receiving a null key.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Sets a true flag for fileName in this service's private preferences. apply writes in the
     * background, so the caller does not wait for the disk.
     */
    private static void markFileNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    // Example: a file name cache.dat gives the key notfound_cache.dat.
                    editor.putBoolean(String.format(PREFS_NOT_FOUND_TEMPLATE, fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the AudioCacheSaver service for fileName. The map is registered under fileName first,
     * so getCacheMap(fileName) returns it from then on. A save already running under the same name
     * is not started again, and saveStartTime records when this save began for the SAVED handler.
     */
    private void startSaving(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (map != null)
            {
                if (!fileName.equals(currentSaveFileName))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(fileName, map);
                    intent.putExtra("com.example.music.extra.FILENAME", fileName);
                    currentSaveFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    // startForegroundService allows the start from the background on Android 8.0
                    // and later, and the started service must then call startForeground itself.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);

        return null;
    }

    /**
     * Saves the current map under currentFileName only when a status change came after the start
     * of the last finished save.
     */
    private void saveIfModified()
    {
        if (isModified())
        {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Tells local listeners that src already has a file at path and no download was started.
     */
    private void broadcastAlreadyInCache(String src, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", src);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isModified()
    {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Creates the builder once on the audio_cache channel made in onCreate. The notification is
     * ongoing and alerts only once, so repeated progress updates make no new sound.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Because it is a set, adding a URI that is already present
     * keeps a single entry.
     */
    private void addPendingUri(String uriStr)
    {
        if (pendingUris == null)
            pendingUris = new ArraySet<>();

        pendingUris.add(uriStr);
    }

    /**
     * Saves the current map under fileName, which need not equal currentFileName.
     */
    final void saveFile(String fileName) { startSaving(fileName, cacheMap); }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts when it was started for
     * currentFileName or when the current map already reports its URI as downloaded. DOWNLOADED,
     * CANCELLED and ERROR end a tracked download and lower activeDownloads, and when the count
     * reaches zero the map is saved if modified and the foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Whether the download was started for the current cache file
            String fileName = intent.getStringExtra(
                    "com.example.music.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as a result for another file.
            boolean forCurrentFile = (fileName != null &&
                    fileName.equals(currentFileName));

            if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");

                // Marks the item DOWNLOADING and adds it to pending, so the later outcome
                // broadcast lowers activeDownloads for it.
                if (uriStr != null && uriStr.length() > 0 &&
                        (forCurrentFile || cacheMap.isDownloaded(uriStr)))
                {
                    String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    cacheMap.setStatus(uriStr, CacheItem.Status.DOWNLOADING);
                    addPendingUri(uriStr);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.music.extra.FROM_URI", uriStr);
                    downloadingIntent.putExtra("com.example.music.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");

                if (uriStr != null && uriStr.length() > 0)
                {
                    if (forCurrentFile || cacheMap.isDownloaded(uriStr))
                    {
                        String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // The item is retained and set to DOWNLOADED here. A status change
                        // reaching broadcastListener stamps lastModifiedTime, which lets the
                        // saveIfModified below write it.
                        cacheMap.setRetained(uriStr, true);
                        cacheMap.setStatus(uriStr, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY",
                                false);

                        if (autoplay)
                        {
                            // This is the PendingIntent that download attached to the request. If
                            // it has already been cancelled, the exception is swallowed and
                            // nothing plays.
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.example.music.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex)
                                {}
                            }
                        }

                        // Computed before the URI is removed below, because afterwards isPending
                        // would return false and the count would never drop.
                        boolean removedPending = forCurrentFile || isPending(uriStr);

                        if (pendingUris != null)
                        {
                            pendingUris.remove(uriStr);

                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        broadcastDownloaded(uriStr, path);

                        if (removedPending)
                        {
                            // Example: with two downloads in flight activeDownloads is 2. The
                            // first DOWNLOADED leaves 1 and keeps the notification; the second
                            // reaches 0, saves if modified and removes the notification.
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result that belongs to another cache file is handed to the
                    // AudioCacheUpdater service with action SET_DOWNLOADED. When the URI is also
                    // downloaded in the current map, both this block and the one above run.
                    if (!forCurrentFile)
                    {
                        String path = intent.getStringExtra("com.example.music.extra.TO_PATH");

                        if (fileName != null && !fileName.isEmpty() && uriStr != null && !uriStr
                                .isEmpty() &&
                                path != null && !path.isEmpty())
                        {
                            Intent bgIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                Bundle bundle = intent.getExtras();
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied over, and the three extras below are then set on top
                                // of them.
                                bgIntent.putExtras(bundle);
                            }

                            bgIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            bgIntent.putExtra("com.example.music.extra.KEY", uriStr);
                            bgIntent.putExtra("com.example.music.extra.PATH", path);
                            // startForegroundService is used so the updater may start while the
                            // app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, bgIntent);
                        }
                    }
                }
            }

            if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");

                if (uriStr != null && uriStr.length() > 0 &&
                        (forCurrentFile || cacheMap.isDownloaded(uriStr)))
                {
                    // Both counts default to 0 when the extra is absent.
                    long numBytes = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    String fileTitle = "";

                    if (path != null)
                    {
                        // The title is the last path segment, split at the last slash, or at the
                        // last backslash when there is no slash. Example: /data/cache/song.mp3
                        // gives song.mp3, and a path with no separator is used whole.
                        int index = path.lastIndexOf('/');

                        if (index < 0)
                            index = path.lastIndexOf('\\');

                        if (index >= 0)
                            fileTitle = path.substring(index + 1);
                        else
                            fileTitle = path;
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // setProgress takes ints, so the long byte counts are narrowed. Example: 5 MB
                    // of 10 MB gives max 10485760 and progress 5242880.
                    builder.setContentText(fileTitle).setProgress((int) totalBytes, (int) numBytes,
                            false);
                    Notification notification = builder.build();
                    // Posting with the id used by startForeground replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");

                if (uriStr != null && uriStr.length() > 0 &&
                        (forCurrentFile || cacheMap.isDownloaded(uriStr)))
                {
                    // The item is marked CANCELLED even when this service is not tracking the
                    // download.
                    cacheMap.setStatus(uriStr, CacheItem.Status.CANCELLED);

                    // The count drops only when the download was for the current file or is still
                    // pending here.
                    if (forCurrentFile || isPending(uriStr))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(uriStr);

                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");

                if (uriStr != null && uriStr.length() > 0 &&
                        (forCurrentFile || cacheMap.isDownloaded(uriStr)))
                {
                    // The item is marked ERROR before the message is forwarded.
                    cacheMap.setStatus(uriStr, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");

                    // The downloader's message is forwarded in the ERROR_MESSAGE extra, with the URI
                    // as FILE. Without a message, an error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(uriStr, errorMessage);
                    else
                        broadcastError();

                    // Same bookkeeping as for CANCELLED: the URI leaves pending, and the last
                    // finished download triggers the save and ends the foreground state.
                    if (forCurrentFile || isPending(uriStr))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(uriStr);

                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards to the current map, and does nothing once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String uriStr, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(uriStr, progress);
    }

    /**
     * Like setProgress, but also sets the status in the same map call.
     */
    public final void setProgressWithStatus(String uriStr, int progress, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setProgress(uriStr, progress, status);
    }

    /**
     * The fileName argument is passed to the map as the item key.
     */
    public final void setStatus(String fileName, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }

    /**
     * Tells local listeners that src is now stored at path.
     */
    final void broadcastDownloaded(String src, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", src);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache file. A map already registered under that name is reused,
     * gets this service's listeners and, when merge is true, takes in the previous map's items.
     * Otherwise a fresh map is registered and a load is started; if the name is still current when
     * that load's LOADED arrives, the file is selected again with merge.
     */
    final void selectCacheFile(String fileName, boolean merge)
    {
        /** Switch cache file **/
        AudioCacheMap lastMap = getCacheMap(fileName);

        if (lastMap == null)
        {
            // The new map is registered before loadFile runs, so lookups by this name find it at
            // once.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = broadcastListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            lastMap.deleteListener = deleteListener;
            lastMap.statusListener = broadcastListener;

            // Merging only when the maps differ keeps a map from being merged into itself.
            if (merge && cacheMap != null && lastMap != cacheMap)
                lastMap.mergeFrom(cacheMap);

            cacheMap = lastMap;
        }

        currentFileName = fileName;
    }

    /**
     * Attached as statusListener to each map this service selects. Every status change stamps
     * lastModifiedTime, which makes isModified true and so drives the saves.
     */
    private AudioCache.AudioCacheStatusListener broadcastListener = new AudioCache.AudioCacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.music.extra.STATUS", status.name());
            intent.putExtra("com.example.music.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Returns true when src is already pending, when it is cached with an existing file and
     * overwrite is false, or when a download was started. Returns false for a null or empty src, a
     * null map, or unavailable storage.
     */
    public final boolean download(String src, boolean overwrite, boolean autoplay,
                                  PendingIntent pendingIntent)
    {
        // Checked before src is validated. isPending returns false for null, so a null src still
        // reaches the checks below.
        if (isPending(src))
            return true;

        if (cacheMap != null && src != null && src.length() > 0)
        {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(src))
            {
                String path = cacheMap.getFilePath(src);

                if (new File(path).exists())
                {
                    cacheMap.setStatus(src, CacheItem.Status.READY);
                    broadcastAlreadyInCache(src, path);
                    return true;
                }
            }

            if (StorageUtils.isAvailable())
            {
                // The notification and the active download count are raised only for a download
                // that the downloader will finish with DOWNLOADED, CANCELLED or ERROR.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                // The item is set to QUEUED before its path is generated.
                cacheMap.setStatus(src, CacheItem.Status.QUEUED);

                // Create directory if needed; set file path
                File directory = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists, and that result is not
                // used.
                directory.mkdirs();
                // The generated path is stored in the map, then read back from it for the TO_PATH
                // extra.
                String path = cacheMap.generateFilePath(src);
                cacheMap.setFilePath(src, path);
                // Start file downloader; autoplay when download is finished
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.music.extra.FROM_URI", src);
                intent.putExtra("com.example.music.extra.TO_PATH", cacheMap.getFilePath(src));
                // Only accept audio
                intent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
                // Autoplay when download complete
                intent.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
                // Audio cache filename
                intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Timestamp
                intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
                // Autoplay intent
                if (pendingIntent != null)
                    intent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", pendingIntent);

                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.example.music.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable in addition to the audio Accept
                // header.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The service is already in the foreground from showForegroundNotification when
                // the downloader starts.
                startService(intent);
                // Mark file as pending; add to list of downloads in progress
                addPendingUri(src);
                return true;
            }
        }

        return false;
    }

    final boolean isPending(String uriStr)
    {
        return (pendingUris != null && uriStr != null &&
                pendingUris.contains(uriStr));
    }

    /**
     * Downloads without overwrite, autoplay or a PendingIntent.
     */
    public final boolean downloadFile(String fileName)
    {
        return download(fileName, false, false, null);
    }

    public final String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getDirectory();

        return "";
    }

    /**
     * Returns true whenever the URI is cached and storage is available, even while the deletion is
     * still running; the outcome arrives later as DELETED or ERROR. With no file on disk the entry
     * is only unretained and reset to READY. With an empty stored path nothing changes, but true
     * is still returned.
     */
    public final boolean deleteCachedFile(final String fileName)
    {
        if (cacheMap != null && fileName != null && fileName.length() > 0 && StorageUtils
                .isAvailable())
        {
            if (cacheMap.isCached(fileName))
            {
                final String filePath = cacheMap.getFilePath(fileName);

                if (filePath != null && filePath.length() > 0)
                {
                    File file = new File(filePath);

                    if (file.exists())
                    {
                        // Only a successful delete unretains the entry and sets it to READY. A
                        // failure leaves the item as it was and sends an error naming the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.
                                Callback() {
                            @Override
                            public final void onResult(boolean taskResult) {
                                if (taskResult) {
                                    cacheMap.setRetained(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else
                                    broadcastErrorMessage(fileName, getString(R.string
                                            .unable_to_delete_file, filePath));
                            }
                        });
                        task.execute(filePath);
                    }
                    else
                    {
                        cacheMap.setRetained(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Tells local listeners that the file at path for src was removed.
     */
    final void broadcastDeleted(String src, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", src);
        intent.putExtra("com.example.music.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uriStr)
    {
        if (cacheMap != null)
            return cacheMap.getCacheItem(uriStr);
        
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uriStr)
    {
        if (cacheMap != null)
            return cacheMap.isDownloaded(uriStr);

        return false;
    }

    public final boolean isCached(String uriStr)
    {
        if (cacheMap != null)
            return cacheMap.isCached(uriStr);

        return false;
    }

    public final String getFilePath(String uriStr)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(uriStr);

        return "";
    }

    public final String getFileName(String uriStr)
    {
        if (cacheMap != null)
            return cacheMap.getFileName(uriStr);

        return "";
    }

    /**
     * Starts AudioCacheLoader for fileName unless a load of the same name is still recorded in
     * currentLoadFileName. A queued load of the same name is dropped, because this load covers it.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(currentLoadFileName))
            {
                Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.example.music.extra.FILENAME", fileName);
                currentLoadFileName = fileName;
                startService(intent);
                // Delete from queued save
                if (fileName.equals(queuedSaveFileName))
                    queuedSaveFileName = "";
            }
        }
    }

    /**
     * Tells local listeners that fileName has been loaded into the current map.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads of fileName.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with the message in ERROR_MESSAGE and the failing key or file in FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.music.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with no message and FILE set to the empty string, for failures reported
     * without naming an item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwards to the current map, and does nothing when cacheMap is null.
     */
    public final void setRetained(String uriStr, boolean retained)
    {
        if (cacheMap != null)
            cacheMap.setRetained(uriStr, retained);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, through which bound clients
     * call it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcasting and the notification channel first, then makes sure a real map exists
     * with broadcastListener attached, and finally registers the four receivers. Each receiver is
     * registered only when its field is null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        /** Notification channel (Android 8.0 API 26) **/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id audio_cache matches the one used by getNotificationBuilder. The
            // channel has low importance, no badge, lights or vibration, and is hidden on the lock
            // screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map built at field initialisation is normally present here; an EMPTY map is replaced
        // with a real one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        cacheMap.statusListener = broadcastListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the field here lets the first startSaving for any name proceed.
                currentSaveFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clearing the field here lets the first loadFile for any name proceed.
                currentLoadFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so later broadcasts no longer reach this instance. It then
     * starts a last save if the map was modified, detaches the listeners and drops cacheMap. A
     * registered map stays in the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfModified below, so a save of the current file is not skipped as
            // one already running.
            currentSaveFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    // Flags either 0 or START_FLAG_REDELIVERY or START_FLAG_RETRY
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the start action. START and SET_ITEM only start the service, and
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        String action = intent.getAction();

        if (action.equals("com.example.music.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

            // An empty FILENAME falls back to currentFileName. If that is empty as well,
            // startSaving receives the empty or null name and ignores it.
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, nothing is saved unless a change came after the last
            // finished save.
            if (!onlyIfChanged || isModified() )
                saveFile(fileName);
        }
        else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            // loadFile ignores an empty name and a load already running for the same name.
            loadFile(fileName);
        }
        else if (action.equals("com.example.music.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.example.music.AudioCache.action.DOWNLOAD"))
        {
            String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
            // The outcome reaches callers through the local broadcasts, because the boolean result
            // of download is not used here.
            download(uriStr, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.music.AudioCache.action.DELETE"))
        {
            String uriStr = intent.getStringExtra("com.example.music.extra.FROM_URI");
            // Deleting is asynchronous; DELETED or ERROR is broadcast when it finishes.
            deleteCachedFile(uriStr);
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles the saver's outcome for the save named in currentSaveFileName and ignores broadcasts
     * for other names. Each outcome clears currentSaveFileName and then starts any load queued
     * behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

                if (fileName != null && fileName.equals(currentSaveFileName))
                {
                    // Changes stamped after the save started may have missed it, so they stay
                    // modified.
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.music.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.music.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared after SAVED is rebroadcast, so a new save of the same file can
                    // start.
                    currentSaveFileName = "";

                    if (queuedSaveFileName != null && queuedSaveFileName.length() > 0)
                    {
                        // loadFile runs while queuedSaveFileName still holds the name and clears
                        // it itself; the next line clears it as well for the case where loadFile
                        // skipped a load already running.
                        loadFile(queuedSaveFileName);
                        queuedSaveFileName = "";
                    }
                }
            }
            else if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

                if (fileName != null && fileName.equals(currentSaveFileName))
                {
                    broadcastCancelled(fileName);
                    currentSaveFileName = "";

                    if (queuedSaveFileName != null && queuedSaveFileName.length() > 0)
                    {
                        loadFile(queuedSaveFileName);
                        queuedSaveFileName = "";
                    }
                }
            }
            else if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

                if (fileName != null && fileName.equals(currentSaveFileName))
                {
                    // A saver error is rebroadcast without a file name or message.
                    broadcastError();
                    currentSaveFileName = "";

                    if (queuedSaveFileName != null && queuedSaveFileName.length() > 0)
                    {
                        loadFile(queuedSaveFileName);
                        queuedSaveFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A LOADED with MERGE_AND_DELETE folds the current map into the
     * loaded one, makes it current and deletes the loaded file. A plain LOADED of the current file
     * selects it with merge. Failures are reported only for the load that currentLoadFileName
     * tracks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.music.extra.MERGE_AND_DELETE", false);

                if (fileName != null && fileName.length() > 0)
                {
                    if (mergeAndDelete)
                    {
                        // Merging the current file into itself is skipped.
                        if (!fileName.equals(currentFileName))
                        {
                            AudioCacheMap lastMap = getCacheMap(fileName);

                            if (lastMap != null)
                            {
                                lastMap.deleteListener = deleteListener;
                                lastMap.statusListener = broadcastListener;

                                // The loaded map takes in the current map's items and becomes
                                // current.
                                if (lastMap != cacheMap && cacheMap != null)
                                {
                                    lastMap.mergeFrom(cacheMap);
                                }

                                cacheMap = lastMap;
                                // Registered under currentFileName, so getCacheMap for the current
                                // file returns the merged map, while the loaded file's name is
                                // removed from the registry below.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves fileName inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();

                                // Delete the merged cache file; the result is ignored
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.
                                            Callback() {
                                        @Override
                                        public final void onResult(boolean taskResult)
                                        {}
                                    });
                                    task.execute(path);
                                }

                                // The merged file is flagged as not found and dropped from the
                                // registry. cacheMaps is non-null here, because getCacheMap
                                // returned a map from it.
                                AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                                cacheMaps.remove(fileName);
                                // Stamped so the merged map counts as modified and is saved when
                                // the downloads next drain or a save is asked for.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // Merges the current map into the one registered under this name when the
                        // two differ, and makes that map current.
                        selectCacheFile(fileName, true);

                        // Already loaded; not have to load later
                        if (fileName.equals(queuedSaveFileName))
                            queuedSaveFileName = "";

                        // Stamped so the merged result counts as modified.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // The load of the current file has ended, so another load of it may start.
                        currentLoadFileName = "";
                    }
                    // A load of another file only registers its map, and ends here too.
                    else if (fileName.equals(currentLoadFileName))
                        currentLoadFileName = "";
                }
            }
            else if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

                // Only the load being tracked is reported as cancelled.
                if (fileName != null && fileName.equals(currentLoadFileName))
                {
                    broadcastCancelled(fileName);
                    currentLoadFileName = "";
                }
            }
            else if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.music.extra.MERGE_AND_DELETE", false);

                // For a merge-and-delete load, a missing file is only recorded in preferences; no
                // error is sent and currentLoadFileName is left as it is.
                if (mergeAndDelete)
                {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(currentLoadFileName))
                {
                    // For the tracked load, a missing file is reported as a plain error without a
                    // message.
                    broadcastError();
                    currentLoadFileName = "";
                }
            }
            else if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.music.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete failures are not reported at all.
                if (!mergeAndDelete && fileName != null && fileName.equals(currentLoadFileName))
                {
                    broadcastError();
                    currentLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that finished under another cache file. A
     * pending key ends its download the same way as in the downloader receiver. SAVED also fires
     * any autoplay intent copied from the downloader's extras and broadcasts DOWNLOADED even for
     * keys that are not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY",
                            false);

                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.music.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex)
                            {}
                        }
                    }

                    // A key is still pending here when its download finished under a cache file
                    // name other than the current one and the current map did not report it as
                    // downloaded, so the downloader receiver left it in the set.
                    if (isPending(key))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(key);

                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        // DOWNLOADED is broadcast before the count drops, so listeners hear of the
                        // file before any save starts.
                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending is still announced as downloaded, but
                        // activeDownloads is not touched.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // Only a key still pending lowers the count; other cancellations change
                    // nothing here.
                    if (isPending(key))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(key);

                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // An updater error is not rebroadcast. It only ends the pending download so
                    // the foreground notification can be released.
                    if (isPending(key))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(key);

                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
