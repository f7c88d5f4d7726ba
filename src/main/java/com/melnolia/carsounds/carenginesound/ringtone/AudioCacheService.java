/*
 * Runs an Android service that keeps a map of cached audio files keyed by source URI. It starts
 * downloads and deletions, loads and saves that map as named cache files, and reports results as
 * local broadcasts. Requests arrive as start commands or as calls through the binder from onBind.
 * Work goes to separate downloader, loader, saver and updater services, whose replies return to
 * four inner receivers. Those receivers and the request methods share the current map and its
 * name, the names being loaded and saved, a queued name, and the pending download keys with a
 * counter that keeps the service in the foreground. A load asked for during a save waits until the
 * saver replies, and the cache is saved once the last active download ends if statuses changed
 * since the last save began.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An instance holds the map in use in cacheMap and the name it belongs to in currentFileName. The
 * static cacheMaps registry keeps maps by name, so a map stays reachable after the instance that
 * made it is gone.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks
    {
    /**
     * Handles the loader's replies for one cache name. A plain LOADED reply is acted on only for
     * the current name. A LOADED reply flagged MERGE_AND_DELETE combines another name's map with
     * the one in use and removes that other file. CANCELLED, FILE_NOT_FOUND and ERROR replies
     * matter only while their name is the one being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.LOADED".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                // A reply without a name is dropped.
                if (fileName != null && fileName.length() > 0)
                    {
                    boolean handled = false;

                    // MERGE_AND_DELETE means the loaded name is a separate file whose entries are
                    // combined into the current cache, after which that file is deleted and
                    // forgotten.
                    if (intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.MERGE_AND_DELETE", false))
                        {
                        // Merging the current name into itself is skipped, so handled stays false
                        // and no LOADED broadcast is sent.
                        if (!fileName.equals(currentFileName))
                            {
                            // The map registered under the loaded name. When none is registered,
                            // nothing is merged and no broadcast follows.
                            AudioCacheMap map = getCacheMap(fileName);

                            if (map != null)
                                {
                                // The loaded map takes over both listeners, so its deletions and
                                // status changes report through this service from now on.
                                map.deleteListener = deleteListener;
                                map.statusListener = internalListener;

                                // Entries of the map in use are merged into the loaded map, which
                                // then replaces it. The identity check keeps a map from being
                                // merged into itself.
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);

                                cacheMap = map;
                                // Registered under the current name, not the loaded one, so later
                                // lookups and saves of the current name find the combined map.
                                AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();

                                // The delete runs on a background task and its result is not acted
                                // on. A file that is already gone is simply skipped.
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                        {
                                        @Override
                                        public void onResult(boolean success)
                                            {
                                            // The result of deleting the merged file is ignored
                                            }
                                        }).execute(filePath);

                                // The merged name is recorded as not found and dropped from the
                                // registry, so getCacheMap no longer returns a map for it.
                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                handled = true;
                                }
                            }

                        if (handled)
                            {
                            // Stamping the time makes hasUnsavedChanges true, so the combined map
                            // is written the next time saveCurrentCache runs.
                            lastStatusChange = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            }
                        }
                    else if (fileName.equals(currentFileName))
                        {
                        // With mergeCurrent true, entries of the map in use are merged into the
                        // map registered for this name before it becomes current. If no map is
                        // registered, switchCacheFile makes an empty one and calls loadFile. That
                        // call is skipped while this name is still in loadingFileName.
                        switchCacheFile(fileName, true);

                        // A load that was queued behind a save for this same name is no longer
                        // needed.
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastStatusChange = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared only after switchCacheFile, so a loadFile call made during the
                        // switch still sees this name as loading and does not start it again.
                        loadingFileName = "";
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                    {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                // A missing merge source is only recorded as not found. No error is broadcast and
                // loadingFileName is left as it is.
                if (intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.MERGE_AND_DELETE", false))
                    {
                    markNotFound(AudioCacheService.this, fileName);
                    }
                else
                    {
                    // A missing file for the name being loaded ends that load with the generic
                    // error, which has an empty FILE extra.
                    if (fileName != null && fileName.equals(loadingFileName))
                        {
                        broadcastError();
                        loadingFileName = "";
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                // A failed merge load sends no broadcast and changes no state.
                if (intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.MERGE_AND_DELETE", false))
                    {
                    }
                else
                    {
                    if (fileName != null && fileName.equals(loadingFileName))
                        {
                        broadcastError();
                        loadingFileName = "";
                        }
                    }
                }
            }
        }

    /**
     * Handles the saver's replies. Each outcome counts only for the name in savingFileName. It
     * clears that name, then starts any load that onStartCommand queued while the save ran, so a
     * file is not read while it is being written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.SAVED".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                // A reply for a name other than the one being saved is ignored, so it cannot end
                // the running save.
                if (fileName != null && fileName.equals(savingFileName))
                    {
                    // The time the save started, before the saver read the map. hasUnsavedChanges
                    // compares against this, so a status change stamped later stays unsaved.
                    lastSaved = saveStarted;

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(statusIntent);

                    // The save is over, so a later LOAD_CACHE loads directly instead of queuing.
                    savingFileName = "";

                    // loadFile clears queuedFileName when it starts a load. It is cleared here as
                    // well, for the case where loadFile skips a name that is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                        {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                    {
                    // A cancelled save leaves lastSaved unchanged, so the same changes still count
                    // as unsaved and the next saveCurrentCache tries again.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                        {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                    {
                    // A failed save also leaves lastSaved unchanged. The generic error carries an
                    // empty FILE extra, not the name.
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                        {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                        }
                    }
                }
            }
        }

    /**
     * Handles the updater's replies. The updater receives downloads that FileDownloaderReceiver
     * forwards for cache names other than the current one. Keys are source URIs. A reply whose key
     * is still pending releases one count from activeDownloads. At zero, the cache is saved if it
     * changed and the foreground notification is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context,Intent intent)
            {
            String action = intent.getAction();

            if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.SAVED".equals(action))
                {
                String key = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.KEY");

                // A reply without a key is dropped, along with its autoplay request.
                if (key != null && key.length() > 0)
                    {
                    String filePath = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.PATH");

                    // The autoplay PendingIntent is fired if present. A CanceledException means
                    // its target is gone, and it is ignored.
                    if (intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", false))
                        {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                            {
                            try
                                {
                                autoplayIntent.send();
                                }
                            catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                    // Only a key still in pendingDownloads counts against activeDownloads, so a
                    // second reply for a key already released cannot lower the count again.
                    if (isPendingDownload(key))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(key);

                            // An emptied set is dropped to null. trackPendingDownload recreates
                            // it, and isPendingDownload treats null as empty.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }

                        broadcastDownloaded(key, filePath);

                        // Example: two started downloads raise activeDownloads to 2. The first end
                        // lowers it to 1 and the service stays in the foreground. The second
                        // lowers it to 0, which saves the cache if changed and removes the
                        // notification.
                        --activeDownloads;

                        // Clamped at zero, so the next started download counts from one.
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;

                            saveCurrentCache();

                            // Passing true also removes the notification that
                            // showForegroundNotification posted.
                            stopForeground(true);
                            }
                        }
                    else
                        {
                        // A key that was not pending still gets a DOWNLOADED broadcast but leaves
                        // the counter alone.
                        broadcastDownloaded(key, filePath);
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                String key = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.KEY");

                // Cancelled and failed updates only release their pending key and count. No
                // broadcast is sent for them here.
                if (key != null && key.length() > 0 && isPendingDownload(key))
                    {
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        }

                    --activeDownloads;

                    if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;

                        saveCurrentCache();

                        stopForeground(true);
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                String key = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key))
                    {
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        }

                    --activeDownloads;

                    if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;

                        saveCurrentCache();

                        stopForeground(true);
                        }
                    }
                }
            }
        }

    /**
     * Handles the downloader's progress and outcome replies. A reply is applied to the current map
     * when its cache name equals currentFileName or when the map already holds its URI. A
     * DOWNLOADED reply for another cache name is also forwarded to the updater service, which
     * records it for that name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // The cache name sent with the download. downloadFile fills it from currentFileName
            // when the download starts, so by the time the reply comes it can differ from the
            // current name.
            String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;

            if (fileName != null && fileName.equals(currentFileName))
                isCurrent = true;

            if ("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                    {
                    // isCurrent short-circuits the contains check. When the name is current, the
                    // URI is applied even if the map had no entry for it.
                    if (isCurrent || cacheMap.contains(fromUri))
                        {
                        String toPath = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Adding a key already tracked by downloadFile changes nothing, because
                        // the set holds each key once. activeDownloads is not raised here.
                        trackPendingDownload(fromUri);

                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }

            if ("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (isCurrent || cacheMap.contains(fromUri))
                        {
                        String toPath = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH");

                        // The flag is set true along with DOWNLOADED. deleteCachedFile sets it
                        // false again when the file is removed.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", false))
                            {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                                {
                                try
                                    {
                                    autoplayIntent.send();
                                    }
                                catch (PendingIntent.CanceledException e)
                                    {
                                    }
                                }
                            }

                        // Decided before the key is removed below, because removal makes
                        // isPendingDownload false. A reply for the current name counts as pending
                        // even when its key is not in the set.
                        boolean wasPending = (isCurrent || isPendingDownload(fromUri));

                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }

                        // Broadcast with the downloader's target path, for both a current-name
                        // reply and one whose URI the map already held.
                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending)
                            {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                                {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                                }
                            }
                        }

                    //
                    // Downloads that belong to another cache file are handed to the cache updater
                    //

                    if (!isCurrent)
                        {
                        // A reply for another cache name goes to the updater, even when its URI
                        // was also found in the current map. It carries the reply's own extras
                        // plus the name, key and path under the keys the updater reads.
                        String filePath = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH");

                        // All three values must be non-empty. Otherwise the download is recorded
                        // only in the current map, if it was applied there.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && filePath != null && filePath.length() > 0)
                            {
                            Intent updaterIntent = new Intent("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.PATH", filePath);

                            // Started as a foreground service. On Android 8 and later, that
                            // requires the updater to call startForeground shortly after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (isCurrent || cacheMap.contains(fromUri))
                        {
                        long progressBytes = intent.getLongExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TOTAL_BYTES", 0L);

                        String filePath = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH");
                        // Only the last path segment is shown, with '/' tried before '\'. Example:
                        // "/files/audio/horn.mp3" shows "horn.mp3", and a path with no separator
                        // is shown whole.
                        String displayName = "";

                        if (filePath != null)
                            {
                            int sep = filePath.lastIndexOf('/');

                            if (sep < 0)
                                sep = filePath.lastIndexOf('\\');

                            if (sep >= 0)
                                displayName = filePath.substring(sep + 1);
                            else
                                displayName = filePath;
                            }

                        // The shared builder is modified, so this text and progress stay in it for
                        // the next notification built from it. downloadFile resets the text to
                        // empty. Example: 250000 of 1000000 bytes shows a quarter-filled bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the same id that startForeground used updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (isCurrent || cacheMap.contains(fromUri))
                        {
                        // A cancelled download is marked CANCELLED. If it was pending or for the
                        // current name, its count is released. No broadcast is sent from here.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPendingDownload(fromUri))
                            {
                            if (pendingDownloads != null)
                                {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                                }

                            --activeDownloads;

                            if (activeDownloads <= 0)
                                {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                                }
                            }
                        }
                    }
                }
            else if ("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.ERROR".equals(action))
                {
                String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                    {
                    if (isCurrent || cacheMap.contains(fromUri))
                        {
                        // The downloader's message, when present, is sent in the FILE extra of an
                        // ERROR broadcast. Without one, the generic error with an empty FILE is
                        // sent.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                            {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILE", errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                            }
                        else
                            broadcastError();

                        // As with cancellation, the count is released only for the current name or
                        // a still-pending key, and the key is removed first.
                        if (isCurrent || isPendingDownload(fromUri))
                            {
                            if (pendingDownloads != null)
                                {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                                }

                            --activeDownloads;

                            if (activeDownloads <= 0)
                                {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Name of the cache file whose map is in cacheMap. It is empty until LOAD_CACHE or a LOADED
     * reply switches to a name. The loader and downloader receivers compare their replies against
     * it.
     */
    String currentFileName = "";
    /**
     * A name to load once the running save ends. Empty when nothing is waiting.
     */
    private String queuedFileName = "";
    /**
     * Name being saved, empty when idle. startSaver refuses a second save for the same name while
     * it is set.
     */
    private String savingFileName;
    /**
     * Name being loaded, empty when idle. loadFile skips a name already held here, and loader
     * replies for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Source URIs of downloads whose end has not yet been handled. Null rather than empty when
     * none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Started downloads not yet ended. The service leaves the foreground when this falls to zero.
     */
    private int activeDownloads;
    /**
     * Time of the last status change from the map or a merge. hasUnsavedChanges compares it with
     * lastSaved.
     */
    private long lastStatusChange;
    private long lastSaved;
    /**
     * Taken when a save starts, and copied into lastSaved only when that save succeeds.
     */
    private long saveStarted;
    /**
     * Built once by getNotificationBuilder and reused for the start and progress notifications of
     * every download.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Every receiver here is registered with it, and every status broadcast is sent through it, so
     * these messages stay within the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity passed to each new AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize()
        {
        return 1024;
        }

    /**
     * Maps by cache file name. The field is static, so it lives as long as the process and not
     * just one service instance. It is created as a ConcurrentHashMap on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional listener set by a bound client. internalListener calls it after sending each
     * STATUS_CHANGE broadcast.
     */
    private StatusListener externalListener;

    public void setStatusListener(StatusListener listener)
        {
        externalListener = listener;
        }

    /**
     * Returns the directory of the map in use, or an empty string after onDestroy has set cacheMap
     * to null.
     */
    public String getCacheDirectory()
        {
        if (cacheMap != null)
            {
            return cacheMap.getDirectory();
            }
        else
            {
            return "";
            }
        }

    /**
     * Built lazily on the "audio_cache" channel that onCreate creates on Android 8 and later. The
     * notification is ongoing, alerts only once, and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder()
        {
        if (notificationBuilder == null)
            {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            }

        return notificationBuilder;
        }

    /**
     * Each call raises activeDownloads by one, and each handled end lowers it. Repeated
     * startForeground calls with the same id only replace the shown notification.
     */
    private void showForegroundNotification(Notification notification)
        {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        }

    /**
     * Each bind returns a new LocalBinder holding this service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
        {
        return new LocalBinder<>(this);
        }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
        {
        return true;
        }

    /**
     * Sets up the static directory and context, the notification channel, the map and its
     * listener, then registers the four receivers. Each receiver is registered only when its field
     * is null, so it is never registered twice.
     */
    @Override
    public void onCreate()
        {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Neither has a Context of its own. Downloads go into the app's own files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
        NetworkChecker.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8. The builder's channel id "audio_cache"
        // must match the id created here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, and with no badge, light or vibration.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
            }

        // The field initializer has already made a map. A null map or the shared emptyMap is
        // replaced with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

        // Attached here because internalListener is initialised after cacheMap in declaration
        // order. From here on, status changes broadcast STATUS_CHANGE and reach externalListener.
        cacheMap.statusListener = internalListener;

        if (downloaderReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        if (saverReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);

            // Starting from an empty string keeps the equals checks against this field from ever
            // seeing null.
            savingFileName = "";
            }

        if (loaderReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);

            // Empty, not null, so loadFile's equals check and the loader replies compare against a
            // real value.
            loadingFileName = "";
            }

        if (updaterReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    /**
     * Unregisters the receivers first, so replies arriving later find no receiver. It then starts
     * a final save if anything changed, and detaches the listeners before dropping the map.
     */
    @Override
    public void onDestroy()
        {
        if (downloaderReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
            }

        if (saverReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Reset, so a save that was running is no longer tracked by this instance.
            savingFileName = "";
            }

        if (loaderReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
            }

        if (updaterReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
            }

        // Runs before cacheMap is cleared, because startSaver needs the map. startSaver also
        // registers the map by name, so it stays reachable after this instance drops its
        // reference.
        saveCurrentCache();

        if (cacheMap != null)
            {
            // Detached, so a map kept in the registry no longer calls into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            }

        cacheMap = null;

        super.onDestroy();
        }

    @Override
    public void onLowMemory()
        {
        super.onLowMemory();
        }

    @Override
    public void onTaskRemoved(Intent rootIntent)
        {
        super.onTaskRemoved(rootIntent);
        }

    /**
     * Dispatches on the action, so the intent and its action must be non-null. Unknown actions do
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        String action = intent.getAction();

        if (action.equals("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action.START"))
            {
            // Currently there's nothing to do here
            }
        else if (action.equals("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action.SAVE_CACHE"))
            {
            // An empty FILENAME falls back to the current name. When both are empty, saveCache
            // gets an empty name and startSaver does nothing.
            String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // ONLY_IF_CHANGED skips the save unless a status changed after the last completed
            // save started.
            if (!intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges())
                {
                saveCache(fileName);
                }
            }
        else if (action.equals("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action.LOAD_CACHE"))
            {
            String fileName = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME");

            // Same fallback for loads. With both empty, nothing is switched and loadFile ignores
            // the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // Another name becomes current first, so the LOADED reply lands. A name that has no
            // registered map is loaded by switchCacheFile itself.
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                switchCacheFile(fileName, false);

            // A file that is being saved is read only once the save ends.
            if (savingFileName != null && savingFileName.length() > 0)
                queuedFileName = fileName;
            else
                loadFile(fileName);
            }
        else if (action.equals("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action.SET_ITEM"))
            {
            // Nothing to do here either
            }
        else if (action.equals("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action.DOWNLOAD"))
            {
            // A DOWNLOAD request carries the same options that downloadFile takes. A missing
            // AUTOPLAY_INTENT is passed on as null.
            String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT");

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
            }
        else if (action.equals("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.action.DELETE"))
            {
            // DELETE removes the cached file for this URI through deleteCachedFile. The boolean
            // result is not reported to the sender.
            String fromUri = intent.getStringExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI");
            deleteCachedFile(fromUri);
            }

        // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
        // command arrives.
        return START_NOT_STICKY;
        }

    /**
     * Adds or replaces the map for a name, or removes the name when the map is null. A null or
     * empty name is ignored. The method is static, so it works without a service instance.
     */
    static public void registerCacheMap(String fileName, AudioCacheMap cacheMap)
        {
        if (fileName != null && fileName.length() > 0)
            {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
            }
        }

    /**
     * Returns the registered map. It returns null for an empty name, for an empty registry, or for
     * a name that is not registered.
     */
    static public AudioCacheMap getCacheMap(String fileName)
        {
        if (fileName != null && fileName.length() > 0)
            {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
            }

        return null;
        }

    /**
     * Given to each map this service creates or adopts. It turns the map's report of a deleted
     * file into a DELETED broadcast, or into an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
        {
        @Override
        public void onDeleted(String fileName, String filePath, boolean success)
            {
            if (success)
                {
                broadcastDeleted(fileName, filePath);
                }
            else
                {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };

    /**
     * deleteListener is declared earlier, so it is already set when this initializer runs.
     * statusListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Makes fileName current. With no registered map, an empty one is created, registered and
     * loaded. Otherwise the registered map is adopted with this service's listeners, and with
     * mergeCurrent the outgoing map's entries are merged into it first. currentFileName is updated
     * last, after cacheMap.
     */
    void switchCacheFile(final String fileName, boolean mergeCurrent)
        {
        AudioCacheMap newCache = getCacheMap(fileName);

        if (newCache == null)
            {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalListener;

            registerCacheMap(fileName, cacheMap);

            // loadFile does nothing when this name is already recorded as loading.
            loadFile(fileName);
            }
        else
            {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalListener;

            if (mergeCurrent)
                {
                if (cacheMap != null && newCache != cacheMap)
                    newCache.mergeFrom(cacheMap);
                }

            cacheMap = newCache;
            }

        currentFileName = fileName;
        }

    /**
     * Records the time of each change for hasUnsavedChanges, broadcasts STATUS_CHANGE with the
     * status name and the item, then calls the external listener.
     */
    private StatusListener internalListener = new StatusListener()
        {
        @Override
        public void onStatusChanged(String itemName, CacheItem.Status status)
            {
            lastStatusChange = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.STATUS", status.name());
            statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILE", itemName);

            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);

            if (externalListener != null)
                {
                externalListener.onStatusChanged(itemName, status);
                }
            }
        };

    /**
     * Downloads with no overwrite and no autoplay.
     */
    public boolean download(String fromUri)
        {
        return downloadFile(fromUri, false, false, null);
        }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false when the URI is null or empty, when there is no map, or
     * when the network is unavailable.
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
        {
        if (isPendingDownload(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
            {
            // A cache entry whose file has vanished falls through and is downloaded again.
            if (!overwrite && cacheMap.exists(fromUri))
                {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);

                if (file.exists())
                    {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                    }
                }

            // With no network, nothing is queued and the item's status is left as it was.
            if (NetworkChecker.isAvailable())
                {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory if it is missing. The result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();

                // The item's path becomes the partial path, so the next getFilePath call returns
                // it as the download target.
                String filePath = cacheMap.createPartialPath(fromUri);

                cacheMap.setFilePath(fromUri, filePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The caller's overwrite flag only decides whether the cache check above is
                // skipped. The downloader is always told false.
                downloaderIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.OVERWRITE", false);

                ArrayList<String> badMediaTypes = new ArrayList<String>();
                badMediaTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.UNACCEPTABLE_MIME_TYPES", badMediaTypes);

                // activeDownloads rises only for a download that starts, and falls when it ends.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Started with startService, while the saver and updater are started with
                // startForegroundService.
                startService(downloaderIntent);

                // Tracked after the start, so the first handled end for this URI lowers
                // activeDownloads by one.
                trackPendingDownload(fromUri);

                return true;
                }
            }

        return false;
        }

    /**
     * Returns true when the network is available and the map has an entry for the URI, whether or
     * not a file was found. Otherwise it returns false. An existing file is deleted on a
     * background task, and the outcome is broadcast. A missing file just resets the entry.
     */
    public boolean deleteCachedFile(final String fromUri)
        {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable())
            {
            if (cacheMap.exists(fromUri))
                {
                final String filePath = cacheMap.getFilePath(fromUri);

                if (filePath != null && filePath.length() > 0)
                    {
                    File file = new File(filePath);

                    if (file.exists())
                        {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                            {
                            @Override
                            public void onResult(boolean success)
                                {
                                // On success the entry is kept, but its flag is cleared and its
                                // status is set to READY.
                                if (success)
                                    {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                    broadcastDeleted(fromUri, filePath);
                                    }
                                else
                                    {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        }
                    else
                        {
                        // No file on disk: the entry is reset the same way, but nothing is
                        // broadcast.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                return true;
                }
            }

        return false;
        }

    /**
     * This and the accessors below pass straight to the current map. After onDestroy has cleared
     * cacheMap, setters do nothing and getters return an empty item, false or an empty string.
     */
    public void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status)
        {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(fromUri, size, status);
        }

    public void setItemStatus(String fromUri, CacheItem.Status status)
        {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
        }

    public void setItemSize(String fromUri, int size)
        {
        if (cacheMap != null)
            cacheMap.setSize(fromUri, size);
        }

    public void setItemFlag(String fromUri, boolean flag)
        {
        if (cacheMap != null)
            cacheMap.setFlag(fromUri, flag);
        }

    public CacheItem getCacheItem(String fromUri)
        {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
        }

    public boolean hasItem(String fromUri)
        {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        else
            return false;
        }

    public boolean isCached(String fromUri)
        {
        if (cacheMap != null)
            return cacheMap.exists(fromUri);
        else
            return false;
        }

    public String getItemFilePath(String fromUri)
        {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        else
            return "";
        }

    public String getItemPartialPath(String fromUri)
        {
        if (cacheMap != null)
            return cacheMap.getPartialPath(fromUri);
        else
            return "";
        }

    /**
     * Creates the set on first use. ArraySet keeps a single entry per key.
     */
    private void trackPendingDownload(String key)
        {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(key);
        }

    /**
     * A null set or a null key both mean not pending.
     */
    boolean isPendingDownload(String key)
        {
        return (pendingDownloads != null)
                && (key != null)
                && pendingDownloads.contains(key);
        }

    /**
     * Starts the loader for a name unless it is empty or already loading. The name is recorded
     * before the start, so replies can be matched against it.
     */
    void loadFile(String fileName)
        {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
            {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);

            loadingFileName = fileName;

            // Plain startService. The outcome is handled by AudioCacheLoaderReceiver as LOADED,
            // CANCELLED, FILE_NOT_FOUND or ERROR.
            startService(loadIntent);

            if (fileName.equals(queuedFileName))
                queuedFileName = "";
            }
        }

    /**
     * Saves the map in use under fileName, whatever name that map was loaded for, and registers it
     * under that name.
     */
    void saveCache(String fileName)
        {
        startSaver(fileName, cacheMap);
        }

    /**
     * Preferences file name and key prefix for markNotFound. Example: the cache name "cars" is
     * stored under the key "notfound_cars".
     */
    final private static String SHARED_PREFS = "AudioCacheService";
    final private static String NOTFOUND_PREF = "notfound_";

    /**
     * Stores true under the name's key. apply writes asynchronously, so the call returns before
     * the value reaches disk. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
        {
        if (filename != null && filename.length() > 0)
            {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

            if (preferences != null)
                {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                    {
                    editor.putBoolean(NOTFOUND_PREF + filename, true);
                    editor.apply();
                    }
                }
            }
        }

    /**
     * Allows one save per name at a time, so a request for a name already saving is dropped. The
     * map is registered under fileName before the saver starts. saveStarted is taken before the
     * start, so changes stamped after it count as unsaved.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
        {
        if (fileName != null && fileName.length() > 0 && cache != null)
            {
            if (!fileName.equals(savingFileName))
                {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(fileName, cache);

                saveIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);

                savingFileName = fileName;
                saveStarted = System.currentTimeMillis();

                // Foreground start, so on Android 8 and later the saver must call startForeground
                // soon after starting.
                ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }

    /**
     * This and the broadcasts below carry CATEGORY_DEFAULT, so a receiver's filter must list that
     * category to receive them.
     */
    void broadcastDownloaded(String fromUri, String toPath)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(statusIntent);
        }

    void broadcastDeleted(String fromUri, String filePath)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(statusIntent);
        }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already present and no download
     * is started.
     */
    private void broadcastAlreadyInCache(String key, String filePath)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", key);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(statusIntent);
        }

    void broadcastLoaded(String fileName)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(statusIntent);
        }

    void broadcastCancelled(String fileName)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(statusIntent);
        }

    /**
     * Uses the same ERROR action as broadcastError, with the key in FILE and the text in
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String key, String errorMessage)
        {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.ERROR_MESSAGE", errorMessage);
        statusIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILE", key);

        localBroadcastManager.sendBroadcast(statusIntent);
        }

    /**
     * Generic error with an empty FILE and no message. Used when there is no name or text to
     * report.
     */
    void broadcastError()
        {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melnolia.carsounds.carenginesound.ringtone.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FILE", "");

        localBroadcastManager.sendBroadcast(errorIntent);
        }

    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true. With an
     * empty current name, startSaver does nothing.
     */
    private void saveCurrentCache()
        {
        if (hasUnsavedChanges())
            {
            startSaver(currentFileName, cacheMap);
            }
        }

    /**
     * Example: a save starts at t=100 and succeeds, so lastSaved becomes 100. A status change
     * stamped at 120 makes this true, while one at 90 does not. Both fields start at 0, so nothing
     * counts as changed until a change is stamped.
     */
    private boolean hasUnsavedChanges()
        {
        return (lastStatusChange > lastSaved);
        }
    }
