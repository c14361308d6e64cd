/*
 * Registers one shared receiver for connectivity and power-connected broadcasts and turns each one
 * into an environmentChanged call on every listener added. A disconnect produces no call. A
 * connect reports the network's type name, and power reports "connected".
 */
package com.meizu.statsapp.v3.lib.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the device comes online and when power is connected.
 */
public class EnvironmentReceiver extends BroadcastReceiver {
    private static final String TAG = EnvironmentReceiver.class.getSimpleName();
    private static EnvironmentReceiver sInstance;

    /**
     * Copy-on-write, so a listener added during a notification is not seen until the next one, and
     * iteration never fails with ConcurrentModificationException. A listener added twice is called
     * twice.
     */
    private List<IEnvListener> listeners = new CopyOnWriteArrayList<IEnvListener>();

    public interface IEnvListener {
        void environmentChanged(String changeName, String changeValue);
    }

    public static synchronized EnvironmentReceiver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EnvironmentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            // Registered on the application context once, the first time any caller asks, and
            // never unregistered here.
            context.getApplicationContext().registerReceiver(sInstance, filter);
        }
        return sInstance;
    }

    public void addEnvListener(IEnvListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onReceive: " + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A connectivity broadcast also fires when a network drops. Only a connected active
            // network is reported, for example with the type name WIFI.
            if (info != null && info.isConnected()) {
                notifyListeners("CHANGE_NAME_NETWORKCONNECT", info.getTypeName());
            }
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            notifyListeners("CHANGE_NAME_POWER", "connected");
        }
    }

    private void notifyListeners(String changeName, String changeValue) {
        for (IEnvListener listener : listeners) {
            listener.environmentChanged(changeName, changeValue);
        }
    }
}
