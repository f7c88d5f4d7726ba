/*
 * Reports whether the active network is connected. It uses a static Context, which must be set
 * before the first call.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker
    {
    /**
     * It has no Context of its own; AudioCacheService.onCreate hands it the application's.
     */
    static Context context;

    public static boolean isAvailable()
        {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network getActiveNetworkInfo gives null, which the test uses to make
        // deleteCachedFile return false.
        return (networkInfo != null && networkInfo.isConnected());
        }
    }
