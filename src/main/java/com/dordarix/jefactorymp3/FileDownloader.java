/*
 * An IntentService that downloads one URL per queued intent into a file or directory while holding
 * a Wi-Fi lock, and reports each stage as a local broadcast carrying the request's extras.
 * onHandleIntent reads the extras on the worker thread and calls downloadFile, which hands a fresh
 * ProgressReporter to Downloader.download. Cancel requests arrive in onStartCommand on the main
 * thread and set the volatile cancelled flags on both the service and the current reporter. The
 * fromUri and timestamp of the running request are shared between the two threads so that a cancel
 * can be matched to it.
 */
package com.dordarix.jefactorymp3;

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
     * Receives callbacks from Downloader for one download, turning them into PROGRESS broadcasts
     * until it is cancelled.
     */
    private final class ProgressReporter implements Downloader.DownloadCallback {

        private long totalBytes;
        private String fromUri;
        private Intent intent;
        /**
         * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
         * in onProgress, so it is volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total with a 2 MiB floor: a 100 MiB file gives 5,242,880
            // bytes, while a 10 MiB file gives 524,288, so 2,097,152 is used; before setTotalBytes
            // runs, totalBytes is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, progress is no longer broadcast, and returning the flag lets the
            // caller see the cancellation.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    /**
     * Set by a matching cancel or by onDestroy, and checked by onHandleIntent after the download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Describes the request now being handled; onStartCommand compares incoming cancel requests
     * against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel reaches the reporter that is currently running.
     */
    volatile ProgressReporter listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, the existing file when overwrite is false, or null on null
     * arguments or an I/O error. A directory path gets a file name guessed from the url.
     */
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // Only the URL is used to guess the name; the IllegalArgumentException is not caught
            // by the IOException handler below.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode lock keeps Wi-Fi active during the transfer; because it is not reference
        // counted, one release frees it.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String targetPath = file.getAbsolutePath();

            broadcastStart(fromUri, targetPath, intent);

            // The reporter gets its own copy of the intent, so its progress broadcasts carry the
            // request's extras.
            listener = new ProgressReporter(fromUri, new Intent(intent));

            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            file = null;
        } finally {
            // The isHeld check skips the release when acquire failed, and the finally block
            // releases the lock on both success and failure.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled, so the reporter stops it when the service is
        // torn down.
        this.cancelled = true;
        if (this.listener != null)
            this.listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests have already been handled in onStartCommand, so here they are only
        // dropped from the queue.
        if ("com.dordarix.jefactorymp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the stale-cancel check in
        // onStartCommand.
        timestamp = intent.getLongExtra("com.dordarix.jefactorymp3.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dordarix.jefactorymp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dordarix.jefactorymp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dordarix.jefactorymp3.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.dordarix.jefactorymp3.extra.OVERWRITE", true);

        File result;

        // A missing URL or target path ends the request with an ERROR broadcast, without any
        // download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancellation takes precedence, so a cancelled request reports CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (result != null)
            broadcastDone(fromUri, result.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is blocked in a download, so a
        // cancel takes effect at once instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(
                    "com.dordarix.jefactorymp3.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dordarix.jefactorymp3.extra.TIMESTAMP", 0);

                // For example, a cancel stamped 100 against a running request stamped 200 is
                // stale; if either stamp is 0, the cancel counts as valid.
                boolean valid;

                // a cancel request older than the current download is ignored
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    valid = false;
                else
                    valid = true;

                // A cancel with no URL stops whatever is running; one with a URL must be
                // non-empty, equal the current URL and not be stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    // The broadcast names the current URL but carries the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued, so the service stops once its last request
        // is handled; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports bytes received so far against the total from setTotalBytes, which is 0 if that was
     * never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * TO_PATH is overwritten with the resolved absolute path, which may include a file name
     * guessed from a directory target.
     */
    private void broadcastDone(String fromUri, String toPath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastStart(String fromUri, String toPath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }
}
