package com.dordarix.jefactorymp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the app under Robolectric, as Android would: it creates the services the
 * app binds and starts, hands their binders to bindService, delivers every started intent to its
 * service (an IntentService's work runs on its own worker thread), and tells the MediaPlayer and
 * metadata shadows what the device reports for the shipped tracks.
 */
final class AndroidHost {
    /** Each shipped track plays for two seconds. */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; a bind calls no onStartCommand. */
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    static final String FOLDER = "Audio485815/playlist_917393_683406_485815/";

    AndroidHost() {
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // an asset is told apart by where it starts in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String[] track : new String[][]{{"first_track.mp3", "First track"},
                {"second_track.mp3", "Second track"}, {"third_track.mp3", "Third track"}}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + track[0])) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                        fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, track[1]);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        bindable(new Intent("com.dordarix.jefactorymp3.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Lets bindService with an intent like this one reach the real service's binder. */
    private void bindable(Intent intent) {
        binds.add(intent);
        Service service = service(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) services.get(type);
    }

    private Service service(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper and every intent the app has started until nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            Service service = service(intent);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                awaitWorker((IntentService) service);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Ends every service, as Android does when the app's process goes. */
    void shutdown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Waits until the service's worker thread has handled every intent it was given. */
    private static void awaitWorker(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            new Handler((Looper) looper.get(service)).post(done::countDown);
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError(service + " does not finish its work");
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
