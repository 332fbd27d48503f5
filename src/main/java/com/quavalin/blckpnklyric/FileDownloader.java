/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each
 * carrying the request's extras plus the source URI. onStartCommand runs on the main thread before
 * an intent is queued, so it can act on a CANCEL request at once while onHandleIntent is still
 * inside downloadFile. The two threads share the volatile currentUri, timestamp and
 * downloadCancelled fields and the current ProgressReporter. ProgressReporter supplies
 * Downloader.download with its chunk size and returns the cancelled flag from each progress
 * callback.
 */
package com.quavalin.blckpnklyric;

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
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that onStartCommand and onDestroy, on the main thread, can
     * flag the running transfer as cancelled.
     */
    ProgressReporter progressListener;
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean downloadCancelled;

    /**
     * URI of the request the worker is handling; a cancel request must name this URI to stop it,
     * and it is the URI reported in CANCELLED.
     */
    private volatile String currentUri;
    private volatile long timestamp;    // timestamp of the request being handled; cancel requests older than it are ignored

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be downloading, so both flags are set; the reporter then stops
        // sending PROGRESS and returns true from onProgress.
        downloadCancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.quavalin.blckpnklyric.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
                // A missing timestamp reads as 0, which passes the check below.
                long ts = intent.getLongExtra("com.quavalin.blckpnklyric.extra.TIMESTAMP", 0);
                // Example: the current download has timestamp 2000 and a cancel arrives with 1500,
                // so 1500 >= 2000 fails and the download continues; a cancel with 2500 passes.
                boolean validTimestamp = ts == 0 || timestamp == 0 || ts >= timestamp;  // a cancel request older than the current download must not cancel it

                // && binds tighter than ||, so a cancel without FROM_URI stops whatever runs
                // regardless of timestamp, while an empty URI never matches and a non-empty one
                // must equal currentUri and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && validTimestamp) {
                    downloadCancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    // Stopping the service also leads to onDestroy, which sets the same flags
                    // again.
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel, is still passed on to the queue, where a cancel is
        // skipped.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.quavalin.blckpnklyric.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so that a cancel arriving during it can be matched
        // against this URI and timestamp.
        currentUri = intent.getStringExtra("com.quavalin.blckpnklyric.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.quavalin.blckpnklyric.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.quavalin.blckpnklyric.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.quavalin.blckpnklyric.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.quavalin.blckpnklyric.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked first, so a cancelled run reports no DOWNLOADED even if a file came back. Its
            // CANCELLED went out when the cancel request arrived.
            if (!downloadCancelled && downloadedFile != null) {
                String absolutePath = downloadedFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                // Put after the copied extras so that these values override them; TO_PATH becomes
                // the resolved file, for example a directory plus the guessed filename.
                broadcast.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", currentUri);
                broadcast.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the downloaded file, or the existing file untouched when overwrite is false. Returns
     * null after an IOException, which has already been reported as ERROR. An
     * IllegalArgumentException from an unguessable name propagates to the caller.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri != null && toPath != null) {
            File file = new File(toPath);
            // Example: toPath "/sdcard/Music" and a URI ending in "song.mp3" give
            // "/sdcard/Music/song.mp3".
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // When the file exists and overwrite is false, nothing is downloaded or broadcast
            // here, yet onHandleIntent still sends DOWNLOADED for it.
            if (overwrite || !file.exists()) {
                // keep Wi-Fi awake while downloading
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wl != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String absolutePath = file.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcast.putExtras(intent.getExtras());
                    broadcast.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", uri);
                    broadcast.putExtra("com.quavalin.blckpnklyric.extra.TO_PATH", absolutePath);
                    broadcastManager.sendBroadcast(broadcast);

                    // Stored in the field so that a cancel can reach this download's reporter; the
                    // copied intent supplies the extras for PROGRESS.
                    progressListener = new ProgressReporter(uri, new Intent(intent));
                    Downloader.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached only when download returns without throwing.
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The message may be null; the method then falls through to return null.
                    broadcastError(uri, e.getMessage(), intent);
                } finally {
                    // Runs on every exit, including the returns above, and releases only a lock
                    // that was actually acquired.
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            } else {
                return file;
            }
        }
        return null;
    }

    /**
     * currentUri is passed in here, so when no download is running and the cancel lacked FROM_URI,
     * the broadcast carries a null URI.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", uri);
        broadcast.putExtra("com.quavalin.blckpnklyric.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * One instance per download; it carries that request's extras so receivers can tie progress to
     * the request.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Set from the main thread while the worker calls onProgress.
         */
        boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            super();
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but no less than 2 MiB
        @Override
        public final int getChunkSize() {
            // Example: 100,000,000 total bytes give a 5,000,000-byte chunk; 10,000,000 give
            // 500,000, raised to 2,097,152; an unknown total of 0 also gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Kept for the chunk size and for the TOTAL_BYTES extra.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no PROGRESS is sent, and true is returned to the downloader.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.quavalin.blckpnklyric.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    progressIntent.putExtras(requestIntent.getExtras());
                progressIntent.putExtra("com.quavalin.blckpnklyric.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.quavalin.blckpnklyric.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.quavalin.blckpnklyric.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }
}
