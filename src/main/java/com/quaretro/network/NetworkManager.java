/*
 * Broadcast receiver that watches connectivity changes for one activity. It shows an indefinite
 * offline snackbar in the activity's content view while neither Wi-Fi nor mobile data is connected
 * or connecting. attach registers it and detach unregisters it, so detach must follow a matching
 * attach on the same activity, because unregistering a receiver that is not registered throws.
 */
package com.quaretro.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.material.snackbar.Snackbar;

public class NetworkManager extends BroadcastReceiver {

    private Activity mActivity;
    private final IntentFilter filter;
    private Context mContext;
    private boolean isConnected = true;
    private Snackbar mSnackBar;

    public NetworkManager(Activity activity) {
        mActivity = activity;
        filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mContext = activity.getApplicationContext();
    }

    public void attach(Activity activity) {
        activity.registerReceiver(this, filter);
    }

    public void detach(Activity activity) {
        if (activity != null) {
            if (mSnackBar != null)
                mSnackBar.dismiss();
            mSnackBar = null;
            activity.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkConnection(context);
    }

    private void checkConnection(Context context) {
        // The system service is looked up through the application context, while the snackbar uses
        // the activity passed to the constructor; the context given to onReceive is not used.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifi = false;
        boolean isMobile = false;
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when the device has no network of that type, which leaves
        // the flag false.
        if (wifiInfo != null)
            isWifi = wifiInfo.isConnectedOrConnecting();
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null)
            isMobile = mobileInfo.isConnectedOrConnecting();
        isConnected = (isMobile || isWifi);
        // When neither network is up, an offline notice replaces any visible snackbar and stays
        // until a network is back.
        if (!isConnected) {
            if (mSnackBar != null)
                mSnackBar.dismiss();
            mSnackBar = Snackbar.make(mActivity.findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_INDEFINITE);
            mSnackBar.show();
        } else if (mSnackBar != null)
            mSnackBar.dismiss();
    }
}
