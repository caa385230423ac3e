package com.galravik.unitedkingdomradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast /7.html status page of a live stream's server. Parameter: the stream's URL (a String).
 * Calls the listener's onResolved with the values, or onError with that URL and ERROR_REQUEST (the request
 * failed) or ERROR_NOT_STATUS_PAGE (the answer is not a status page).
 */
public final class StreamInfoTask extends TrackInfoTask {
    public interface ResolveListener {
        void onResolved(TrackInfo2 info);

        void onError(String url, int code);
    }

    public static final int ERROR_REQUEST = -1;
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    /** A status page is a line; more than this is something else (a server may answer with its stream). */
    private static final int MAX_BODY = 16384;

    private final ResolveListener listener;
    private String url;
    private int error;

    public StreamInfoTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        String body;
        try {
            body = fetchStatusPage(url);
        } catch (IOException | IllegalArgumentException e) {
            error = ERROR_REQUEST;
            return null;
        }
        TrackInfo2 info = parse(body);
        if (info == null) {
            error = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            listener.onResolved((TrackInfo2) result);
        } else {
            listener.onError(url, error);
        }
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast v1 server gives its status page to browsers only; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while (out.size() <= MAX_BODY && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The page's text without tags: seven comma-separated fields, the song title last (it may contain commas). */
    private static TrackInfo2 parse(String body) {
        if (body.length() > MAX_BODY) {
            return null;
        }
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
