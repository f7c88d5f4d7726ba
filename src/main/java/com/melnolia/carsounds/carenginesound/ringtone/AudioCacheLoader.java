/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Each request
 * builds a reply set to ERROR and swaps in LOADED or FILE_NOT_FOUND only when the file is read or
 * missing. The reply is broadcast locally in every case.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map off the main thread, registers the map
 * under that name and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
    {
    public AudioCacheLoader()
        {
        super("AudioCacheLoader");
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        // The name is resolved by getFileStreamPath, so it names a file in the app's private files
        // directory, not a path.
        String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

        // The reply starts as ERROR, so a failed read that falls into the empty catch below still
        // broadcasts ERROR.
        Intent replyIntent = new Intent("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.ERROR");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back for the receiver; this service never acts on it.
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.MERGE_AND_DELETE", false));

        try
            {
            File file = getFileStreamPath(fileName);

            if (file.exists())
                {
                // With no delete listener, a file holding more entries than the default size loses
                // its eldest ones while being read, and their files are deleted without any
                // report.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cacheMap.readFrom(file);

                // Registration comes only after the whole file parsed, so a bad line leaves no map
                // registered under the name.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                replyIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.LOADED");
                }
            else
                {
                replyIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                }
            }
        catch (IOException | IllegalArgumentException e)
            {
            }

        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
        }
    }
