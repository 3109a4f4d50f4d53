/*
 * Stands in for Android's service manager and media decoders in tests. It keeps one instance per
 * service class and drops them all when Robolectric hands out a different Application. service
 * creates instances lazily and publishes AudioService's binder. deliver drains the started-service
 * queue, sending IntentServices to onHandleIntent and other services to onStartCommand.
 * registerTracks gives bundled assets a duration and tags. openPage runs these steps in the order
 * a page needs.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test host: plays the part of Android's service manager and media decoders under Robolectric,
 * which neither starts services nor plays or reads media by itself.
 */
final class ServiceHost {
    /** Length that every bundled track is given, in ms. */
    static final int TRACK_MS = 4000;

    /**
     * The Application the cached services were created with.
     */
    private static Application owner;
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private ServiceHost() {
    }

    /**
     * Robolectric gives each test its own Application. Comparing identity clears the cache, so a
     * test never reuses a service built on an earlier one.
     */
    private static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            services.clear();
        }
        return app;
    }

    /** The one running instance of a service; AudioService's binder answers bindService. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> type) {
        Application app = app();
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate only; starting and binding are left to the callers.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // Only AudioService is answered for bindService; binding to any other service gets
            // nothing from here.
            if (type == AudioService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, type), service.onBind(new Intent(app, type)));
            }
        }
        return (S) service;
    }

    /** Runs every intent passed to startService through its service, until none is pending. */
    static void deliver() {
        Application app = app();
        // Idling the main looper first lets already-posted work call startService before the queue
        // is read.
        idle();
        Intent intent;
        // Each call removes one intent. Services started while an intent is handled join the queue
        // and are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Intents with no component are taken off the queue and dropped.
            if (component != null) {
                try {
                    Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
                    if (service instanceof IntentService) {
                        // onHandleIntent is protected on IntentService, so it is looked up there
                        // and made accessible. Calling it runs the intent on this thread instead
                        // of the service's worker.
                        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        service.onStartCommand(intent, 0, 1);
                    }
                } catch (ReflectiveOperationException e) {
                    // A reflective failure becomes AssertionError, which fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent runs main-thread work the handler posted, such as broadcast
            // delivery, before the next intent.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives every bundled track under the assets a length, and the tags given here (title,
     * artist, album, year) to the metadata reader.
     */
    static void registerTracks(String... tags) throws IOException {
        // The key ignores the descriptor and uses only the start offset. A descriptor the app
        // opens later for the same asset then resolves to the DataSource registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = app().getAssets();
        List<String> paths = new ArrayList<>();
        // Only top-level asset entries starting with "Audio" are used. An entry with no children
        // is taken as a file itself; otherwise its files one level down are added.
        for (String entry : assets.list("")) {
            if (!entry.startsWith("Audio")) continue;
            String[] files = assets.list(entry);
            if (files.length == 0) paths.add(entry);
            for (String file : files) paths.add(entry + "/" + file);
        }
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (String path : paths) {
            AssetFileDescriptor afd = assets.openFd(path);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Duration TRACK_MS (4000 ms) with zero preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            // Tags pair with keys by position. For example, registerTracks() with no tags sets
            // durations only, and any tag past the fourth is ignored.
            for (int i = 0; i < tags.length && i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
            }
            afd.close();
        }
    }

    /** Opens a page as the launcher would, with its tracks playable and its services running. */
    static <A extends Activity> ActivityController<A> openPage(Class<A> page) throws IOException {
        // Tracks are registered and AudioService is bound before setup, so the page finds both.
        // deliver afterwards runs the services the page started.
        registerTracks("Tag Title", "Tag Artist", "Tag Album", "2018");
        service(AudioService.class);
        ActivityController<A> controller = Robolectric.buildActivity(page).setup();
        deliver();
        return controller;
    }
}
