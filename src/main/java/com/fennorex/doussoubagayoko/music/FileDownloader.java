/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * saves a remote file into a folder or path, and each stage is reported as a local broadcast.
 * onHandleIntent reads the request extras and calls downloadToFile, which holds a Wi-Fi lock and
 * passes a DownloadProgressListener to Downloader.download. A CANCEL intent is handled on the main
 * thread in onStartCommand; it sets the shared volatile cancelled flags on the service and on the
 * current listener, and the worker then reports CANCELLED instead of DOWNLOADED. Every broadcast
 * carries the request's own extras plus the source URI.
 */
package com.fennorex.doussoubagayoko.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Created in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent, so
   * every broadcast below can use it.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Source URI and timestamp of the request being handled on the worker thread; onStartCommand
   * reads them on the main thread to match cancel requests, hence volatile.
   */
  private volatile String sourceUri;
  private volatile long requestTimestamp;
  /**
   * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadToFile returns
   * to choose CANCELLED over DOWNLOADED.
   */
  private volatile boolean cancelled;
  /**
   * Listener of the current transfer, replaced for each request, so a cancel on the main thread
   * can flag the running download.
   */
  volatile DownloadProgressListener progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * A cancel request may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP to select which download it
   * stops.
   */
  public static final String ACTION_CANCEL = "com.fennorex.doussoubagayoko.music.FileDownloader.action.CANCEL";
  public static final String EXTRA_TIMESTAMP = "com.example.music.extra.TIMESTAMP";
  public static final String EXTRA_FROM_URI = "com.example.music.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.example.music.extra.TO_PATH";
  public static final String EXTRA_ACCEPT_HEADER = "com.example.music.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.music.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_OVERWRITE = "com.example.music.extra.OVERWRITE";
  public static final String EXTRA_PROGRESS_BYTES = "com.example.music.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES = "com.example.music.extra.TOTAL_BYTES";
  public static final String EXTRA_ERROR_MESSAGE = "com.example.music.extra.ERROR_MESSAGE";

  /**
   * All broadcast actions share this prefix and are sent through LocalBroadcastManager, so only
   * receivers in this app process get them.
   */
  public static final String BROADCAST_ACTION_BASE = "com.example.music.FileDownloader.broadcast.";
  public static final String BROADCAST_DOWNLOADING = BROADCAST_ACTION_BASE + "DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED = BROADCAST_ACTION_BASE + "DOWNLOADED";
  public static final String BROADCAST_CANCELLED = BROADCAST_ACTION_BASE + "CANCELLED";
  public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";
  public static final String BROADCAST_PROGRESS = BROADCAST_ACTION_BASE + "PROGRESS";

  /**
   * Returns the written file, or the existing file when overwrite is off and the file is already
   * there. It returns null on null inputs or on an IOException, after sending an ERROR broadcast.
   * If the target is a directory, the file name is guessed from the URL: a URL ending in song.mp3
   * with folder /music gives /music/song.mp3.
   */
  private File downloadToFile(String sourceFilePath,
                              String targetFileFolderPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwriteExistingFile,
                              Intent originalIntent) {
    if (sourceFilePath == null || targetFileFolderPath == null) {
      return null;
    }

    File returnFile = null;
    File targetFile = new File(targetFileFolderPath);
    if (targetFile.isDirectory()) {
      String filename = URLUtil.guessFileName(sourceFilePath, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      targetFile = new File(targetFile, filename);
    }
    // When the file exists and overwrite is off, nothing is fetched and no DOWNLOADING broadcast
    // is sent.
    if (overwriteExistingFile || !targetFile.exists()) {
      // GET A LOCK ON THE WIFI WHILE DOWNLOADING
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
      try {
        // GET WIFI WAKELOCK
        if (wifiLock != null) {
          // Not reference-counted, so the single release in finally frees the lock however many
          // times it was acquired.
          wifiLock.setReferenceCounted(false);
          try {
            // A failed acquire is only logged; the download goes ahead without the lock, and the
            // isHeld check in finally then skips the release.
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }

        String tofilePath = targetFile.getAbsolutePath();

        // SEND A BROADCAST THAT THE DOWNLOAD HAS STARTED
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          // The request's extras are copied first so that FROM_URI and TO_PATH below replace them,
          // which reports the resolved file path instead of the folder the caller passed.
          downloadingIntent.putExtras(originalIntent.getExtras());
        }
        downloadingIntent.putExtra(EXTRA_FROM_URI, sourceFilePath);
        downloadingIntent.putExtra(EXTRA_TO_PATH, tofilePath);
        localBroadcastManager.sendBroadcast(downloadingIntent);

        // START THE DOWNLOAD
        progressListener = new DownloadProgressListener(sourceFilePath, new Intent(originalIntent));
        Downloader.download(sourceFilePath,
                targetFile,
                acceptHeader,
                unacceptableMimeTypes,
                progressListener);
        // Reached only if download returns without throwing; on an IOException returnFile stays
        // null, so onHandleIntent sends no DOWNLOADED broadcast.
        returnFile = targetFile;
      } catch (IOException e) {
        e.printStackTrace();
        sendErrorBroadcast(sourceFilePath, e.getMessage(), originalIntent);
      } finally {
        // RELEASE WIFI LOCK
        if (wifiLock != null && wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    } else {
      // NO OVERWRITE AND TARGET FILE EXISTS SO JUST RETURN THAT FILE
      returnFile = targetFile;
    }
    return returnFile;
  }

  /**
   * Called only from onHandleIntent, after the transfer has returned, with the request's extras
   * plus its source URI.
   */
  private void sendCancelledBroadcast(String fromUri, Intent intent) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction(BROADCAST_CANCELLED);
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      cancelledIntent.putExtras(intent.getExtras());
    }
    cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
    localBroadcastManager.sendBroadcast(cancelledIntent);
  }

  /**
   * Used both for missing request parameters and for an IOException during the download, with the
   * message text in EXTRA_ERROR_MESSAGE.
   */
  private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      errorIntent.putExtras(originalIntent.getExtras());
    }
    errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    localBroadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and any running listener, so progress broadcasts stop once the
    // service is being destroyed.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Cancel requests are handled in onStartCommand; super still queues them, so they end here.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    // Kept in fields so that onStartCommand can match later cancel requests against this download.
    sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String targetFolderPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unaccptableMimeTypes =
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true, so an existing file is replaced unless the caller passes false.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (sourceUri == null || targetFolderPath == null) {
      sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File downloadedFile = downloadToFile(sourceUri, targetFolderPath, acceptHeader, unaccptableMimeTypes, overwrite, intent);
    // A cancel takes precedence over success: a flagged download reports CANCELLED even if a file
    // came back. A null file without a cancel means ERROR was already sent, so nothing more goes
    // out.
    if (cancelled) {
      sendCancelledBroadcast(sourceUri, intent);
    } else if (downloadedFile != null) {
      String fromUri = sourceUri;
      String toPath = downloadedFile.getAbsolutePath();
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction(BROADCAST_DOWNLOADED);
      downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        downloadedIntent.putExtras(intent.getExtras());
      }
      downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
      downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
      localBroadcastManager.sendBroadcast(downloadedIntent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
          long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          // The timestamp check passes when either timestamp is 0 or the cancel is not older than
          // the current request. For a request at 1000, a cancel at 900 fails the check, while a
          // cancel at 1000 or 1200 passes.
          boolean validtimestamp = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;
          // Because && binds tighter than ||, a cancel without a URI stops the current download
          // whatever its timestamp. Otherwise the URI must be non-empty and equal to the current
          // one, and the timestamp check must pass.
          if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri)) && validtimestamp) {
            cancelled = true;
            if (progressListener != null) {
              progressListener.cancelled = true;
            }
            // The worker sends CANCELLED, with the request's extras, once the download returns.
            stopSelf();
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Turns Downloader callbacks into PROGRESS broadcasts and reports the current cancel state back
   * through onProgress.
   */
  final class DownloadProgressListener implements Downloader.ProgressListener {
    private String fromUri;
    private Intent originalIntent;
    volatile boolean cancelled;
    private long totalBytes;
    DownloadProgressListener(String sourceUri, Intent originalIntent) {
      this.fromUri = sourceUri;
      this.originalIntent = originalIntent;
    }
    @Override
    public final int getChunkSize() {
      // The chunk is 5% of the total but never below 2,097,152 bytes. A total of 100,000,000 gives
      // 5,000,000. A total of 10,000,000 (5% is 500,000) or an unset total of 0 gives 2,097,152.
      return (int)Math.max(totalBytes * .05, 2097152);
    }
    @Override
    public final boolean onProgress(long progressBytes) {
      // Once cancelled, no further PROGRESS broadcasts are sent, and the method returns true.
      if (!cancelled) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(progressIntent);
      }
      return cancelled;
    }
    @Override
    public final void setTotalBytes(long value) {
      totalBytes = value;
    }
  }
}
