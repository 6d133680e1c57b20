/*
 * Declares a callback that reports whether network connectivity is available.
 */
package com.app.utility;

public interface MyNetworkChangeListner {
    void onNetworkStateChanges(boolean isConnected);
}
