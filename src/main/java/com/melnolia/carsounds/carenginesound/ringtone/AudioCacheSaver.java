/*
 * Runs as a foreground IntentService. onCreate posts a notification on the audio_cache channel.
 * Each request then writes the map registered under its file name, and the reply starts as ERROR,
 * so only a finished write turns it into SAVED.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
    {
    public AudioCacheSaver()
        {
        super("AudioCacheSaver");
        }

    @Override
    public void onCreate()
        {
        super.onCreate();

        // Started by startForegroundService, which wants startForeground at once
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");
        // getCacheMap gives null when no map is registered under the name, and then nothing is
        // written and the reply stays ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        Intent replyIntent = new Intent("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.ERROR");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);

        if (cacheMap != null)
            {
            try
                {
                // writeTo holds the map's lock for the whole write, so setters on other threads
                // wait until it ends.
                cacheMap.writeTo(getFileStreamPath(fileName));
                replyIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.SAVED");
                }
            catch (IOException | IllegalArgumentException e)
                {
                }
            }

        // The reply goes out whatever happened, carrying FILENAME so the receiver can tell which
        // save it answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
        }
    }
