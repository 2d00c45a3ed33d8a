/*
 * Cancel requests skip the IntentService queue: onStartCommand records each cancel time per URI on
 * the main thread. onHandleIntent handles one download at a time on the service's worker thread.
 * It checks that record before starting, after each buffer read and after the copy ends. Each
 * outcome goes out through report as a local broadcast.
 */
package com.GalleRo.KillshotEminemSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, asking with ACCEPT_HEADER and refusing a
 * response of one of the UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS (PROGRESS_BYTES
 * of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every report carries
 * the request's own extras. A file that fails or is cancelled is not kept. The CANCEL action stops
 * the downloads of its FROM_URI requested before its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.SampleDev.KillshotEminemSong.";
    /**
     * Holds the latest cancel time per URI. The main thread writes it and the worker thread reads
     * it, hence the concurrent map. Entries are only ever put, so any later request of that URI
     * stamped at or before the cancel time is also treated as cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, since a queued cancel would only be seen after the download it stops.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                // A cancel sent without TIMESTAMP is stamped now, so it stops every request of
                // that URI stamped up to this moment.
                cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes into the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request stamped 1000 is stopped by a cancel stamped 1000 or 1500, but not by one
        // stamped 900.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void report(Intent request, String what, String errorMessage) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which FROM_URI and TO_PATH a broadcast
        // is about.
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request without TIMESTAMP is stamped when it is handled, so only a cancel sent after
        // that moment stops it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        if (uri == null || toPath == null) {
            // The request cannot be run without a source and a target, so it is reported as ERROR
            // without a message.
            report(intent, "ERROR", null);
            return;
        }
        File file = new File(toPath);
        if (isCancelled(uri, timestamp)) {
            report(intent, "CANCELLED", null);
            return;
        }
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            // Only whole downloads are kept, so a file already there is the finished download.
            report(intent, "DOWNLOADED", null);
            return;
        }
        report(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        String error = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Parameters are dropped: "text/html; charset=UTF-8" becomes "text/html". A missing
            // type becomes "", so the refusal check always gets a string. Since the type is
            // lower-cased before the lookup, only lower-case entries in the refused list can
            // match.
            String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_failed_status, code, connection.getResponseMessage());
            } else if (refused != null && refused.contains(mimeType.toLowerCase())) {
                error = getString(R.string.download_refused_type, mimeType);
            } else {
                // An unknown length (-1) is reported as a total of 0.
                long total = Math.max(connection.getContentLengthLong(), 0);
                long received = 0;
                long lastReport = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // The cancel check runs after every read, so a cancel stops the copy at the
                    // next buffer of up to 8192 bytes.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(uri, timestamp); ) {
                        out.write(buffer, 0, n);
                        received += n;
                        long now = System.currentTimeMillis();
                        // Progress broadcasts are limited to one per 250 ms. Because lastReport
                        // starts at 0, the first chunk always reports.
                        if (now - lastReport >= 250) {
                            lastReport = now;
                            // A copy of the request, so the progress extras do not leak into the
                            // final report built from the request.
                            Intent progress = new Intent(intent);
                            progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", received);
                            progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                            report(progress, "PROGRESS", null);
                        }
                    }
                }
                // A cancel that arrives after the last read still counts, and the file is then
                // deleted below.
                done = !isCancelled(uri, timestamp);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (done) {
            report(intent, "DOWNLOADED", null);
        } else {
            // This branch is reached on a cancel, a non-200 status, a refused type or an
            // IOException. It removes whatever is at TO_PATH, including a partial file.
            file.delete();
            // No error text means the copy ended because of a cancel.
            report(intent, error == null ? "CANCELLED" : "ERROR", error);
        }
    }
}
