/*
 * Downloads one URL at a time to a file on the service's worker thread and reports each stage
 * through global broadcasts. onHandleIntent reads the request extras, and downloadFile resolves
 * the target file, holds a Wi-Fi lock, opens the connection through HttpDownloader and streams the
 * body while a DownloadProgressListener sends progress. Cancel requests are handled in
 * onStartCommand on the main thread while the worker may be busy. It sets the volatile cancelled
 * flags on the service and on the current listener, and the listener returns these flags on every
 * progress callback. Every broadcast carries EXTRA_FROM_URI so receivers can tell which download
 * it concerns.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

// Downloads a file in the background and reports its state through broadcasts
public class FileDownloader extends IntentService
{
    /**
     * Written by the worker thread and read on the main thread by onStartCommand to match cancel
     * requests, so it is volatile.
     */
    private volatile String currentUri;
    /**
     * Replaced for each download and read from the main thread by onStartCommand and onDestroy,
     * which set its flag.
     */
    DownloadProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy and never cleared in this class; it is checked
     * after the download and on each progress callback.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags lets a running download stop at its next progress callback.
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
        // super.onStartCommand queues cancel intents as well, but the cancel has already been
        // applied in onStartCommand, so here it is dropped.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        currentUri = intent.getStringExtra(EXTRA_FROM_URI);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // The default is true, so an existing file is downloaded again unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri != null && toPath != null)
        {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

            // Cancellation is checked first, so a cancelled download reports CANCELLED even if a
            // file came back. A null result without cancellation has already been reported as an
            // error by downloadFile.
            if (cancelled)
            {
                broadcastCancelled(currentUri);
            }
            else if (downloadedFile != null)
            {
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), autoplay);
            }
        }
        else
        {
            // currentUri may be null here, and the ERROR broadcast then carries a null FROM_URI.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Returns the target file after a complete download, or the existing file when overwrite is
     * false. It returns null after an error, which it has already broadcast.
     */
    private File downloadFile(String currentUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite)
    {
        if (currentUri != null && toPath != null)
        {
            File resultFile = null;

            File toFile = new File(toPath);
            if (toFile.isDirectory())
            {
                String tryName = URLUtil.guessFileName(currentUri, null, null);
                if (tryName == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, tryName);
            }

            WifiManager.WifiLock wifiLock = null;
            // Here the file is returned before any lock or broadcast, so no DOWNLOADING is sent
            // for an existing file.
            if (!overwrite && toFile.exists())
            {
                return toFile;
            }
            else
            {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            }

            try
            {
                if (wifiLock != null)
                {
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired.
                    wifiLock.setReferenceCounted(false);

                    try
                    {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex)
                    {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        ex.printStackTrace();
                    }
                }

                String toPathAbsolute = toFile.getAbsolutePath();
                // Sent before connecting, so receivers learn the absolute target path even if the
                // connection then fails.
                broadcastDownloading(currentUri, toPathAbsolute);

                // A new listener starts its byte sum at zero. It is stored in the field so a
                // cancel arriving now can flag it.
                progressListener = new DownloadProgressListener(currentUri);

                if (currentUri == null)
                {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                HttpURLConnection connection = HttpDownloader.openConnection(currentUri, acceptHeader, null, 30000, 60000);
                if (connection != null)
                {
                    try
                    {
                        // Checked before any body is read. FileNotFoundException is an
                        // IOException, so a match ends in the catch below as an ERROR with the
                        // message "Unacceptable content-type.".
                        if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes))
                        {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.download(connection, toFile, progressListener);
                        // Reached only if download returns normally, and a thrown IOException
                        // leaves the result null.
                        resultFile = toFile;
                    }
                    finally
                    {
                        // Runs for a rejected content type too, so every opened connection is
                        // disconnected.
                        connection.disconnect();
                    }
                }
                else
                {
                    // No connection was opened (not an HTTP address), so nothing was downloaded.
                    broadcastError(currentUri, getString(R.string.error_invalid_parameters));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The exception message is sent as is, and it may be null.
                broadcastError(currentUri, e.getMessage());
            }
            finally
            {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }

            return resultFile;
        }
        else
        {
            return null;
        }
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and answers each callback with
     * whether this download or the whole service has been cancelled.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback
    {
        private long bytesDone;
        volatile boolean cancelled;
        private String fromUri;

        DownloadProgressListener(String fromUri)
        {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded)
        {
            // Once either flag is set, no more PROGRESS broadcasts go out.
            if (!cancelled && !FileDownloader.this.cancelled)
            {
                broadcastProgress(fromUri, bytesDownloaded, bytesDone);
            }

            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void addBytes(long bytesCount)
        {
            // The running sum is sent as EXTRA_TOTAL_BYTES in later progress broadcasts.
            bytesDone += bytesCount;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String forUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean mine = forUri == null || (forUri.length() > 0 && forUri.equals(currentUri));
                if (mine)
                {
                    cancelled = true;

                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }

                    // onHandleIntent also sends CANCELLED when the interrupted download returns,
                    // because the flag stays set.
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }

        // Queues every intent, including cancels, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastCancelled(String fromUri)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);

        // Every broadcast here adds CATEGORY_DEFAULT and is sent with sendBroadcast to any
        // matching receiver.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(localIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(localIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        localIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(localIntent);
    }

    private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
        // This is the listener's running addBytes sum, passed unchanged.
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(localIntent);
    }

    /**
     * These keys are used both in request intents and in the broadcasts.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218649.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app218649.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app218649.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app218649.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app218649.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app218649.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app218649.extra.TOTAL_BYTES";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app218649.extra.AUTOPLAY";

    /**
     * These are the action names of the broadcasts, one for each stage.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS";
}
