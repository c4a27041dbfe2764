/*
 * Holds what is known about one device found on the network, as public fields that callers fill
 * in. The constructor records the name and capability bits, then derives the device's settings
 * page URL from the IPv4 string and HTTP port.
 */
package com.bosch.onsite.engine;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class DeviceDiscovery {
    public static final String TAG = "DiscoveryDevice";
    public int capabilities;
    public String friendlyName;
    public URL configUrl;
    public String configUrlString;
    public URL url;
    public String ipString;
    public String ipv6String;
    public int httpPort;
    public int httpsPort;
    public int rcpPort;
    public String gatewayString;
    public String subnetString;
    public String macString;
    public int hwId;
    public String unitName;
    public boolean usesDhcp;
    public boolean supportsDiscoveryThumbs;

    public DeviceDiscovery(String name, String ipv4, int port, int caps) {
        friendlyName = name;
        capabilities = caps;
        setURL(ipv4, port);
    }

    public void setURL(String ipv4, int port) {
        httpPort = port;
        try {
            ipString = ipv4;
            configUrlString = "http://"+ipv4+":"+httpPort+"/Settings.html";
            configUrl = new URL(configUrlString);
        } catch (MalformedURLException ex) {
            Log.e(TAG, "http://"+ipv4+":"+port+"/Settings.html is malformed URL: "+ex.toString());
            configUrlString = "";
            configUrl = null;
        }
    }
};
