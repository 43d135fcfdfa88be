/*
 * Opens one HTTP connection and rejects non-2xx codes and refused MIME types before the target
 * file is opened. It then streams the body into the file in 8 KB reads. The listener learns the
 * total length when the server sends one, and it is called back at least once per chunk of bytes
 * and once at the end. Its return value is the only way to stop early, and the connection is
 * always disconnected.
 */
package com.fennorex.doussoubagayoko.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class Downloader {
  public interface ProgressListener {
    /** Bytes to read between two onProgress calls. */
    int getChunkSize();

    /** Returns true to stop the download. */
    boolean onProgress(long progressBytes);

    void setTotalBytes(long value);
  }

  private Downloader() {
  }

  /**
   * Writes the body of a 2xx answer to target. A download stopped by the listener, or broken by
   * an error, leaves no file behind.
   */
  public static void download(String url,
                              File target,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              ProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
      }
      String contentType = connection.getContentType();
      // For a Content-Type of "audio/mpeg; charset=x" the compared type is audio/mpeg. A missing
      // header compares as an empty type.
      String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
        throw new IOException("Unacceptable MIME type " + mimeType + " for " + url);
      }
      // getContentLengthLong returns -1 when the length is unknown, and setTotalBytes is then not
      // called.
      long totalBytes = connection.getContentLengthLong();
      if (totalBytes >= 0) {
        // The listener is used without a null check, so callers must always pass one.
        listener.setTotalBytes(totalBytes);
      }

      boolean stopped = false;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        // Progress is reported when the running total reaches the next threshold, and the
        // threshold then moves one chunk past the total. With a 65536-byte chunk and full 8 KB
        // reads, the calls fall at 65536, 131072 and so on.
        long nextProgress = listener.getChunkSize();
        int count;
        while (!stopped && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          bytes += count;
          if (bytes >= nextProgress) {
            stopped = listener.onProgress(bytes);
            nextProgress = bytes + listener.getChunkSize();
          }
        }
        if (!stopped) {
          // The final call reports the full byte count. If it asks to stop, the completed file is
          // deleted too.
          stopped = listener.onProgress(bytes);
        }
      } catch (IOException e) {
        target.delete();
        throw e;
      }
      if (stopped) {
        target.delete();
      }
    } finally {
      connection.disconnect();
    }
  }
}
