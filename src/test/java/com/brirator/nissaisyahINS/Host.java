package com.brirator.nissaisyahINS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the app's services in tests: runs each service with the intent it was
 * started with, as Android would (onCreate, onStartCommand, then an IntentService's worker).
 */
final class Host {
    /**
     * Start ids rise across every delivery in the run and are never reset.
     */
    private static int startId;
    // The running instance of each service that is not an IntentService: Android hands it each
    // intent started for it (a test that ends clears this)
    static final Map<Class<?>, Service> running = new HashMap<>();

    /** Runs every service started so far, and those that they start in turn. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idles the main looper first so work already posted there gets to start its services.
        ShadowLooper.idleMainLooper();
        // Repeats until no started service is left, including services started while this loop
        // runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    /** Runs the intent's service with that intent: its running instance, else a new one. */
    static Service run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            // An IntentService gets a new instance for each intent; any other service is kept, so
            // later intents reach the same instance.
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                if (!(service instanceof IntentService)) {
                    running.put(type, service);
                }
            }
            deliver(service, intent);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands an intent to a running service and waits until its worker, if any, is idle. */
    static void deliver(Service service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            try {
                // The IntentService's worker looper sits in the private field mServiceLooper;
                // idling it runs the queued intent before this returns.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Then idles the main looper, so broadcasts sent by the worker are delivered.
        ShadowLooper.idleMainLooper();
    }
}
