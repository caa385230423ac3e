package com.galravik.unitedkingdomradio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP downloads for FileDownloader.
 */
public final class HttpDownloader {

  /**
   * Follows a download. onProgress is called after each buffer is written; returning true cancels.
   */
  public interface ProgressListener {
    boolean onProgress(long bytesWritten);

    void setTotalBytes(long totalBytes);

    int getBufferSize();
  }

  /** Added to the destination's path for the file a download is written to until it is complete. */
  static final String PART_SUFFIX = ".part";

  private HttpDownloader() {
  }

  /**
   * Opens a connection and reads the response status.
   * @param url The address to fetch.
   * @param accept The Accept header, or null.
   * @param requestProperties Not used (FileDownloader passes null).
   * @param connectTimeout Connect timeout in milliseconds.
   * @param readTimeout Read timeout in milliseconds.
   * @return The connected connection, with a 2xx status.
   * @throws IOException If the address is not HTTP(S), cannot be reached or answers with an error.
   */
  public static HttpURLConnection openConnection(String url, String accept,
                                                 Map<String, String> requestProperties,
                                                 int connectTimeout, int readTimeout)
      throws IOException {
    URLConnection urlConnection = new URL(url).openConnection();
    if (!(urlConnection instanceof HttpURLConnection)) {
      throw new IOException("Not an HTTP address: " + url);
    }
    HttpURLConnection connection = (HttpURLConnection)urlConnection;
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    if (accept != null && accept.length() > 0) {
      connection.setRequestProperty("Accept", accept);
    }
    int status = connection.getResponseCode();
    if (status < 200 || status >= 300) {
      connection.disconnect();
      throw new IOException("HTTP " + status + " for " + url);
    }
    return (connection);
  }

  /**
   * Determines whether the response's media type is one of the given ones (parameters such as
   * charset are ignored, case too).
   */
  public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
    String contentType = connection.getContentType();
    if (contentType == null) {
      return (false);
    }
    String mediaType = contentType.split(";")[0].trim();
    for (String type : types) {
      if (mediaType.equalsIgnoreCase(type)) {
        return (true);
      }
    }
    return (false);
  }

  /**
   * Writes the response body to file. The body goes to file + PART_SUFFIX first and is renamed to
   * file only when complete, so a cancelled or failed download leaves no file behind.
   * @param connection An open connection (see openConnection); it is disconnected afterwards.
   * @param file The destination file.
   * @param listener Told the total size and the progress; may cancel. May be null.
   * @throws IOException If reading or writing fails.
   */
  public static void downloadToFile(HttpURLConnection connection, File file,
                                    ProgressListener listener) throws IOException {
    File partFile = new File(file.getPath() + PART_SUFFIX);
    boolean complete = false;
    try {
      if (listener != null) {
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
      }
      byte[] buffer = new byte[Math.max(listener != null ? listener.getBufferSize() : 0, 8192)];
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(partFile)) {
        long written = 0;
        boolean cancelled = false;
        int count;
        while (!cancelled && (count = fill(in, buffer)) > 0) {
          out.write(buffer, 0, count);
          written += count;
          cancelled = (listener != null && listener.onProgress(written));
        }
        complete = !cancelled;
      }
    }
    finally {
      connection.disconnect();
      if (!complete) {
        partFile.delete();
      }
    }
    if (complete && !partFile.renameTo(file)) {
      partFile.delete();
      throw new IOException("Unable to move " + partFile + " to " + file);
    }
  }

  /**
   * Reads until the buffer is full or the stream ends.
   * @return The number of bytes read; 0 at the end of the stream.
   */
  private static int fill(InputStream in, byte[] buffer) throws IOException {
    int total = 0;
    int count;
    while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) >= 0) {
      total += count;
    }
    return (total);
  }
}
