/*
 * Bridges Java and the native engine in both directions. The static native methods are the calls
 * into native code for video, lobbies, devices, PTZ, timeline, export and search; they have no
 * access modifier, so only classes in this package can call them. The public static callbacks go
 * the other way: each forwards its arguments to the single Engine held in sEngine, and
 * accountInfoCallback is the only one that filters or builds objects first. Every callback
 * dereferences sEngine, so it must be assigned before any callback arrives, or a
 * NullPointerException is thrown.
 */
package com.bosch.onsite.engine;

import android.view.Surface;

public class EngineLib {
    static final String TAG = "EngineLib";

    /**
     * Takes the screen size, dpi, both densities, the phone flag, the timelineShortIntervals
     * strings, the locale and the 24-hour flag in one call; the boolean result is its only sign of
     * success.
     */
    static native boolean init(int screenX, int screenY, int dpi, float density, float scaledDensity, boolean isPhone, String[] timelineShortIntervals, String locale, boolean use24h);
    static native void cleanup();
    static native int setVideoSurface(Surface surface);
    static native boolean touchVideoSurface(int eventType, int numTouches, int touches[]);
    static native boolean pauseVideoSurface();
    static native boolean resumeVideoSurface();

    static native boolean leaveLobby();
    /**
     * Lobbies are addressed here by a byte array index, not by the int list position that
     * getLobbyInfo takes.
     */
    static native boolean deleteLobby(byte [] index);
    static native boolean changeLobbyName(byte [] index, String newname);
    static native boolean changeLobbyGPS(byte [] index, double lat, double lon);
    static native boolean changeLobbyURL(byte [] index, String newip, int port, boolean secure);
    /**
     * The image length is passed as a separate long next to the png array, together with a degrees
     * value.
     */
    static native boolean changeLobbyThumb(byte [] index, byte [] png, long length, int degrees);
    static native boolean changeLobbyPassword(byte [] index, String oldPwd, String newPwd);
    static native boolean isLobbyReadOnly();

    static native int addLobbyToManager();
    static native boolean loadLobby(byte [] index, String userName, String password);

    static native int getLobbyCount();
    static native LobbyInfo getLobbyInfo(int indexInList);
    static native byte [] getLobbyThumb(int indexInList);
    static native int getGroupCount();
    static native LobbyGroup getGroup(int indexInGroup);
    static native int getDeviceCount();
    static native LobbyDevice getDevice(int indexInList);
    /**
     * These two return only a boolean, so any data they produce can reach Java only through the
     * LobbyDevice passed in.
     */
    static native boolean getDeviceCapabilities(int indexInList, LobbyDevice device);
    static native boolean getDeviceQualities(int indexInList, LobbyDevice device);
    static native byte [] requestThumbnailForDevice(int indexInList);

    static native boolean setPtz(float fPanDegree, float fTiltDegree, float fZoomFactor, boolean bPanLimit, boolean bTiltLimit, boolean bRelative);
    static native boolean setPtzSpeed(float fPan, float fTilt, float fZoom, boolean speedup_enable, boolean laser_enable);

    static native boolean ptzInit();
    static native boolean ptzCleanup();
    static native boolean cancelExportItem(int exportingDeviceIdx, int exportId);
    static native boolean getExportAccounts();
    static native boolean refreshExportAccountsLoginState();
    static native boolean discardCertificates();
    static native boolean approveCertificate(int index);
    static native boolean connectVideo(int index);
    static native boolean disconnectVideo();
    static native boolean setVideoQuality(int level, float bitrateTweak);
    static native boolean setZoomTicks(int ticks);
    static native boolean setZoomFactor(float factor);

    static native void debugClearLobbies();
    static native void debugCreateLobbies(int count);
    static native void debugHTTPRequest();

    static native boolean changeVideoFeed(int index);

    static native long getTimelineDateTime();
    static native boolean setTimelineDateTime(long timestamp);
    static native long getTimelineSelectionStart();
    static native long getTimelineSelectionEnd();
    static native boolean addTimelineTouch(int downUp, int x, int y, int deviceId, long timeStamp, int fingerID, int xOffset);
    static native boolean setTimelineArea(int x, int y, int w, int h, int orientation, int style, boolean showList, boolean showSlider);

    static native boolean exportTimeInterval(long beginTime, long endTime, int accountId);

    static native boolean isLive();
    static native boolean setSafeVideoArea(int x, int y, int w, int h);

    /**
     * position is a float array, the one parameter here through which native code could hand
     * values back besides the return value.
     */
    static native boolean seek(long secondsSince2K, float [] position, boolean enforceReload);
    static native boolean step(int step);
    static native boolean triggerScan();
    static native boolean triggerScreenshot(int intent);
    static native boolean play(int speedPercent);
    static native boolean playWithRelativeSpeed(float relSpeed);

