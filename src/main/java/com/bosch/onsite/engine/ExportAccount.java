/*
 * Describes one export destination account by its type and status codes, and turns them into a
 * short line of detail text taken from string resources. The no-argument constructor leaves the
 * type invalid and the status unknown.
 */
package com.bosch.onsite.engine;

import android.content.res.Resources;

import com.bosch.onsite.R;

public class ExportAccount {
    public static final String TAG = "ExportAccount";

    public static final int TYPE_INVALID = 0;
    public static final int TYPE_FTP = 1;
    public static final int TYPE_DROPBOX = 2;
    public static final int STATUS_UNKOWN = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ACCESS_DENIED = 2;
    public static final int STATUS_ERROR = 3;

    public int mId = 0;
    public int mType = TYPE_INVALID;
    public int mStatus = STATUS_UNKOWN;
    public String mAccountName = "";
    public String mUserName = "";
    public String mURL = "";

    public ExportAccount() {
    }

    public ExportAccount(int id, int type, int status, String accountName, String url, String username) {
        mId = id;
        mType = type;
        mStatus = status;
        mAccountName = accountName;
        mURL = url;
        mUserName = username;
    }

    public String getDetails(Resources res) {
        String details;
        // Status takes precedence over type: an FTP account with STATUS_ERROR shows the error
        // string, not its URL. Only unknown or OK status reaches the type checks, and any type
        // other than FTP or Dropbox, including TYPE_INVALID, gets the unsupported text.
        if(mStatus == STATUS_ACCESS_DENIED) {
            details = res.getString(R.string.export_account_access_denied);
        } else if(mStatus == STATUS_ERROR) {
            details = res.getString(R.string.export_account_error);
        } else if (mType == TYPE_FTP) {
            details = mURL;
        } else if (mType == TYPE_DROPBOX) {
            details = mURL;
        } else {
            details = res.getString(R.string.export_account_unsupported);
        }

        return details;
    }
};
