/*
 * Reports whether the device's active network is connected, as one of two AppConstants codes.
 */
package com.quaretro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaretro.AppConstants;

public class NetworkUtil {

    /**
     * Returns a state: AppConstants.CONNECTION_SUCCEEDED_STATE when a network is connected, else
     * NO_INTERNET_CONNECTED_STATE (0).
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as no connection.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return AppConstants.CONNECTION_SUCCEEDED_STATE;
        }
        return AppConstants.NO_INTERNET_CONNECTED_STATE;
    }
}
