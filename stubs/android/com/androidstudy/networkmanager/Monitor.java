// Small working replacement for Tovuti's Monitor (com.androidstudy.networkmanager): holds the
// listener type that Tovuti reports connectivity to.
package com.androidstudy.networkmanager;

public interface Monitor {

    interface ConnectivityListener {
        /**
         * @param connectionType the ConnectivityManager network type, or -1 without a network
         * @param isConnected    whether the active network is connected
         * @param isFast         reported as isConnected
         */
        void onConnectivityChanged(int connectionType, boolean isConnected, boolean isFast);
    }
}
