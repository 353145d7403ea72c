// Small working replacement for Tovuti (com.androidstudy.networkmanager): reports the device's
// connectivity from ConnectivityManager to each monitoring listener, once at once and then on
// every change (CONNECTIVITY_ACTION broadcasts), until stop().
package com.androidstudy.networkmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class Tovuti {

    private static Tovuti instance;

    private final Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    private Tovuti(Context context) {
        this.context = context;
    }

    /**
     * Returns the one Tovuti of the context's application, so a later from(...).stop() ends what
     * an earlier from(...).monitor(...) started.
     */
    public static Tovuti from(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new Tovuti(application);
        }
        return instance;
    }

    public Tovuti monitor(final Monitor.ConnectivityListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private int lastType;
            private boolean lastConnected;
            private boolean reported;

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                ConnectivityManager manager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                int type = info == null ? -1 : info.getType();
                boolean connected = info != null && info.isConnected();
                // Only changes are reported after the first report.
                if (reported && type == lastType && connected == lastConnected) {
                    return;
                }
                reported = true;
                lastType = type;
                lastConnected = connected;
                listener.onConnectivityChanged(type, connected, connected);
            }
        };
        receivers.add(receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first report comes at once.
        receiver.onReceive(context, null);
        return this;
    }

    /** Stops every monitoring listener. */
    public void stop() {
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        receivers.clear();
    }
}
