/*
 * Holds at most one engine video connection in a fragment that is retained across configuration
 * changes, so the connection outlives activity recreation. A non-null mDevice means connected, and
 * mDeviceId is -1 whenever nothing is connected. connect must run before disconnect or
 * setController, because it supplies the engine they use.
 */
package com.bosch.onsite.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyDevice;

public class VideoSessionFragment extends Fragment {
    public static final String TAG = "VideoConnectionFragment";

    Engine mEngine;
    int mDeviceId = -1;
    LobbyDevice mDevice = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void connect(Engine engine, int deviceId) {
        mEngine = engine;

        Log.i(TAG, " ------------ CONNECTING VIDEO SESSION, which is connected: " + isConnected());

        // Example: when connected to device 3, connect(5) first disconnects and then connects
        // device 5, while connect(3) keeps the existing session and only repeats
        // initVideoResources(true). A negative id connects nothing.
        if (isConnected() && (deviceId != mDeviceId)) {
            disconnect();
        }

        mEngine.initVideoResources(true);

        if (mDevice == null && deviceId >= 0) {
            mDevice = mEngine.connectVideo(deviceId);
        }

        if (mDevice != null) {
            mDeviceId = deviceId;
        }
    }

    public void disconnect() {
        Log.i(TAG, " ------------ DISCONNECTING VIDEO SESSION, which is connected: " + isConnected());
        if (mDevice != null) {
            mEngine.disconnectVideo();
        }
        mEngine.initVideoResources(false);
        mDevice = null;
        mDeviceId = -1;
    }

    public void setController(Engine.EVideoSubController ctrl) {
        Log.i(TAG, " ------------ CHANGING SUBCONTROLLER IF VIDEO SESSION, which is connected: " + isConnected());
        mEngine.setVideoSubController(ctrl);
    }

    public boolean isConnected() {
        return mDevice != null;
    }


}
