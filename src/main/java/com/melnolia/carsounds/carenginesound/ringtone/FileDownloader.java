/*
 * Handles one download intent at a time on the IntentService worker. It broadcasts DOWNLOADING,
 * opens the connection with the requested Accept header, and refuses a non-200 answer or a listed
 * media type. It then streams the body into TO_PATH with throttled PROGRESS broadcasts and ends
 * with DOWNLOADED, CANCELLED or ERROR. onDestroy raises the stopped flag, which the copy loop
 * reads on the worker thread. Every broadcast is built by reply, so each one can be matched to its
 * request.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time off the main thread, and reports
 * each step to AudioCacheService by a local broadcast.
 */
public class FileDownloader extends IntentService
    {
    /**
     * Set when the service is stopped, which cuts the running download short.
     */
    private volatile boolean stopped;

    public FileDownloader()
        {
        super("FileDownloader");
        }

    @Override
    public void onDestroy()
        {
        // IntentService's onDestroy quits the worker looper, but the download already running only
        // ends when the loop next reads this flag.
        stopped = true;
        super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH"));
        ArrayList<String> badMediaTypes = intent.getStringArrayListExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.UNACCEPTABLE_MIME_TYPES");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // DOWNLOADING goes out before any connection is made, so it is sent even for a request
        // that fails at once.
        localBroadcastManager.sendBroadcast(reply("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.DOWNLOADING", intent));

        try
            {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request and waits for the answer; anything other than 200,
            // including 206 or a redirect the connection didn't follow, ends as ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);

            // Parameters such as "; charset=utf-8" don't change the media type
            String mediaType = connection.getContentType();

            // "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so entries in the
            // list have to be lower case to match.
            if (mediaType != null && badMediaTypes != null && badMediaTypes.contains(mediaType.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable media type " + mediaType + ": " + fromUri);

            // getContentLength gives -1 when the length is unknown, and that becomes 0. Mid-stream
            // progressBytes is then never equal to totalBytes, so only the time check sends
            // PROGRESS.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0L;
            // Starting at 0 makes the first block always send a PROGRESS broadcast, since the
            // clock is far past 250 ms.
            long lastProgress = 0L;

            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file))
                {
                byte[] buffer = new byte[65536];
                int count;

                // read gives -1 at the end of the body, which ends the loop.
                while ((count = input.read(buffer)) > 0)
                    {
                    // The flag is checked only after a block arrives, so a stalled read delays the
                    // cancel until more data comes or the connection fails.
                    if (stopped)
                        {
                        file.delete();
                        localBroadcastManager.sendBroadcast(reply("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.CANCELLED", intent));
                        return;
                        }

                    output.write(buffer, 0, count);
                    progressBytes += count;

                    // At most four updates a second, since each one redraws the notification
                    if (System.currentTimeMillis() - lastProgress >= 250 || progressBytes == totalBytes)
                        {
                        lastProgress = System.currentTimeMillis();

                        Intent progressIntent = reply("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TOTAL_BYTES", totalBytes);

                        localBroadcastManager.sendBroadcast(progressIntent);
                        }
                    }
                }

            // Sent only after both streams are closed, so the file is complete when receivers see
            // DOWNLOADED.
            localBroadcastManager.sendBroadcast(reply("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        catch (IOException | RuntimeException e)
            {
            // A refused or broken download leaves no partial file behind
            file.delete();

            Intent errorIntent = reply("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.ERROR", intent);
            // getMessage can be null, for example for some runtime exceptions, so ERROR_MESSAGE
            // can be missing.
            errorIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.ERROR_MESSAGE", e.getMessage());

            localBroadcastManager.sendBroadcast(errorIntent);
            }
        }

    /**
     * Every reply carries back the request's URI, path, cache file name and autoplay extras.
     */
    private Intent reply(String action, Intent request)
        {
        // The request's AUDIO_CACHE_FILENAME travels with every reply, so a receiver can tell
        // which cache file the download was started for.
        Intent replyIntent = new Intent(action);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", request.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI"));
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH", request.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH"));
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUDIO_CACHE_FILENAME"));
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", request.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", false));
        replyIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT"));

        return replyIntent;
        }
    }
