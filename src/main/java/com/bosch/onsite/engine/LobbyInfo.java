/*
 * Describes one lobby: its UUID, name, host, location, security flags, zone, addresses and
 * HTTP/HTTPS ports. Package-private setters turn raw bytes into the address and MAC fields, and
 * setUUID turns raw bytes into the UUID. getDataDir derives a directory name from the UUID, so it
 * returns null until setUUID has run.
 */
package com.bosch.onsite.engine;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class LobbyInfo {
	public final static String TAG = "LobbyInfo";
	public final static int ZONE_UNKNOWN = 0x00;
	public final static int ZONE_LOCAL = 0x01;
	public final static int ZONE_EXTERNAL = 0x02;
	public UUID uuid;
	public String name;
	public String hostname;
	public boolean remote;
	public boolean encrypted;
	public double latitude;
	public double longitude;
	public boolean hasThumb;
	public int mId;
	public byte type;
	/**
	 * Holds one of the ZONE_* constants; the byte default of zero equals ZONE_UNKNOWN.
	 */
	public byte zone;  // see LobbyInfo.ZONE_*
	public boolean secured;
	public boolean readOnly;
	public InetAddress mIPv4Address;
	public InetAddress mIPv6Address;
	public int mLocalHTTPPort;
	public int mExternalHTTPPort;
	public int mLocalHTTPSPort;
	public int mExternalHTTPSPort;
	byte[] mMacAddress;

	public LobbyInfo() {
		// TODO: private???
	  uuid = null;
	  name = "";
	  hostname = "";
	  mIPv4Address = null;
	  mIPv6Address = null;
	  mMacAddress = null;
	  hasThumb = false;
	  mId = -1;
	}
	public void setUUID(byte[] b) {
		uuid = com.bosch.app_toolkit.utils.UUID.ByteArrayToUUID( b );
	}
	/**
	 * At least four bytes are stored, null or shorter input clears the address, and a failed
	 * lookup keeps the old one; the built text is logged only on failure.
	 */
	void setIPv4(byte[] ipv4) {
        String sIPv4 = "";
        if((ipv4 != null) && (ipv4.length >= 4)) {
            try {
                mIPv4Address = InetAddress.getByAddress(ipv4);
                // debug output of char Array:
                for(int i = 0; i < 4; i++) {
                    sIPv4 = sIPv4 + String.format("%d.", ipv4[i] & 0xFF);  // convert unsigned char to int
                }
            } catch (UnknownHostException uhe) {
                // debug output of char Array:
                for(int i = 0; i < 4; i++) {
                    sIPv4 = sIPv4 + String.format("%d.", ipv4[i] & 0xFF);  // convert unsigned char to int
                }
                Log.e(TAG, "LobbyInfo setIPv4 got UnknownHostException for " + sIPv4 + " - " + uhe.toString());
            }
        } else {
    		Log.e(TAG, "setIPv4 called with invalid IPv4 Address.");
        	mIPv4Address = null;
        }
	}
	
	/**
	 * Needs 16 bytes; null or shorter input clears mIPv6Address, and a failed lookup leaves it
	 * unchanged.
	 */
	void setIPv6(byte[] ipv6) {
        String sIPv6 = "";
        if((ipv6 == null) || (ipv6.length < 16)) {
    		Log.e(TAG, "setIPv6 called with invalid IPv6 Address.");
        	mIPv6Address = null;
        	return;
        }
        try {
            mIPv6Address = InetAddress.getByAddress(ipv6);
            // debug output of char Array:
            for(int i = 0; i < 16; i++) {
                sIPv6 = sIPv6 + String.format("%04X:", ipv6[i]);
            }
        } catch (UnknownHostException uhe) {
            // debug output of char Array:
            for(int i = 0; i < 16; i++) {
                sIPv6 = sIPv6 + String.format("%04X:", ipv6[i]);
            }
            Log.e(TAG, "LobbyInfo setIPv4 got UnknownHostException for " + sIPv6 + " - " + uhe.toString());
        }
	}

	void setMacAddress(byte[] macAddress) {
		// Cloned so the caller can reuse its array; the argument must be non-null with at least
		// six bytes, or this throws.
		mMacAddress = macAddress.clone();
        String sMac = "";
        // debug output of char Array:
        for(int i = 0; i < 6; i++) {
            sMac = sMac + String.format("%02X:", mMacAddress[i]);
        }
	}

	public void setThumb(byte[] b) {
      	// Ignores the bytes and only logs; hasThumb is not changed.
      	Log.e(TAG, "DEPRECATED setThumb called from passLobbyInfo!");
	}
	public String getDataDir() {
		return uuid == null ? null : uuid.toString();
	}

}
