/*
 * Queues download requests and handles each on one worker thread. onStartCommand records a CANCEL
 * before queuing it, and onHandleIntent ignores it. The volatile cancelledUri is shared between
 * them: it is cleared when each download starts and checked after every read. Every outcome goes
 * through broadcast, which echoes FROM_URI, TO_PATH and AUTOPLAY from the request.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI. An answer whose
 * content type is among UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the running
 * download of its FROM_URI; a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.albetro.RingtoneMobileLegendManiac.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI";
    private static final String TO_PATH = "com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH";
    private static final String AUTOPLAY = "com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY";

    /** The uri whose CANCEL arrived; set on the main thread, read by the download loop. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL is taken here, as it would wait behind the running download in the queue. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(FROM_URI);
        }
        // Calling super still queues the CANCEL intent, which onHandleIntent then drops.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(FROM_URI);
        final File file = new File(intent.getStringExtra(TO_PATH));
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.albetro.RingtoneMobileLegendManiac.extra.UNACCEPTABLE_MIME_TYPES");
        // Clearing here means a download is stopped only by a CANCEL that arrives while it runs.
        // An earlier CANCEL, or one for a different uri, is forgotten.
        cancelledUri = null;
        broadcast("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.DOWNLOADING", intent, null);
        // Without OVERWRITE an existing file is kept and reported as ERROR, after DOWNLOADING has
        // already been sent.
        if (!intent.getBooleanExtra("com.albetro.RingtoneMobileLegendManiac.extra.OVERWRITE", false) && file.exists()) {
            broadcast("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.ERROR", intent, "File exists: " + file);
            return;
        }
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException. For example, 404 / 100 = 4, so
            // the ERROR message is "HTTP 404" followed by the server's reason text.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased: "Text/HTML;
            // charset=utf-8" is checked as "text/html", so the list entries must be lower-case to
            // match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The check falls after a read and before its write, so the chunk read when
                    // CANCEL is seen is not written, and cancelled stays true after the break.
                    if (cancelled = from.equals(cancelledUri)) break;
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Some IOExceptions carry no message, and toString then still gives the exception's
            // class name.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (error != null) {
            // Removes any partly written file. When the failure came before the file was opened,
            // delete just returns false.
            file.delete();
            broadcast("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.ERROR", intent, error);
        } else if (cancelled) {
            file.delete();
            broadcast("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.CANCELLED", intent, null);
        } else {
            broadcast("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.DOWNLOADED", intent, null);
        }
    }

    private void broadcast(final String action, final Intent request, final String error) {
        final Intent intent = new Intent(action);
        intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        intent.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
        // AUTOPLAY defaults to false when absent and is copied back unchanged; this service never
        // acts on it.
        intent.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
        if (error != null) intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
