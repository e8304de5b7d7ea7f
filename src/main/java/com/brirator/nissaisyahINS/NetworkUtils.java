package com.brirator.nissaisyahINS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether the device has a data connection.
 */
final class NetworkUtils {
    // The application context, set when the audio cache service is created
    static Context context;

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        // context must be set before the first call, since it is used unchecked.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
