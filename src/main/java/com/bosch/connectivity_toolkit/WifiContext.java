/*
 * Connects Android Wi-Fi to native code identified by a long handle. The constructor registers
 * three broadcast receivers that forward scan results and connection-state changes to the static
 * native callbacks. It also offers methods that query the adapter, the current connection and the
 * location services, and that connect to or drop a network. Two flags are shared between the
 * receivers and the public methods: is_permission_granted_ decides whether scan results are read
 * at all, and initiated_connection_ marks a connection started by connect() so that a failure
 * tears it down. onDestroy unregisters the receivers and clears the context, which ends the
 * object's use.
 */
package com.bosch.connectivity_toolkit;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.bosch.app_toolkit.MainActivity;
import com.bosch.app_toolkit.PermissionHandler;

import java.util.ArrayList;
import java.util.List;

public class WifiContext implements PermissionHandler.IPermissionCallback {
    private static String TAG = "WifiContext";

    /**
     * Codes returned by getAdapterState.
     */
    public static int WIFI_ADAPTER_STATUS_NOT_AVAILABLE = 0;
    public static int WIFI_ADAPTER_STATUS_DISABLED = 1;
    public static int WIFI_ADAPTER_STATUS_ENABLED = 2;

    /**
     * Codes passed to onWifiReportStatus and returned by getConnectionStatus; the code here
     * produces CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED and FAILED, never UNKNOWN or
     * NOT_READY.
     */
    public static int WIFI_STATUS_UNKNOWN = 0;
    public static int WIFI_STATUS_NOT_READY = 1;
    public static int WIFI_STATUS_CONNECTING = 2;
    public static int WIFI_STATUS_CONNECTED = 3;
    public static int WIFI_STATUS_DISCONNECTING = 4;
    public static int WIFI_STATUS_DISCONNECTED = 5;
    public static int WIFI_STATUS_FAILED = 6;

    /**
     * Results returned by connect().
     */
    public static int WIFI_CONNECT_FAILED = -1;
    public static int WIFI_CONNECT_SUCCESS = 0;
    public static int WIFI_CONNECT_NO_PERMISSION = -5;

    WifiManager wifi_mgr_;

    Context ctx_;
    /**
     * Opaque handle passed unchanged as the first argument of every native callback; nothing else
     * in this class reads it.
     */
    long ptr_;

    boolean is_permission_granted_;

    /**
     * Set to true only when connect() has added and enabled its own network; a FAILED state or
     * supplicant error then calls disconnect(), which clears it again.
     */
    boolean initiated_connection_;

    BroadcastReceiver receiver_;
    BroadcastReceiver receiver_state_changes_;
    BroadcastReceiver supplicant_state_changes_;

    private String locationAlertMessage_;
    private String locationAlertSettingsButtonTitle_;

    private PermissionHandler permissionHandler_;

