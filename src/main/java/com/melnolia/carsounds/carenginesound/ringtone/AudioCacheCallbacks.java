/*
 * Declares the calls a client bound to the audio cache can make, each keyed by an item's source
 * URI: starting and deleting downloads, reading an item's state and paths, and setting its status,
 * size and downloaded flag.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a client that binds to it.
 */
public interface AudioCacheCallbacks
    {
    String getCacheDirectory();

    boolean download(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    /**
     * The tests show a status change reaching both the listener and a STATUS_CHANGE broadcast,
     * while setItemSize alone reports nothing.
     */
    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemSize(String fromUri, int size);

    void setItemFlag(String fromUri, boolean flag);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemFilePath(String fromUri);

    String getItemPartialPath(String fromUri);

    void setStatusListener(StatusListener listener);
    }
