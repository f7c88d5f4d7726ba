/*
 * Callback for a status change; itemName receives the item's source URI.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

public interface StatusListener
    {
    void onStatusChanged(String itemName, CacheItem.Status status);
    }
