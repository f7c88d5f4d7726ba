/*
 * Holds one AudioCacheService and every local broadcast it sends. Tests deliver actions by send,
 * or by calling onStartCommand and then run or runStartedServices. Those run the queued worker
 * services one at a time and poll each until it stops itself. The constructor order matters: the
 * receiver is registered before the service is created and sent START, so START's broadcasts are
 * recorded too. events and last decode this list for assertions.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part for AudioCacheService under Robolectric: it creates the service, runs each
 * service that the service starts as Android would, idles the main looper, and records the
 * AudioCache.broadcast.* events that the app receives.
 */
class ServiceHost
    {
    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;

    ServiceHost() throws Exception
        {
        // The support library keeps one LocalBroadcastManager a process, bound to the first
        // application; each Robolectric test has a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static lets the next getInstance bind to this test's application.
        instance.set(null, null);

        // FileDeleteTask's work then runs at once; its result still comes by the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // An intent matches only if each of its categories is in the filter, so intents that carry
        // CATEGORY_DEFAULT are recorded too.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS_CHANGE is recorded here; the test's events() strips it.
        for (String event : new String[] { "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE" })
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast." + event);

        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
            {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                broadcasts.add(intent);
                }
            }, filter);

        // Only created; onStartCommand is always called by hand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        send(action("START"));
        }

    static Intent action(String name)
        {
        return new Intent("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action." + name);
        }

    /**
     * Delivers an AudioCache.action.* intent, then runs all that it started.
     */
    void send(Intent intent) throws Exception
        {
        // Flags are always 0 and startId always 1.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
        }

    void runStartedServices() throws Exception
        {
        // Idling first runs main-looper posts before the queue is read; services started while one
        // runs are picked up by the loop until none are left.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;

        while ((started = shadowOf(application).getNextStartedService()) != null)
            run(started);
        }

    /**
     * Creates the started service, delivers its intent, waits until it stops itself (at most ten
     * seconds), destroys it and idles the main looper.
     */
    @SuppressWarnings("unchecked")
    void run(Intent started) throws Exception
        {
        // The class comes from the intent's component, so the intent must name one explicitly.
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        ServiceController<? extends Service> worker = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        // If the worker has not stopped itself within ten seconds, it is destroyed anyway and no
        // failure is raised here.
        long end = System.currentTimeMillis() + 10000;

        while (!shadowOf(worker.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
            Thread.sleep(5);

        worker.destroy();
        // Idling after destroy lets the service handle results the worker posted.
        shadowOf(Looper.getMainLooper()).idle();
        }

    List<String> events()
        {
        List<String> events = new ArrayList<String>();

        for (Intent broadcast : broadcasts)
            events.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));

        return events;
        }

    Intent last(String event)
        {
        Intent found = null;

        // The latest match wins; null is returned if none matches.
        for (Intent broadcast : broadcasts)
            if (broadcast.getAction().endsWith(".broadcast." + event))
                found = broadcast;

        return found;
        }

    static String extra(Intent intent, String name)
        {
        // Null if the extra is absent.
        return intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra." + name);
        }
    }
