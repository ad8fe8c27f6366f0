package com.quaretro.util;

/**
 * Implementations get only availability as a boolean, not the network type.
 */
public interface NetworkChangeListener {

    //this method will be invoked and called whenever the network status changes.
    public void onNetworkChanged(boolean isNetworkAvailable);
}