    public WifiContext( long ptr, String locationPermissionMessage, String locationAlertMessage, String locationAlertSettingsButtonTitle)
    {
        ptr_ = ptr;

        // The context is later cast to MainActivity, so it must be that activity for the
        // permission handler and the alert dialog to work.
        ctx_ = MainActivity.getContext();
        wifi_mgr_ = (WifiManager)ctx_.getSystemService(Context.WIFI_SERVICE);

        initiated_connection_ = false;

        permissionHandler_ = ((MainActivity) ctx_).addPermissionHandler(this, Manifest.permission.ACCESS_COARSE_LOCATION, locationPermissionMessage);
        locationAlertMessage_ = locationAlertMessage;
        locationAlertSettingsButtonTitle_ = locationAlertSettingsButtonTitle;

        // Uses the permission state known right now; if it is not yet granted, scan results are
        // reported later from onPermissionUserDecision instead.
        is_permission_granted_ = requestPermission();

        if( is_permission_granted_ ) {
            List<ScanResult> scan_results = getScanResults();
            if (!scan_results.isEmpty()) {
                reportScanResults(scan_results);
            }
        }

        // Reads and reports the scan results each time the system announces that a scan has
        // finished.
        receiver_ = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction() != null && intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                {
                    List<ScanResult> scan_results = getScanResults();
                    if (!scan_results.isEmpty())
                    {
                        reportScanResults(scan_results);
                    }
                }
            }
        };
        ctx_.registerReceiver(receiver_, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        receiver_state_changes_ = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction() != null && intent.getAction() == WifiManager.NETWORK_STATE_CHANGED_ACTION)
                {
                    NetworkInfo network_info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifi_info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                    // Stays empty when the intent carries no WifiInfo or no SSID, so the native
                    // side always receives a non-null string.
                    String ssid = "";
                    if (wifi_info != null)
                    {
                        String obj = wifi_info.getSSID();
                        if (obj != null)
                            ssid = obj;
                    }

                    // Maps the detailed states to the status codes; any state not listed here,
                    // such as IDLE or OBTAINING_IPADDR, reports nothing.
                    switch (network_info.getDetailedState())
                    {
                        case FAILED:
                            reportNetworkState(WIFI_STATUS_FAILED, ssid);
                            // Networks not started through connect() are reported as failed but
                            // left in place.
                            if( initiated_connection_ )
                            {
                                disconnect();
                            }
                            break;

                        case DISCONNECTED:
                            reportNetworkState(WIFI_STATUS_DISCONNECTED, ssid);
                            break;

                        case DISCONNECTING:
                            reportNetworkState(WIFI_STATUS_DISCONNECTING, ssid);
                            break;

                        case CONNECTED:
                            reportNetworkState(WIFI_STATUS_CONNECTED, ssid);
                            break;

                        case SCANNING:
                        case AUTHENTICATING:
                        case CONNECTING:
                            reportNetworkState(WIFI_STATUS_CONNECTING, ssid);
                            break;
                    }
                }
            }
        };
        ctx_.registerReceiver(receiver_state_changes_, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        supplicant_state_changes_ = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction() != null && intent.getAction() == WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                {
                    WifiInfo wifi_info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    // Defaults to 0 when the extra is absent, so only an explicit supplicant error
                    // leads to a FAILED report; other supplicant changes are ignored.
                    int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);

                    String ssid = "";
                    if (wifi_info != null)
                    {
                        String obj = wifi_info.getSSID();
                        if (obj != null)
                            ssid = obj;
                    }

                    if( supl_error != 0 )
                    {
                        reportNetworkState(WIFI_STATUS_FAILED, ssid);
                        if( initiated_connection_ )
                        {
                            disconnect();
                        }
                    }
                }
            }
        };
        ctx_.registerReceiver(supplicant_state_changes_, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

        // Opens the system location settings; it is the button action of the dialog shown by
        // areLocationServicesEnabled.
        listener_ = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ctx_.startActivity(callGPSSettingIntent);
            }
        };
    }

    /**
     * Must be called once before the object is dropped so the three receivers are unregistered;
     * afterwards methods that use ctx_ can no longer run.
     */
    public void onDestroy()
    {
        ctx_.unregisterReceiver(receiver_);
        ctx_.unregisterReceiver(receiver_state_changes_);
        ctx_.unregisterReceiver(supplicant_state_changes_);
        receiver_ = null;
        ctx_ = null;
    }

    /**
     * An adapter that is still enabling counts as enabled and one that is disabling counts as
     * disabled; any other state, such as unknown, becomes NOT_AVAILABLE.
     */
    int getAdapterState() {
        int wifistate = wifi_mgr_.getWifiState();
        if (wifistate == WifiManager.WIFI_STATE_ENABLED || wifistate == WifiManager.WIFI_STATE_ENABLING)
            return WIFI_ADAPTER_STATUS_ENABLED;
        else if (wifistate == WifiManager.WIFI_STATE_DISABLED || wifistate == WifiManager.WIFI_STATE_DISABLING)
            return WIFI_ADAPTER_STATUS_DISABLED;
        return WIFI_ADAPTER_STATUS_NOT_AVAILABLE;
    }

    /**
     * Addresses are kept as the int values that DhcpInfo provides.
     */
    public class AdapterNetworkInfo
    {
        public int ip4Address;
        public int ip4Gateway;

        public String ssid;
        public String bssid;
    };

    /**
     * Returns null unless the supplicant has completed association and DHCP information is
     * available.
     */
    public AdapterNetworkInfo getAdapterInfo()
    {
        WifiInfo wiFiInfo = wifi_mgr_.getConnectionInfo();
        if( wiFiInfo == null ) {
            return null;
        }

        if (wiFiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }

        DhcpInfo dhcpInfo = wifi_mgr_.getDhcpInfo();
        if(dhcpInfo == null) {
            return null;
        }

        AdapterNetworkInfo network_info = new AdapterNetworkInfo();

        network_info.ip4Address = dhcpInfo.ipAddress;
        network_info.ip4Gateway = dhcpInfo.gateway;

        network_info.ssid = wiFiInfo.getSSID();
        network_info.bssid = wiFiInfo.getBSSID();

        return network_info;
    }

    /**
     * Only a completed supplicant state counts as connected, so association or authentication
     * still in progress reads as disconnected.
     */
    public int getConnectionStatus() {
        WifiInfo wiFiInfo = wifi_mgr_.getConnectionInfo();
        if( wiFiInfo == null ) {
            return WIFI_STATUS_DISCONNECTED;
        }

        if (wiFiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return WIFI_STATUS_DISCONNECTED;
        }

        return WIFI_STATUS_CONNECTED;
    }

    public boolean areLocationServicesEnabled(boolean show_dialog ) {
        LocationManager locationManager = (LocationManager) ctx_.getSystemService(Context.LOCATION_SERVICE);
        // Starts at OFF, so a failed settings read falls through to the provider check below.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        boolean isEnabled = false;

        try {
            locationMode = Settings.Secure.getInt(ctx_.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        // Fall back to the providers when the location mode reports off
        if( !isEnabled ) {
            boolean gps_enabled = false;

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            boolean network_enabled = false;

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both providers must be on; for example, GPS on with the network provider off still
            // gives false.
            isEnabled = gps_enabled && network_enabled;
        }

        // The dialog is posted through runOnUiThread, so it is shown on the UI thread whatever
        // thread calls this method.
        if( !isEnabled && show_dialog ) {
            MainActivity activity = (MainActivity)ctx_;

            class Task implements Runnable {
                private Context _ctx;

                public Task(Context ctx) {
                    _ctx = ctx;
                }

                @Override
                public void run() {
                    MainActivity context = (MainActivity) _ctx;
                    context.showAlertDialog(locationAlertMessage_, locationAlertSettingsButtonTitle_, listener_);
                }
            }

            activity.runOnUiThread(new Task(activity));
        }

        return isEnabled;
    }

    /**
     * Updates the cached flag as a side effect, so getScanResults sees the new answer at once.
     */
    public boolean requestPermission()
    {
        return is_permission_granted_ = permissionHandler_.requestPermission();
    }

    /**
     * Returns only whether the scan request was accepted; the results arrive later through
     * receiver_.
     */
    public boolean startScan()
    {
        return wifi_mgr_.startScan();
    }

    /**
     * Sets up a WPA pre-shared-key network for the SSID, replacing any saved entry with the same
     * name, and asks the system to join it; returns one of the WIFI_CONNECT codes.
     */
    public int connect(String SSID, String password)
    {
        int connect_result = WIFI_CONNECT_FAILED;
        List<WifiConfiguration> list_networks;
        WifiConfiguration config = new WifiConfiguration();
        // SSID and key are wrapped in double quotes, the form WifiConfiguration uses for text
        // values, so "Home" is stored as "\"Home\"" and compared that way below.
        config.SSID = "\"" + SSID + "\"";
        config.preSharedKey = "\"" + password + "\"";

        list_networks = wifi_mgr_.getConfiguredNetworks();
        // With Wi-Fi off there is no list of saved networks, and no connection can be made.
        if( list_networks == null )
            return connect_result;

        // Disables every saved network first, so the new entry is the only candidate to join.
        for( WifiConfiguration i : list_networks ) {
            wifi_mgr_.disableNetwork(i.networkId);
        }

        initiated_connection_ = false;

        // Only the first saved entry whose quoted SSID matches is removed; if the removal is
        // refused, the result becomes NO_PERMISSION and no new entry is added.
        for( WifiConfiguration i : list_networks ) {
            if((i.SSID != null) && (config.SSID.compareTo(i.SSID) == 0)) {
                if( !wifi_mgr_.removeNetwork(i.networkId) )
                    connect_result = WIFI_CONNECT_NO_PERMISSION;
                break;
            }
        }

        if( connect_result != WIFI_CONNECT_NO_PERMISSION )
        {
            int netId = wifi_mgr_.addNetwork(config);

            // addNetwork returns -1 when the configuration is rejected; enableNetwork with true
            // also disables all other networks before joining.
            if( (netId != -1) && wifi_mgr_.enableNetwork(netId, true) ) {
                initiated_connection_= true;
                connect_result = WIFI_CONNECT_SUCCESS;
            }
        }

        return connect_result;
    }

    /**
     * Disables and removes whichever network is currently associated, not only one added by
     * connect(), then asks the manager to disconnect and returns that call's result.
     */
    public boolean disconnect()
    {
        WifiInfo info = wifi_mgr_.getConnectionInfo();
        if( info != null )
        {
            initiated_connection_= false;

            int networkId = info.getNetworkId();
            // A network ID of -1 means no current network, so there is nothing to remove.
            if( networkId != -1 )
            {
                wifi_mgr_.disableNetwork(networkId);
                wifi_mgr_.removeNetwork(networkId);
            }
        }

        return wifi_mgr_.disconnect();
    }

    /**
     * Gives an empty list without permission, so callers only need the isEmpty check.
     */
    private List<ScanResult> getScanResults()
    {
        List<ScanResult> result;

        if( is_permission_granted_ )
            result = wifi_mgr_.getScanResults();
        else
            result = new ArrayList<>();

        return result;
    }

    /**
     * Sends one batch to native code: a begin call with the count, one call per result with index
     * 0 to n-1, flags fixed at -1 and the signal level as reported, then an end call.
     */
    private void reportScanResults(List<ScanResult> scan_results )
    {
        onWifiReportBegin( ptr_, scan_results.size() );

        int index = 0;

        for(ScanResult si : scan_results )
        {
            onWifiReport( ptr_, index, si.SSID, si.BSSID, -1, si.level );

            index++;
        }

        onWifiReportEnd( ptr_ );
    }

    private void reportNetworkState(int status, String ssid )
    {
        onWifiReportStatus(ptr_, ssid, status);
    }

    private DialogInterface.OnClickListener listener_;

    /**
     * Called with the user's answer to the permission request; on a grant it reports the results
     * already cached, without starting a new scan.
     */
    @Override
    public void onPermissionUserDecision(PermissionHandler handler, boolean is_permission_granted) {
        is_permission_granted_ = is_permission_granted;

        if( is_permission_granted ) {
            List<ScanResult> scan_results = getScanResults();
            if (!scan_results.isEmpty()) {
                reportScanResults(scan_results);
            }
        }
    }

    /**
     * Implemented in native code; each call carries the ptr_ handle so the native side can find
     * its own object.
     */
    public static native void onWifiReportBegin( long ptr, int resultCount);
    public static native void onWifiReport( long ptr, int index, String SSID, String BSSID, int flags, int level);
    public static native void onWifiReportEnd( long ptr );
    public static native void onWifiReportStatus( long ptr, String ssid, int state );
}
