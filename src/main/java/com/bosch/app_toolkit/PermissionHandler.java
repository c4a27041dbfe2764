/*
 * Wraps one runtime permission request for an Activity. requestPermission checks whether the
 * permission is held and, if it is not, asks the system for it using this handler's tag as the
 * request code. A decision delivered later can be routed back through notify, which passes it to
 * the callback together with the handler itself. After invalidate drops the activity and the
 * callback, requestPermission returns false and notify does nothing.
 */
package com.bosch.app_toolkit;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionHandler
{
    public interface IPermissionCallback
    {
        void onPermissionUserDecision(PermissionHandler handler, boolean granted);
    }

    private IPermissionCallback callback_;
    private String permission_;
    private int tag_;
    private String message_;
    private Activity owner_;

    private static String TAG = "ActivityPermissionHandler";
    /**
     * Counter shared by all handlers. Each constructor takes its current value and increments it,
     * so the first handler gets tag 0, the next gets 1, and so on.
     */
    private static int _tag;

    public PermissionHandler(IPermissionCallback callback, String permission, String message, Activity activity)
    {
        this.callback_ = callback;
        this.permission_ = permission;
        this.tag_ = _tag++;
        this.message_ = message;
        this.owner_ = activity;
    }

    public int getTag()
    {
        return tag_;
    }

    public String getMessage()
    {
        return message_;
    }

    public String getPermission()
    {
        return permission_;
    }

    public void notify(boolean granted)
    {
        if (callback_ != null)
        {
            callback_.onPermissionUserDecision(this, granted);
        }
    }

    /**
     * Returns true only if the permission is already granted. It returns false when a request was
     * issued, when the owner is null, or when the check or the request throws.
     */
    public boolean requestPermission()
    {
        boolean result = false;
        if (owner_ != null)
        {
            try
            {
                int perm = ContextCompat.checkSelfPermission(owner_, this.permission_);
                // only ask for permission if not already granted
                if (perm == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i(TAG, "permission already Granted");
                    result = true;
                }
                else {
                    Log.i(TAG, "Permission Denied. Requesting permission");
                    ActivityCompat.requestPermissions(this.owner_, new String[]{this.permission_}, this.tag_);
                }
            }
            catch (Exception ex)
            {
                String message = ex.getMessage();
                Log.e(TAG, "Requesting permission failed: " + message);
            }
        }

        return result;
    }

    public void invalidate()
    {
        owner_ = null;
        callback_ = null;
    }
}
