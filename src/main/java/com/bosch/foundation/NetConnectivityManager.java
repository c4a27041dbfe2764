package com.bosch.foundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;

import com.bosch.app_toolkit.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reports connectivity changes to native code identified by ptr_, and can pin the process's
 * traffic to Wi-Fi.
 */
public class NetConnectivityManager {
    long ptr_ = 0;
    boolean preferWifi_ = false;

    Context ctx_;
    ConnectivityManager con_mgr_;
    BroadcastReceiver receiver_;
    ConnectivityManager.NetworkCallback networkCallback_;

    public NetConnectivityManager(long ptr) {
        ptr_ = ptr;

        ctx_ = MainActivity.getContext();
        con_mgr_ = (ConnectivityManager) ctx_.getSystemService(Context.CONNECTIVITY_SERVICE);
        receiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reportState();
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ctx_.registerReceiver(receiver_, filter);

        networkCallback_ = new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(Network network) {
            // Only Wi-Fi networks reach this callback. While the preference is on, each one that
            // appears becomes the process network.
            if (preferWifi_)
              con_mgr_.bindProcessToNetwork(network);
          }
        };

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        con_mgr_.registerNetworkCallback(builder.build(), networkCallback_);
    }

    /**
     * Undoes both registrations made in the constructor. ctx_ is null afterwards, so the instance
     * cannot be used again.
     */
    public void onDestroy() {
      con_mgr_.unregisterNetworkCallback(networkCallback_);
      ctx_.unregisterReceiver(receiver_);
      receiver_ = null;
      ctx_ = null;
    }

    // Binds the process to a Wi-Fi network when enabled, otherwise unbinds it
    public void setForceNetworkWifi(boolean enable) {
      preferWifi_ = enable;
      Network selected = null;

      // If several Wi-Fi networks exist, the last one listed wins. With none, selected stays null.
      if (preferWifi_)
        for (Network nw : con_mgr_.getAllNetworks())
          if (con_mgr_.getNetworkInfo(nw).getType() == ConnectivityManager.TYPE_WIFI)
            selected = nw;

      // Binding null clears any earlier binding, so traffic returns to the default network.
      con_mgr_.bindProcessToNetwork(selected);
    }

    private void reportState() {
        //
        // Call `ConnectivityManager#getActiveNetworkInfo` API to retrieve a
        // `NetworkInfo` object with the underlying network.
        NetworkInfo info = con_mgr_.getActiveNetworkInfo();

        //
        // If the `NetworkInfo` object exists and is connected or connecting,
        // check for internet access. Otherwise we report `disconnected`.
        boolean connected = info != null && info.isConnectedOrConnecting();
        int state = STATUS_DISCONNECTED;

        // A connected link does not prove internet reachability. For a connected link the report
        // comes later from onPostExecute.
        if (connected) {
            checkInternetAccess();
        } else {
            onStatusReport(ptr_, state);
        }
    }

    private void checkInternetAccess() {
        CheckInternetAccessTask task = new CheckInternetAccessTask();
        task.execute();
    }

    /**
     * STATUS_UNKNOWN has no initializer, so its value is 0.
     */
    public static int STATUS_UNKNOWN,
            STATUS_DISCONNECTED = 1,
            STATUS_LAN = 2,
            STATUS_INTERNET = 3;

    public static native void onStatusReport(long ptr, int status);

    private class CheckInternetAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Socket socket = new Socket();
                // A TCP connect to the probe address that succeeds within 1500 ms counts as internet
                // access. Any IOException, including a timeout, counts as none. The address is the
                // system property "com.bosch.foundation.probe" (host:port), 8.8.8.8:53 by default.
                String[] probe = System.getProperty("com.bosch.foundation.probe", "8.8.8.8:53").split(":");
                socket.connect(new InetSocketAddress(probe[0], Integer.parseInt(probe[1])), 1500);
                socket.close();

                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean internet) {
            // A link without reachable internet is reported as a local network.
            int state = internet ? STATUS_INTERNET : STATUS_LAN;

            // onPostExecute runs on the main thread, so this native call happens there.
            onStatusReport(ptr_, state);
        }
    }
}
