/*
 * Sets up the Robolectric world the screen tests run in. It starts the local HTTP server and makes
 * every MediaPlayer data source report a 60-second track. It creates one AudioService and
 * registers its binder, so a bindService call for that component connects to that instance.
 * runUntil then hands each queued started-service intent to a per-class cached controller and
 * idles the main looper, repeating until the condition holds. Since controllers are created once
 * and kept, a service keeps its state across all the intents it is given.
 */
package com.quavalin.blckpnklyric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Plays the system's part for the screen tests: one instance per service, bound AudioService,
 * started services run with the intents the screens send, the stand-in server up.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ScreenHost() throws Exception {
        StandInServer.start();
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so playback
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Going through controller caches this service under its class name, so intents started
        // for AudioService later reach this same instance.
        audioService = (AudioService) controller(AudioService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The first lookup for a class builds the service and runs onCreate; later lookups return the
     * cached controller, so onCreate never runs twice.
     */
    private ServiceController<? extends Service> controller(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            services.put(className, controller);
        }
        return controller;
    }

    /** Runs every service intent started so far, and those they start, until the condition holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // The deadline uses wall-clock time, ten seconds from now; if the condition already holds,
        // nothing is run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // startId rises from 1 across all services, one step per delivered intent.
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            } else {
                // With nothing queued, the short sleep gives background threads, such as network
                // calls, time to post their results.
                Thread.sleep(20);
            }
            // Idling runs posted main-thread work, which may start further services; the next pass
            // picks them up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
