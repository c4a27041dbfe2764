/*
 * Carries one device certificate's id, device name, Base64 text and change flag, with approval
 * starting false.
 */
package com.bosch.onsite.engine;

public class SSLCertificate {
	public final static String TAG = "SSLCertificate";
	public int mId;
	public String mDevicename;
	public String mData;
	public boolean mHasChanged;
	public boolean mApproved;
	
	/**
	 * A null name or null data becomes an empty string, so both fields are non-null after
	 * construction.
	 */
	public SSLCertificate(int id, String deviceName, String base64Data, boolean hasChanged) {
		mId=-1;
		mDevicename = "";
		mData = "";
		mHasChanged = false;
		mApproved = false;
		mId = id;
		if( deviceName != null ) mDevicename = deviceName;
		if( base64Data != null ) mData = base64Data;
		mHasChanged = hasChanged;
	}
}
