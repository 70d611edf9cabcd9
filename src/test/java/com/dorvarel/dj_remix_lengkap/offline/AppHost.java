/*
 * Stands in for the device in screen tests. One AudioService is created up front and answers every
 * bind to it, and each media player gets a one-minute source and is remembered. deliver() replays
 * the start intents Robolectric recorded. Tests call deliver() after a screen action and
 * endTrack() to finish playback.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part under Robolectric: runs the services that the screens bind to and start, and
 * plays every data source as a one-minute track.
 */
final class AppHost {
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    /** The intents that deliver() ran for services other than AudioService, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * The shadow of the most recently created player; endTrack() needs one to exist, otherwise it
     * fails with a NullPointerException.
     */
    private ShadowMediaPlayer player;

    AppHost() {
        // Every data source reports TRACK_MILLIS as its duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Binds to AudioService get this live instance's binder, so the screens and the test share
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** The playing track reaches its end. */
    void endTrack() {
        player.invokeCompletionListener();
        // Idling the main looper runs whatever the completion handling posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services that were started, in order, until none is left: the playback service
     * takes its commands; any other service is created for its intent, an IntentService handling
     * it at once. Returns the last intent for another service, or null.
     */
    Intent deliver() {
        ShadowApplication shadow = shadowOf(app);
        Intent other = null;
        // Each command may start further services, and idling after it lets posted work do so;
        // polling stops only when the queue is empty.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null;) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && AudioCacheService.class.getName().equals(name)) {
                // Robolectric records AudioService's bind of the cache as a start; a bind runs no command.
                continue;
            } else if (AudioService.class.getName().equals(name)) {
                audioService.onStartCommand(intent, 0, 0);
            } else {
                other = intent;
                started.add(intent);
                try {
                    // A fresh instance is built for every intent, so services other than
                    // AudioService keep no state between deliveries.
                    Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    if (service instanceof IntentService) {
                        // onHandleIntent is protected, hence the reflection; calling it directly
                        // skips IntentService's worker thread.
                        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        service.onStartCommand(intent, 0, 0);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return other;
    }
}
