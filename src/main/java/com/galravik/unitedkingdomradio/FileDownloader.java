/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the source URI, destination path, accept header,
 * refused MIME types and overwrite flag from the extras. downloadFile then resolves the
 * destination, holds a wifi lock, announces DOWNLOADING and streams the body through
 * HttpDownloader with a DownloadProgressListener that broadcasts PROGRESS. Cancel requests arrive
 * through onStartCommand on the main thread and set volatile flags that the worker reads.
 * Afterwards onHandleIntent broadcasts CANCELLED, DOWNLOADED or ERROR, each carrying the
 * originating intent's extras when there is one.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    // **********************************************************************************************
    // Class Fields
    // **********************************************************************************************

    private volatile String fromUri;
    /**
     * Set by a cancel request or by onDestroy and never reset, so once true every later result
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the request being handled, 0 when absent; onStartCommand compares it with
     * a cancel request's timestamp.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download and kept as a field so that onStartCommand and onDestroy can flag
     * the running transfer from another thread.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;

    // **********************************************************************************************
    // Constructor
    // **********************************************************************************************

    public FileDownloader()
    {
        // Names the single worker thread on which queued intents are handled one at a time.
        super("FileDownloader");
    }

    // **********************************************************************************************
    // Private functions
    // **********************************************************************************************

    private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
    {
        // Returns the resolved destination even when the download is skipped because the file
        // exists and overwrite is false. It returns null when either path is null, or after an
        // IOException has been broadcast as ERROR; runtime exceptions, such as the missing
        // filename, propagate to the caller.
        File destinationFile = null;

        if ((fromUri != null) && (toUri != null))
        {
            // get the absolute path for the destination
            File toFile = new File(toUri);
            // A directory destination gets a filename guessed from the URL, e.g. a source ending
            // in /shows/news.mp3 is saved as news.mp3 inside that directory.
            if (toFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            destinationFile = toFile;

            // do we need to download the file?
            if (overwrite || !destinationFile.exists())
            {
                // prevent the wifi from going into power save mode while downloading files
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try
                {
                    if (wifiLock != null)
                    {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock however many acquires happened.
                        wifiLock.setReferenceCounted(false);
                        try
                        {
                            // A failed acquire is only logged and the download goes ahead without
                            // the lock.
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e1)
                        {
                            e1.printStackTrace();
                        }
                    }

                    String destinationPath = destinationFile.getAbsolutePath();

                    // broadcast an intent to inform others that we are starting a download
                    Intent promptIntent = new Intent();
                    promptIntent.setAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.DOWNLOADING");
                    promptIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null)
                    {
                        // Copies every extra of the request so receivers can match the broadcast
                        // to it; the fixed keys put afterwards replace any copied values with the
                        // same names.
                        promptIntent.putExtras(sourceIntent.getExtras());
                    }
                    promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
                    promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH", destinationPath);
                    broadcastManager.sendBroadcast(promptIntent);

                    // start the download
                    progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                    if (fromUri == null)
                    {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    // When no connection comes back nothing is written, yet the destination is
                    // still returned and the caller broadcasts DOWNLOADED.
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null)
                    {
                        // refuse content of an unacceptable type
                        if ((unacceptableMimeTypes != null) && HttpDownloader.hasContentType(connection, unacceptableMimeTypes))
                        {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.downloadToFile(connection, destinationFile, progressListener);
                    }
                }
                catch (IOException e)
                {
                    // an error has occurred
                    destinationFile = null;
                    // The null result stops onHandleIntent from sending DOWNLOADED; the ERROR
                    // broadcast carries the exception message, which can be null.
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                }
                finally
                {
                    if (wifiLock != null)
                    {
                        // Checked before release because the acquire above may have failed.
                        if (wifiLock.isHeld())
                        {
                            wifiLock.release();
                        }
                    }
                }
            }
        }

        return destinationFile;
    }

    /**
     * Carries no destination path. When called from onStartCommand the copied extras come from the
     * cancel intent, not from the download request.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent)
    {
        // broadcast an intent to inform others that the download was cancelled
        Intent promptIntent = new Intent();
        promptIntent.setAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.CANCELLED");
        promptIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
        {
            promptIntent.putExtras(sourceIntent.getExtras());
        }
        promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(promptIntent);
    }

    /**
     * Used both for download failures and for requests missing their source or destination extra,
     * so fromUri may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent)
    {
        // broadcast an intent to inform others that an error has occurred
        Intent promptIntent = new Intent();
        promptIntent.setAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.ERROR");
        promptIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
        {
            promptIntent.putExtras(sourceIntent.getExtras());
        }
        promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
        promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(promptIntent);
    }

    // **********************************************************************************************
    // IntentService overrides
    // **********************************************************************************************

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because the service context is usable only once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and the active listener, so a transfer still running on the
        // worker is marked cancelled and onProgress stops sending PROGRESS.
        cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // get the parameters
        fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
        // A missing timestamp reads as 0, which makes any cancel request match the timestamp test
        // in onStartCommand.
        timestamp = intent.getLongExtra("com.galravik.unitedkingdomradio.extra.TIMESTAMP", 0);
        String toUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galravik.unitedkingdomradio.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is downloaded again unless the request sets this
        // extra to false.
        boolean overwrite = intent.getBooleanExtra("com.galravik.unitedkingdomradio.extra.OVERWRITE", true);

        // did we get valid parameters?
        if ((fromUri != null) && (toUri != null))
        {
            // download the file
            File destinationFile = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The cancel flag wins: a download that finished, or failed, while the flag was being
            // set is still reported only as CANCELLED.
            if (cancelled)
            {
                broadcastCancelled(fromUri, intent);
            }
            else
            {
                if (destinationFile != null)
                {
                    // broadcast an intent to inform others that the download has finished successfully
                    String destinationPath = destinationFile.getAbsolutePath();

                    Intent promptIntent = new Intent();
                    promptIntent.setAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.DOWNLOADED");
                    promptIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                    {
                        promptIntent.putExtras(intent.getExtras());
                    }
                    promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
                    promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH", destinationPath);
                    broadcastManager.sendBroadcast(promptIntent);
                }
            }
        }
        else
        {
            // fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while onHandleIntent may be busy on the worker, which is why the
        // shared fields are volatile. The intent is null when the system restarts the service.
        if (intent != null)
        {
            String action = intent.getAction();
            if ((action != null) && (action.equals("com.galravik.unitedkingdomradio.FileDownloader.action.CANCEL")))
            {
                // was this request to cancel made before or after we started the current request?
                String cancelFromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.galravik.unitedkingdomradio.extra.TIMESTAMP", 0);
                // A cancel matches when either timestamp is missing or the cancel is stamped no
                // earlier than the running request; e.g. with a request stamped 1000, a cancel at
                // 900 is ignored while 1000 or 1200 matches.
                boolean sameTimeStamp = ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp));

                // if there is no from uri specified, cancel the current download
                if ((cancelFromUri == null) || ((cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) && sameTimeStamp))
                {
                    cancelled = true;
                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same two flags
                    // again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, is handed on and therefore queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // **********************************************************************************************
    // Sub-classes
    // **********************************************************************************************

    final class DownloadProgressListener implements HttpDownloader.ProgressListener
    {
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Stays 0 until setTotalBytes is called, so PROGRESS broadcasts sent before that report a
         * total of 0.
         */
        private long totalBytes;
        /**
         * Written from the main thread and read on the worker; once true, onProgress sends no more
         * broadcasts.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent sourceIntent)
        {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Returns the cancelled flag to the caller, and bytesWritten goes into the progress extra
         * unchanged.
         */
        @Override
        public final boolean onProgress(long bytesWritten)
        {
            if (!cancelled)
            {
                // broadcast an intent to inform others that we have downloaded additional bytes
                Intent promptIntent = new Intent();
                promptIntent.setAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.PROGRESS");
                promptIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                {
                    promptIntent.putExtras(sourceIntent.getExtras());
                }
                promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
                promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.PROGRESS_BYTES", bytesWritten);
                promptIntent.putExtra("com.galravik.unitedkingdomradio.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(promptIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total)
        {
            // Both onProgress and getBufferSize read this value.
            totalBytes = total;
        }

        // buffer size is 5% of the total size, but at least 2097152 bytes
        @Override
        public final int getBufferSize()
        {
            // For a 100000000-byte file this gives 5000000; any total under 41943040 bytes,
            // including the 0 before setTotalBytes, gets the 2097152 floor.
            return Math.max((int)((double)totalBytes * 0.05), 2097152);
        }
    }
}
