/*
 * Runs download requests one after another on the IntentService worker thread, while CANCEL
 * intents are read as they arrive and leave a time in cancelTimes that the worker checks before
 * starting and before writing each chunk. A request broadcasts DOWNLOADING, PROGRESS at most every
 * 500 ms, then one of DOWNLOADED, CANCELLED or ERROR; a target that already exists without
 * OVERWRITE goes straight to DOWNLOADED. Once a connection is tried, every outcome but success
 * deletes the target file.
 */
package com.dramelix.rebotaremix;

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
 * Downloads one uri per request into exactly its TO_PATH, one request at a time, and tells each
 * step through local broadcasts that carry FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * The newest CANCEL time by uri. Requests for the uri made at or before it are stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, so it reaches a download already running. The
     * intent is still queued; onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && "com.dramelix.rebotaremix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");

            if(fromUri!=null) {
                // A CANCEL without TIMESTAMP uses now; the value from the last CANCEL received
                // replaces any earlier one.
                cancelTimes.put(fromUri, intent.getLongExtra("com.dramelix.rebotaremix.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // CANCEL is still passed on and queued, so the worker later receives it and drops it as an
        // intent with an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if(request==null || request.getAction()!=null) {
            return;
        }

        String fromUri = request.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI");
        String toPath = request.getStringExtra("com.dramelix.rebotaremix.extra.TO_PATH");
        File toFile = new File(toPath);

        // Checked before any write, so a cancelled request leaves an existing file in place.
        if(isCancelled(request)) {
            send(newBroadcast("CANCELLED", request));
            return;
        }

        if(!request.getBooleanExtra("com.dramelix.rebotaremix.extra.OVERWRITE", false) && toFile.exists()) {
            sendDownloaded(request);
            return;
        }

        Intent downloading = newBroadcast("DOWNLOADING", request);
        downloading.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", toPath);
        send(downloading);

        HttpURLConnection connection = null;
        // Set only just before DOWNLOADED, so the finally block deletes the target on every other
        // exit from the try, including the HTTP and MIME returns below.
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.dramelix.rebotaremix.extra.ACCEPT_HEADER");
            if(accept!=null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any 2xx passes; e.g. 404 sends ERROR "404 Not Found".
            if(code/100!=2) {
                sendError(request, code + " " + connection.getResponseMessage());
                return;
            }

            // Parameters such as "; charset=UTF-8" are not part of the type.
            String contentType = connection.getContentType();
            if(contentType!=null) {
                // Lower-cased, so e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg" and
                // UNACCEPTABLE_MIME_TYPES entries only match when written in lower case.
                contentType = contentType.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dramelix.rebotaremix.extra.UNACCEPTABLE_MIME_TYPES");
                if(unacceptable!=null && unacceptable.contains(contentType)) {
                    sendError(request, "Unacceptable MIME type " + contentType);
                    return;
                }
            }

            // getContentLength gives -1 when the length is unknown, and PROGRESS then carries a
            // TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long transferredBytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int count;

                while((count = in.read(buffer))>0) {
                    // Tested before writing each chunk of up to 8192 bytes, so a CANCEL sent
                    // mid-download stops it at the next read.
                    if(isCancelled(request)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    transferredBytes += count;

                    // At most two progress broadcasts a second.
                    if(System.currentTimeMillis()-lastProgressTime>=500) {
                        lastProgressTime = System.currentTimeMillis();

                        Intent progress = newBroadcast("PROGRESS", request);
                        progress.putExtra("com.dramelix.rebotaremix.extra.TO_PATH", toPath);
                        progress.putExtra("com.dramelix.rebotaremix.extra.PROGRESS_BYTES", transferredBytes);
                        progress.putExtra("com.dramelix.rebotaremix.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            }

            // The streams are closed by now, so DOWNLOADED follows the last write to the file.
            if(cancelled) {
                send(newBroadcast("CANCELLED", request));
            } else {
                complete = true;
                sendDownloaded(request);
            }
        } catch (IOException e) {
            // Covers bad urls, failed connections and read or write errors; the message is the
            // exception's class name and text.
            sendError(request, e.toString());
        } finally {
            if(connection!=null) {
                connection.disconnect();
            }

            // A partial file would later pass for a finished download.
            if(!complete) {
                toFile.delete();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI"));

        // E.g. a request stamped 1000 is stopped by a CANCEL at 1500 but not by one at 900; a
        // request without TIMESTAMP counts as 0 and is stopped by any CANCEL of its uri.
        return cancelTime!=null && request.getLongExtra("com.dramelix.rebotaremix.extra.TIMESTAMP", 0)<=cancelTime;
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent("com.dramelix.rebotaremix.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dramelix.rebotaremix.extra.FROM_URI", request.getStringExtra("com.dramelix.rebotaremix.extra.FROM_URI"));
        // Every broadcast carries these two extras so listeners can tell which download and which
        // cache file it is about.
        intent.putExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.dramelix.rebotaremix.extra.AUDIO_CACHE_FILENAME"));

        return intent;
    }

    /**
     * DOWNLOADED echoes every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void sendDownloaded(Intent request) {
        Intent intent = newBroadcast("DOWNLOADED", request);
        // Also copies TO_PATH and the other request extras onto the broadcast.
        intent.putExtras(request);

        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra("com.dramelix.rebotaremix.extra.ERROR_MESSAGE", message);

        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
