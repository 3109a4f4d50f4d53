package com.albetro.RingtoneMobileLegendManiac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTCAST server: the /7.html page on the stream's host
 * and port, whose body is
 * {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * Executed with the stream's url.
 */
public class HtmlFetchTask extends LoaderTask<String, StreamMetadata> {
    /** Error codes: a page that is not a status page, no answer, an HTTP error status. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_NO_ANSWER = -2;
    static final int ERROR_HTTP_STATUS = -3;

    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * Called on the main thread. On a failure onError comes first and then onItemResolved with
     * StreamMetadata.empty(), so a waiting dialog always gets its answer.
     */
    public interface ResultListener {
        void onItemResolved(StreamMetadata metadata);

        /** url is the stream's url the status page was fetched for, code one of the error codes. */
        default void onError(String url, int code) {
        }
    }

    private final ResultListener listener;
    private String errorUrl;
    private int errorCode;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata load(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // A SHOUTCAST server sends the stream itself to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(streamUrl, ERROR_HTTP_STATUS);
            }
            String html = readPage(connection.getInputStream());
            StreamMetadata metadata = parse(html);
            return metadata != null ? metadata : fail(streamUrl, ERROR_NOT_STATUS_PAGE);
        } catch (IOException | IllegalArgumentException e) {
            return fail(streamUrl, ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private StreamMetadata fail(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return null;
    }

    @Override
    protected void deliver(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorUrl, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onItemResolved(metadata);
    }

    /** At most MAX_PAGE_BYTES of the page, so a stream sent by mistake does not keep us reading. */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The values inside body, or null if the page does not hold them. */
    private static StreamMetadata parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title is last and may itself hold commas
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6].trim();
        return metadata;
    }
}