    static native boolean loadPtzfromPreset(int slot);
    static native boolean savePtztoPreset(int slot);
    static native boolean changePtzPresetTitle(int slot, String title);
    static native boolean updatePtzPresets();

    static native boolean executeManagedTaskQueue();

    static native boolean loadRemoteLobby(String serverURL, String userName, String password);
    static native boolean initVideoResources(boolean allowHWA);
    static native boolean hasExportCapability();

    static native boolean searchInit();
    static native boolean searchPerform(long startTime, long endTime);
    static native boolean searchSetCriteria(int criteria);
    static native boolean searchCancel();
    static native boolean searchCleanup();

    /**
     * Package-private, so it is set from elsewhere in the package; it starts null, and every
     * callback below calls through it without a check.
     */
    static Engine sEngine = null;

    /**
     * Forwarded as received; no DeviceDiscovery is built here.
     */
    public static void deviceDiscoveryCallback(String friendly, String ip, int port, int capabilities) {
        sEngine.deviceDiscoveryCallback(friendly, ip, port, capabilities);
    }

    public static void lobbyLoginCallback(int event, LobbyInfo info) {
        sEngine.lobbyLoginCallback(event, info);
    }

    public static void certificateCallback(int deviceIndex, String deviceName, String serialized, boolean firstConnect) {
        sEngine.certificateCallback(deviceIndex, deviceName, serialized, firstConnect);
    }

    public static void connectionCallback(int deviceIndex, int state, int reachability, boolean supportsPtz, boolean supportsAudio, boolean supportsReplay, int numRelays) {
        sEngine.connectionCallback(deviceIndex, state, reachability, supportsPtz, supportsAudio, supportsReplay, numRelays);
    }

    /**
     * A negative index clears the account list. A type of 0 (TYPE_INVALID) or less is dropped.
     */
    public static void accountInfoCallback(int index, int type, int status, String name, String url, String userName) {
        // Example: index -1 clears the list and ignores the other arguments; index 2 with type 1
        // (TYPE_FTP) adds a new account; index 2 with type 0 does nothing.
        if(index < 0) {
            sEngine.clearExportAccounts();
        } else if(type > ExportAccount.TYPE_INVALID) {
            // A fresh ExportAccount is built on each call, so repeated calls for the same index
            // hand the engine separate objects.
            ExportAccount acc = new ExportAccount(index, type, status, name, url, userName);
            sEngine.addExportAccount(acc);
        }
    }

    public static void accountStatusCallback(int index, int status) {
        sEngine.setExportAccountStatus(index, status);
    }

    public static void exportStatusCallback(int exportingDeviceIdx, int deviceIdx, int exportIdx, int state, int flags, int errors, String url, long start, long end) {
        // All export fields are forwarded as raw values, with start and end as longs rather than
        // Calendars.
        sEngine.updateExportStatus(exportingDeviceIdx, deviceIdx, exportIdx, state, flags, errors, url, start, end);
    }

    public static void videoStatusCallback(int status) {
        sEngine.onVideoStatusChanged(status);
    }

    public static void imageQualityCallback(int qualityLevel, float quality) {
        sEngine.onVideoQualityChanged(qualityLevel, quality);
    }

    /**
     * searchState arrives as a byte, unlike the int states of the other callbacks.
     */
    public static void searchResultCallback(int searchId, byte searchState, int numEvents, int progressPercent) {
        sEngine.onSearchResultCallback(searchId, searchState, numEvents, progressPercent);
    }

    public static void playbackSpeedCallback(int speed, float relSpeed) {
        sEngine.onReplaySpeedChanged(speed, relSpeed);
    }

    /**
     * The byte array is handed over unconverted, together with its width, height and intentId.
     */
    public static void videoScreenshotCallback(int width, int height, byte [] data, int intentId) {
        sEngine.videoScreenshotCallback(width, height, data, intentId);
    }

    public static void ptzPresetCallback(int slot, String title) {
        sEngine.ptzPresetCallback(slot, title);
    }

    public static void showDateTimePickerCallback(boolean isTimeOnly, long initialTimestamp, long lastAvailableDataTimestamp) {
        // Three values pass through unchanged: the time-only flag, an initial timestamp and the
        // last timestamp with data.
        sEngine.onShowDateTimePickerCallback(isTimeOnly, initialTimestamp, lastAvailableDataTimestamp);
    }

    public static void replayTimeCallback(long timestamp, int color) {
        sEngine.onReplayTimeCallback(timestamp, color);
    }

};
