/*
 * Models one lobby device: its identity, addresses, credentials, ports, capability flags,
 * connection state and reachability. The package-private setters fill in addresses from raw byte
 * arrays. setConnectionState records a new state together with the capability flags, then notifies
 * every registered listener synchronously. A listener added through addOnConnectionChangeListener
 * is called at once with the stored state. The protected copy constructor makes a numbered
 * duplicate that starts with its own empty listener list.
 */
package com.bosch.onsite.engine;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class LobbyDevice {
	public final static String TAG = "Device";
	/**
	 * Callback that receives a STATE_* value and a REACHABILITY_* value each time the state is
	 * set.
	 */
	public interface OnConnectionChangeListener {
		public void onConnectionChanged(int connectionState, int reachability);
	}
	
	/**
	 * Connection states passed to listeners; a new device starts at STATE_UNKNOWN.
	 */
	public static final int STATE_CONNECTED = 0;
	public static final int STATE_AVAILABLE = 1;
	public static final int STATE_DISCONNECTED = 2;
	public static final int STATE_CONNECTION_FAILED = 3;
	public static final int STATE_AUTHENTICATOIN_FAILED = 4;
	public static final int STATE_CERTIFICATE_APPROVAL_PENDING = 5;
	public static final int STATE_FIRMWARE_UNSUPPORTED = 6;
	public static final int STATE_TYPE_UNSUPPORTED = 7;
	public static final int STATE_MAC_ADDRESS_MISMATCH = 8;
	public static final int STATE_UNKNOWN = 9;

	/**
	 * Reachability levels; a new device starts at REACHABILITY_UNKNOWN.
	 */
	public static final int REACHABILITY_UNKNOWN = 0x00;
	public static final int REACHABILITY_NOT_REACHABLE = 0x01;
	public static final int REACHABILITY_REACHABLE_BY_PROXY = 0x02;
	public static final int REACHABILITY_DIRECTLY_REACHABLE = 0x03;
	
	public int mId;
	public String mName;
	String mHostname;
	public String mThumbnailURL;
	public String mSettingsURL;
	String mUsername;
	String mPassword;
	InetAddress mIPv4Address;
	InetAddress mIPv6Address;
	byte[] mMacAddress;
	int mDeviceTypeHint;
	int mDeviceCategoryHint;	
	int mUserPermissionMask;
	int mUserPermissionExclusiveMask;
	int mLocalHTTPPort;
	int mExternalHTTPPort;
	int mLocalHTTPSPort;
	int mExternalHTTPSPort;
	boolean mUseHTTPS;
	int mVideoLine;
	int mPreferredStream;
	int mCameraIndex;
	int mTrackId;
	int mGroupId;

	public boolean mIsCameraDevice;
	public boolean mHasPTZ;
	public boolean mHasAudioOutput;
	public boolean mHasReplay;
	public int mNumRelays;

	public int mReachability;
	public int mConnectionState;
	
	public byte mLiveQualityCaps;
	public byte mReplayQualityCaps;
	
	// TODO: private??
	public LobbyDevice() {
		// Starts with id -1, empty strings and every capability flag set, so features stay offered
		// until setConnectionState supplies real values; addresses stay null and ports zero.
		mId=-1;
		mName = "";
		mHostname = "";
		mThumbnailURL = "";
		mSettingsURL = "";
		mUsername="";
		mPassword="";
		mIsCameraDevice=true;
		mHasPTZ=true;  // default to most capable, it will be overridden if needed
		mHasAudioOutput=true;
		mHasReplay=true;  // default to most capable, it will be overridden if needed
		mNumRelays=0;
		mReachability = REACHABILITY_UNKNOWN;
		mConnectionState = STATE_UNKNOWN;
		mLiveQualityCaps = 0;
		mReplayQualityCaps = 0;
	}

	/**
	 * Copies every field and appends nr to the name, so "Cam" with nr 2 gives "Cam2"; the MAC
	 * array and address objects are shared with src, and the listener list comes fresh from the
	 * field initializer.
	 */
	protected LobbyDevice(LobbyDevice src, int nr) {
		mId = src.mId;
		mIPv4Address = src.mIPv4Address;
		mIPv6Address = src.mIPv6Address;
		mMacAddress = src.mMacAddress;
		mName = src.mName + nr;
		mHostname = src.mHostname;
		mThumbnailURL = src.mThumbnailURL;
		mSettingsURL = src.mSettingsURL;
		mUsername = src.mUsername;
		mPassword = src.mPassword;
		mDeviceTypeHint = src.mDeviceTypeHint;
		mDeviceCategoryHint = src.mDeviceCategoryHint;
		mUserPermissionMask = src.mUserPermissionMask;
		mUserPermissionExclusiveMask = src.mUserPermissionExclusiveMask;
		mLocalHTTPPort = src.mLocalHTTPPort;
		mExternalHTTPPort = src.mExternalHTTPPort;
		mLocalHTTPSPort = src.mLocalHTTPSPort;
		mExternalHTTPSPort = src.mExternalHTTPSPort;
		mVideoLine = src.mVideoLine;
		mPreferredStream = src.mPreferredStream;
		mCameraIndex = src.mCameraIndex;
		mTrackId = src.mTrackId;
		mGroupId = src.mGroupId;
		mUseHTTPS = src.mUseHTTPS;
		mIsCameraDevice = src.mIsCameraDevice;
		mHasPTZ = src.mHasPTZ;
		mHasAudioOutput = src.mHasAudioOutput;
		mHasReplay = src.mHasReplay;
		mNumRelays = src.mNumRelays;
		mReachability = src.mReachability;
		mConnectionState = src.mConnectionState;
		mLiveQualityCaps = src.mLiveQualityCaps;
		mReplayQualityCaps = src.mReplayQualityCaps;
	}
	
	@Override public String toString() {
		// A device named "Cam2" yields "Cam2.jpg".
		return mName + ".jpg";
	}
	
	/**
	 * Stores the address when the array holds at least four bytes; null or shorter input clears
	 * mIPv4Address, and an UnknownHostException leaves the previous value in place.
	 */
	void setIPv4(byte[] ipv4) {
        String sIPv4 = "";
        if((ipv4 != null) && (ipv4.length >= 4)) {
            try {
                mIPv4Address = InetAddress.getByAddress(ipv4);
                // debug output of char Array:
                for(int i = 0; i < 4; i++) {
                    // Masking turns the signed byte into 0..255, e.g. (byte)0xC0 is -64 but prints
                    // 192, so {192,168,1,10} logs "192.168.1.10." with a trailing dot.
                    sIPv4 = sIPv4 + String.format("%d.", ipv4[i] & 0xFF);  // convert unsigned char to int
                }
                Log.d(TAG, "setIPv4 got " + sIPv4);
            } catch (UnknownHostException uhe) {
                // debug output of char Array:
                for(int i = 0; i < 4; i++) {
                    sIPv4 = sIPv4 + String.format("%d.", ipv4[i] & 0xFF);  // convert unsigned char to int
                }
                Log.e(TAG, "setIPv4 got UnknownHostException for " + sIPv4 + " - " + uhe.toString());
            }
        } else {
    		Log.e(TAG, "setIPv4 called with invalid IPv4 Address.");
        	mIPv4Address = null;
        }
	}
	
	/**
	 * Needs at least 16 bytes; null or shorter input clears mIPv6Address, and a failed lookup
	 * keeps the previous value.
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
            Log.d(TAG, "setIPv6 got " + sIPv6);
        } catch (UnknownHostException uhe) {
            // debug output of char Array:
            for(int i = 0; i < 16; i++) {
                sIPv6 = sIPv6 + String.format("%04X:", ipv6[i]);
            }
            Log.e(TAG, "setIPv4 got UnknownHostException for " + sIPv6 + " - " + uhe.toString());
        }
	}

	void setMacAddress(byte[] macAddress) {
		// Cloning keeps later changes to the caller's array from reaching this device; a null
		// argument throws NullPointerException, and fewer than six bytes make the loop below throw
		// ArrayIndexOutOfBoundsException.
		mMacAddress = macAddress.clone();
        String sMac = "";
        // debug output of char Array:
        for(int i = 0; i < 6; i++) {
            sMac = sMac + String.format("%02X:", mMacAddress[i]);
        }
        Log.d(TAG, "setMacAddress got " + sMac);
	}

	void setDeviceType(int typeHint, int categoryHint) {
		// TODO: implement this...
	}
	
	void setPermissionMask(int permissionMask, int permissionExclusiveMask) {
		// TODO: implement this...
	}
	

	
	private ArrayList<OnConnectionChangeListener> mConnectionChangeListener =
			new ArrayList<OnConnectionChangeListener>();
	
	public void addOnConnectionChangeListener(OnConnectionChangeListener listener) {
		// contains uses equals, so registering the same listener twice adds it once and triggers
		// only one immediate callback.
		if( !mConnectionChangeListener.contains(listener) ) {
			mConnectionChangeListener.add(listener);
			// call it right away to update with current state
			listener.onConnectionChanged(mConnectionState, mReachability);
		}
	}

	public void removeOnConnectionChangeListener(OnConnectionChangeListener listener) {
		mConnectionChangeListener.remove(listener);
	}

	/**
	 * Fields are updated before notifying, so a listener that calls supportsPTZ or the other
	 * checks inside its callback sees the new values.
	 */
	protected void setConnectionState(int connectionState, int reachability, 
									  boolean hasPTZ, boolean hasTalkback, boolean hasReplay, int numRelays) {
		mConnectionState = connectionState;
		mReachability = reachability;
		mHasPTZ = hasPTZ;
		mHasAudioOutput = hasTalkback;
		mHasReplay = hasReplay;
		mNumRelays = numRelays;
		// Listeners run on the calling thread in registration order; adding or removing one from
		// inside a callback makes this for-each throw ConcurrentModificationException.
		for( OnConnectionChangeListener l : mConnectionChangeListener) {
			l.onConnectionChanged(connectionState, reachability);
		}
	}
	
	public boolean supportsReplay() {
		return mHasReplay;
	}
	
	public boolean supportsTalkback() {
		return mHasAudioOutput;
	}
	
	public boolean supportsPTZ() {
		return mHasPTZ;
	}
	
	public boolean supportsRelay() {
		// True for one or more relays; zero or a negative count means no relay support.
		return mNumRelays > 0;
	}

}
