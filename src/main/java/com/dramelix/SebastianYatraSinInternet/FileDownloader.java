/*
 * Downloads one URL at a time to a local file on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, downloadFile works out the
 * target file, holds a WiFi lock and passes the transfer to DownloadHelper with a ProgressListener
 * that broadcasts progress. Cancel intents are checked in onStartCommand on the main thread
 * against the URI and timestamp of the current request, which is why those fields and the
 * cancelled flags are volatile. Each broadcast copies the extras of the request it answers, then
 * sets its own.
 */
package com.dramelix.SebastianYatraSinInternet;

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
     * A cancel request carries EXTRA_FROM_URI and optionally EXTRA_TIMESTAMP; a cancel with no URI
     * cancels whatever is running.
     */
    public static final String ACTION_CANCEL = "com.dramelix.SebastianYatraSinInternet.FileDownloader.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app see them.
     */
    public static final String BROADCAST_DOWNLOADED = "com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dramelix.SebastianYatraSinInternet.FileDownloader.broadcast.PROGRESS";

    private static final String EXTRA_FROM_URI = "com.dramelix.SebastianYatraSinInternet.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "com.dramelix.SebastianYatraSinInternet.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dramelix.SebastianYatraSinInternet.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TO_PATH = "com.dramelix.SebastianYatraSinInternet.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.dramelix.SebastianYatraSinInternet.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.dramelix.SebastianYatraSinInternet.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.dramelix.SebastianYatraSinInternet.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dramelix.SebastianYatraSinInternet.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dramelix.SebastianYatraSinInternet.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand, hence volatile.
     */
    volatile ProgressListener progressListener;

    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Stale cancels are ignored: with a current timestamp of 1000, a cancel stamped
                // 900 is not valid, while 1000, 1200 or 0 are; a current timestamp of 0 accepts
                // any cancel.
                boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI always matches, but an empty string never does, so an empty URI
                // cancels nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the running download's URI, not the URI from the cancel
                    // intent, which may be null.
                    sendCancelledBroadcast(this.fromUri, intent);
                    // onDestroy runs after this and sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents also fall through to the queue, where onHandleIntent passes over them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker thread see the cancel through the listener's
        // return value.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand and must not be read as download
        // requests.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing source or target ends the request with an error broadcast and no download.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);

        // Checked after the download returns; a cancelled download was reported when the cancel
        // arrived, and gets no downloaded broadcast even if a file was written.
        if (!cancelled && file != null) {
            sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // For a directory target, the file name is guessed from the URL and the file is placed
        // inside that directory.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This exception is not caught in this class, so no error broadcast is sent for
                // it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // An existing file is returned without downloading, so onHandleIntent still reports it as
        // downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }

        //Lock WiFi while downloading
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloadingBroadcast(fromUri, file.getAbsolutePath(), originalIntent);

            // Built before the transfer and stored in the field so that a cancel arriving
            // meanwhile can flag it; the request intent is copied for the progress broadcasts.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success and on failure, so the lock is never kept after this method returns.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Reports the final absolute path, which differs from the requested path when the target was a
     * directory.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // A request without extras, such as a cancel of all, has none to copy.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // A request without extras has none to copy.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both byte counts are longs, so files over 2 GB are reported without truncation.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback for DownloadHelper that keeps the total size and throttles progress broadcasts.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * Set from the main thread by a cancel or by onDestroy.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getProgressThreshold() {
            // One step is 5% of the total, but at least 2 MiB: 100 MB gives 5 MB steps, while 10
            // MB gives 2 MiB instead of 0.5 MB; an unknown total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // No progress broadcast is sent once cancelled, so the cancelled broadcast is not
            // followed by stray progress.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }
            // Returns the cancel flag to DownloadHelper, the only signal it gets from this class
            // that the request was cancelled.
            return cancelled;
        }
    }
}
