/*
 * Holds one static activity that also serves as the permission and dialog provider, so that any
 * code can reach the context and request permissions or alert dialogs without holding a reference
 * itself. setContext must run before the other static methods, because they call through the
 * fields it fills.
 */
package com.bosch.foundation;

import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;

public class ApplicationContext {

    private static NativeActivity _singleton;
    private static PermissionServices _permission_services;
    private static DialogServices _dialog_services;

    static public Context getContext() {
        return _singleton;
    }
    /**
     * The same object is cast three times, so the context must be a NativeActivity that implements
     * both service interfaces; otherwise a ClassCastException is thrown.
     */
    static public void setContext(Context context) {
        _singleton = (NativeActivity)context;
        _permission_services = (PermissionServices)context;
        _dialog_services = (DialogServices)context;
    }

    /**
     * The boolean and the later user decision, delivered through the callback, both come from the
     * registered PermissionServices implementation.
     */
    static public boolean requestPermission(IPermissionCallback callback, String permission, String reasoning) {
        return _permission_services.requestPermission(callback, permission, reasoning);
    }

    static public void showAlertDialog(String title, String message, DialogInterface.OnClickListener handler) {
        _dialog_services.requestAlertDialog(title, message, handler);
    }

    public interface IPermissionCallback {
        public void onPermissionUserDecision(boolean granted);
    }

    public interface PermissionServices {
        public boolean requestPermission(IPermissionCallback callback, String permission, String reasoning);
    }

    public interface DialogServices {
        public void requestAlertDialog(String title, String message, DialogInterface.OnClickListener handler);
    }
}
