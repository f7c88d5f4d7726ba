/*
 * Handles one request at a time on the IntentService worker, as a foreground service. It updates
 * one entry in either the registered map for the file or a map read from disk, then rewrites the
 * whole file. The SAVED reply carries the path and the autoplay extras back, and the ERROR reply
 * carries only the key.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after the app switched cache files: KEY is marked downloaded
 * at PATH in the cache file AUDIO_CACHE_FILENAME, which is written again. Replies SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
    {
    public AudioCacheUpdater()
        {
        super("AudioCacheUpdater");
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
        String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.KEY");
        String filePath = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.PATH");

        Intent replyIntent = new Intent("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.ERROR");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.KEY", key);

        try
            {
            File file = getFileStreamPath(fileName);
            // A registered map is changed in place, so the update also shows in memory for whoever
            // holds that map.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

            // A file that no map holds is read first, so that its other entries are kept
            if (cacheMap == null)
                {
                // The fresh map has no delete listener. When the file doesn't exist it stays
                // empty, and the write below creates the file with just this entry.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                if (file.exists())
                    cacheMap.readFrom(file);
                }

            // Path and flag are set before setStatus, so a status listener on a registered map
            // sees both already in place.
            cacheMap.setFilePath(key, filePath);
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, not just this entry; an IOException here skips the SAVED
            // action and the reply stays ERROR.
            cacheMap.writeTo(file);

            replyIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.SAVED");
            replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.PATH", filePath);
            // Autoplay extras are passed through untouched for the receiver; this service doesn't
            // play anything.
            replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", false));
            replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT"));
            }
        catch (IOException | IllegalArgumentException e)
            {
            }

        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
        }
    }
