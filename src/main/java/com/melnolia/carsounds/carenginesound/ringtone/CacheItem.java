/*
 * Holds the mutable state of one cache entry, starting as READY, not downloaded, size 0 and an
 * empty file path.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

/**
 * One cached audio entry, keyed in AudioCacheMap by its source URI. flag is set once the file at
 * filePath has been downloaded.
 */
public class CacheItem
    {
    public enum Status
        {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
        }

    /**
     * Status and flag are separate fields: the flag, not the status, decides whether
     * AudioCacheMap.exists counts the entry as cached.
     */
    public Status status = Status.READY;
    public boolean flag;
    public int size;
    public String filePath = "";

    /**
     * A new item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty()
        {
        return new CacheItem();
        }
    }
