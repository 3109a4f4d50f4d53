/*
 * Runs HtmlFetchTask against a local server that serves only /7.html, and records each listener
 * callback in order. One test reads a status page's comma-separated numbers and song title into
 * StreamMetadata. The other checks the error codes for an unusable page, a missing page and an
 * unreachable server. Each of those errors is followed by the shared empty result.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    private HttpServer server;
    private String page;
    private final List<String> calls = new ArrayList<>();
    private StreamMetadata result;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // With no page set, the server answers 404 with an empty body.
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // The stream URL names the server root. Only /7.html is served, so the results rely on the
        // task asking for that path on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void fetch(String url) throws InterruptedException {
        new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
            @Override
            public void onItemResolved(StreamMetadata metadata) {
                calls.add("resolved");
                result = metadata;
            }

            @Override
            public void onError(String html, int code) {
                calls.add("error " + code + " " + html);
            }
        }).execute(url);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so the task's
        // callbacks can run.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // Six numbers, then the title; the title's own comma stays part of it.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
        fetch(streamUrl());
        assertEquals("[resolved]", calls.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    /** The error names the stream's url, which a page keeps so as not to fetch it again. */
    @Test
    public void failureReportsTheErrorThenDeliversEmpty() throws Exception {
        String url = streamUrl();
        page = "<html><body>Not found</body></html>";
        fetch(url);
        // A body without the fields gives -1. The error carries the stream URL, and resolved still
        // follows with the empty metadata.
        assertEquals("[error -1 " + url + ", resolved]", calls.toString());
        assertSame(StreamMetadata.empty(), result);

        calls.clear();
        result = null;
        page = null;
        fetch(url);
        // A 404 answer gives -3.
        assertEquals("[error -3 " + url + ", resolved]", calls.toString());

        calls.clear();
        result = null;
        server.stop(0);
        fetch(url);
        // With the server stopped the connection fails, giving -2.
        assertEquals("[error -2 " + url + ", resolved]", calls.toString());
        assertSame(StreamMetadata.empty(), result);
    }
}
