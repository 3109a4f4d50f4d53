/*
 * Exercises AudioCacheService through its start intents, against a local HTTP server, recording
 * each cache broadcast's short name in order. Downloads are written to the path the service gives
 * for a URI and tracked by CacheState. A repeat download, a delete and an HTML answer each produce
 * their own broadcast. A second test saves and switches between named cache files and checks which
 * entries each file brings back. It also checks that an unreadable file leaves the map unchanged.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.albetro.RingtoneMobileLegendManiac.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action, broadcast and extra names.
     */
    private static final String P = "com.albetro.RingtoneMobileLegendManiac.";
    /**
     * Body every request gets, compared byte for byte with the downloaded file.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5, 6, 7, 8};

    private final List<String> events = new ArrayList<>();
    private Intent last;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work on the calling thread, so each download has finished before the test
        // goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and base reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are answered with an HTML content type and every other path as
            // audio/ogg. Both answers carry the same bytes.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"LOADED", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // The default category is added so that broadcasts sent with it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix plus the 21 characters of "AudioCache.broadcast.", leaving
                // names such as DOWNLOADED.
                events.add(intent.getAction().substring(P.length() + 21));
                last = intent;
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends one action with one string extra, then delivers the queued intent so its work has run
     * when this returns.
     */
    private void start(String action, String extra, String value) throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(P + "AudioCache.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class).putExtra(P + "extra." + extra, value));
        ServiceHost.deliver();
    }

    @Test
    public void downloadsServesFromCacheAndDeletes() throws Exception {
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        String uri = base + "tone.ogg";
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events);
        File file = new File(cache.getPath(uri));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));

        // A second download of a cached URI must report ALREADY_IN_CACHE instead of downloading
        // again.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals("ALREADY_IN_CACHE", events.get(2));

        start("DELETE", "FROM_URI", uri);
        assertEquals("DELETED", events.get(3));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the entry is still known but goes back to READY.
        assertEquals(CacheState.READY, cache.getStatus(uri));

        // a delete still running when the service goes away finishes without it
        start("DOWNLOAD", "FROM_URI", uri);
        // deleteItem starts a delete and reports true. Destroying the service before idling checks
        // that the delete still completes.
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        ServiceHost.idle();
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        String uri = base + "page.html";
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("DOWNLOADING", "ERROR"), events);
        // The error message names the content type exactly as the server sent it.
        assertEquals("Unacceptable content type text/html; charset=utf-8", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void switchSavesTheCurrentCacheThenLoadsTheNext() throws Exception {
        // Takes the service back through its binder's reference, so the test works on the same
        // instance the intents reach.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) ServiceHost.service(AudioCacheService.class)
                .onBind(new Intent())).serviceReference.get();
        // one.dat is saved with no entries; u2 is then added and saved into two.dat.
        start("SAVE_CACHE", "FILENAME", "one.dat");
        cache.setStatus("u2", CacheState.PAUSED);
        start("SAVE_CACHE", "FILENAME", "two.dat");
        // Switching saves the current map and loads one.dat, which does not hold u2.
        cache.switchCache("one.dat");
        ServiceHost.deliver();
        assertFalse(cache.containsItem("u2"));
        cache.setStatus("u1", CacheState.READY);
        events.clear();
        cache.switchCache("two.dat");
        ServiceHost.deliver();
        // A switch broadcasts SAVED for the outgoing file, then LOADED for the incoming one.
        assertEquals(List.of("SAVED", "LOADED"), events);
        assertTrue(cache.containsItem("u2"));
        assertFalse(cache.containsItem("u1"));
        // u1 was written to one.dat when the cache switched away from it, so loading one.dat
        // brings it back as READY.
        start("LOAD_CACHE", "FILENAME", "one.dat");
        assertEquals(CacheState.READY, cache.getStatus("u1"));

        // A file not written yet starts empty, and is written when the cache moves on.
        cache.switchCache("new.dat");
        ServiceHost.deliver();
        assertFalse(cache.containsItem("u1"));
        cache.setStatus("u3", CacheState.PAUSED);
        cache.switchCache("one.dat");
        ServiceHost.deliver();
        assertTrue(cache.containsItem("u1"));
        start("LOAD_CACHE", "FILENAME", "new.dat");
        assertTrue(cache.containsItem("u3"));

        // A file that cannot be read is an error and keeps the map.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.dat", 0)) {
            // Four bytes the loader cannot read as a saved cache.
            out.write(new byte[] {0, 0, 0, 5});
        }
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        assertEquals("ERROR", events.get(events.size() - 1));
        assertTrue(cache.containsItem("u3"));
    }
}
