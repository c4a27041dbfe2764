/*
 * Hosts the native side in an Android activity. onCreate publishes the running instance through a
 * static field that getContext returns. Permission requests go through PermissionHandler objects
 * registered by addPermissionHandler; onRequestPermissionsResult finds one by request code,
 * notifies it and then calls the onPermissionHandled hook. Push tokens and push notifications
 * reach native code through the static native methods.
 */
package com.bosch.app_toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * The activity the native caller runs in: it hands out the running instance as the context of the
 * glue classes, routes permission results to their PermissionHandler and passes push values on to
 * the native side.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate; a MainActivity created later replaces it.
     */
    private static MainActivity instance_;

    /**
     * Keyed by request code, so a new handler with an equal tag replaces the earlier one.
     */
    private final Map<Integer, PermissionHandler> permissionHandlers_ = new HashMap<>();

    /**
     * The running MainActivity, or null before one was created.
     */
    public static Context getContext() {
        return instance_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance_ = this;
    }

    /**
     * The handler is kept under its tag, which is the request code its request uses.
     */
    public PermissionHandler addPermissionHandler(PermissionHandler.IPermissionCallback callback, String permission, String message) {
        PermissionHandler handler = new PermissionHandler(callback, permission, message, this);
        permissionHandlers_.put(handler.getTag(), handler);
        return handler;
    }

    /**
     * An empty result means the request was cancelled, which counts as denied. A result for another
     * permission is not the handler's: a request of this activity's own, such as the notification
     * prompt, may use a request code that equals a handler's tag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHandler handler = permissionHandlers_.get(requestCode);
        // Only the first entry of each result array is checked.
        if (handler != null && (permissions.length == 0 || permissions[0].equals(handler.getPermission()))) {
            // An empty grantResults, as on a cancelled request, gives false.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            handler.notify(granted);
            // Runs after the handler has been notified, so an override sees the handler's reaction
            // already done.
            onPermissionHandled(handler, granted);
        }
    }

    /**
     * Empty hook that subclasses override to act on a finished permission request.
     */
    public void onPermissionHandled(PermissionHandler handler, boolean granted) {
    }

    public void showAlertDialog(String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(buttonTitle, listener)
                .show();
    }

    /**
     * Returns Unit.INSTANCE so the method matches a Kotlin function type that returns Unit.
     */
    public Unit sendTokenToNativeCode(String token) {
        onNewToken(token);
        return Unit.INSTANCE;
    }

    /**
     * Implemented in native code; calling any of these before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void onNewToken(String token);

    public static native void onPushNotificationReceived(String alarmId);

    public static native void onPushNotificationRemotePortalReceived(String notificationId, String systemId);
}
