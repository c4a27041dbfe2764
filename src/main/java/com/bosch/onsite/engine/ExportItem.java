/*
 * Tracks one export: which device is exported, which device performs it, the time range, state,
 * error bits and result URLs, plus a display title and subtitle. Status updates from the engine go
 * through updateStatus, which stops changing the item once it is cancelled or failed and then
 * recomputes the title and finished flag. writeExportItem and readExportItem store items as JSON
 * objects that refer to devices by their mId and resolve them back as positions in a supplied
 * device list.
 */
package com.bosch.onsite.engine;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class ExportItem {
    public static final String TAG = "ExportItem";

    public static final int STATE_INVALID = 0;
    public static final int STATE_PENDING = 1;      // Valid, but export has not started yet
    public static final int STATE_ACTIVE = 2;       // Currently being made
    public static final int STATE_FINISHED = 3;     // Success
    public static final int STATE_CANCELLED = 4;    // Cancelled by user
    public static final int STATE_FAILED = 5;       // Error, for details see error below

    // Error bit flags
    public static final int EXPORT_ERROR_NONE = 0;
    /**
     * The bits can combine and hasError tests one at a time; for example, errors 6 holds both
     * START_FAILED and DURING_EXPORT.
     */
    public static final int EXPORT_ERROR_IMPOSSIBLE = 1 << 0;
    public static final int EXPORT_ERROR_START_FAILED = 1 << 1; // Export did not start successfully
    public static final int EXPORT_ERROR_DURING_EXPORT = 1 << 2; // Export was started, but failed during transfer
    public static final int ACCOUNT_ERROR_NO_IP = 1 << 3;
    public static final int ACCOUNT_ERROR_CONNECT_FAILED = 1 << 4;
    public static final int ACCOUNT_ERROR_SETDIR_FAILED = 1 << 5;
    public static final int ACCOUNT_ERROR_WRITE_FAILED = 1 << 6;

    public String mTitle = "";
    public String mSubtitle = "";
    public ArrayList<String> mExportUrls = new ArrayList<String>();
    /**
     * Set once the state passes STATE_ACTIVE and never cleared by this class.
     */
    public boolean mFinished = false;
    /**
     * Only writeExportItem checks it, dropping items that have it set; readExportItem leaves it
     * false.
     */
    public boolean mDeleted = false;
    /**
     * Holds the engine's flags value, not a computed percentage.
     */
    public int mProgress = 0;
    public int mErrors = 0;
    public int mExportId = -1;
    public LobbyDevice mExportedDevice = null;
    public LobbyDevice mExportingDevice = null;
    public Calendar mStartDate = null;
    public Calendar mEndDate = null;
    public int mAccountType = 0;
    public int mState = STATE_INVALID;

    public ExportItem() {
    }

    public ExportItem(LobbyDevice exporter, LobbyDevice representedDevice, int exportId, int state, int flags, int errors, Calendar start, Calendar end) {
        mExportingDevice = exporter;
        mExportedDevice = representedDevice;
        mExportId = exportId;
        mStartDate = start;
        mEndDate = end;
        mState = state;
        mProgress = flags;
        mErrors = errors;
        // Runs last so the title and finished flag match the state just set.
        updateTitle();
    }

    private boolean hasError(int flag) {
        return (mErrors & flag) != 0;
    }

    public void updateStatus(int state, int flags, int errors, String url) {
        // Cancelled or failed items are not updated any more
        if(mState > STATE_FINISHED) {
            return;
        }

        // State, flags and errors are replaced, not merged, so an update with errors 0 clears any
        // earlier error bits.
        mState = state;
        mProgress = flags;
        mErrors = errors;
        // Duplicates are skipped, so repeated updates with the same URL keep one entry. With
        // errors 2 (START_FAILED) the URL is dropped; with errors 4 (DURING_EXPORT) it is still
        // kept.
        if(url != null && !url.isEmpty() && !hasError(EXPORT_ERROR_START_FAILED) && !mExportUrls.contains(url)) {
            // Only add result if it is available and no start error occured
            mExportUrls.add(url);
        }
        updateTitle();

        // Set finished flag once the state is finished, cancelled or failed
        if(mState > STATE_ACTIVE) {
            mFinished = true;
        }
    }

    public void updateTitle() {
        if(mExportedDevice != null) mTitle = mExportedDevice.mName;
        else mTitle = "UNKOWN";

        // Failed and cancelled set a fixed subtitle; every other state keeps the subtitle it
        // already had, which for a new item is empty.
        if(mState == STATE_FAILED ) {
            mSubtitle = "ERROR";
            mFinished = true;
        } else if(mState == STATE_CANCELLED) {
            mSubtitle = "CANCELLED";
            mFinished = true;
        } else if((mState != STATE_ACTIVE) && (mState == STATE_FINISHED)) {
        }

        // Set finished flag once the state is finished, cancelled or failed
        if(mState > STATE_ACTIVE)  {
            mFinished = true;
        }

    }

    public static void writeExportItem(JsonWriter writer, ExportItem e) throws java.io.IOException {
        // Do not store deleted items
        if(!e.mDeleted) {
            writer.beginObject();
            // The keys written here must match the names readExportItem looks for; a renamed key
            // would be skipped on read and its field left at its default.
            writer.name("id").value(e.mExportId);
            writer.name("state").value(e.mState);
            if(e.mExportingDevice != null) {
                // Devices are stored by mId, and readExportItem treats that number as a position
                // in its devices list, so the list must be ordered so that each position equals
                // the device's mId.
                writer.name("exporter").value(e.mExportingDevice.mId);
            } else {
                writer.name("exporter").nullValue();
            }
            if(e.mExportedDevice != null) {
                writer.name("device").value(e.mExportedDevice.mId);
            } else {
                writer.name("device").nullValue();
            }
            if(e.mStartDate != null) {
                // Start and end are omitted when unset, and readExportItem then leaves them null.
                writer.name("start").value(e.mStartDate.getTimeInMillis());
            }
            if(e.mEndDate != null) {
                writer.name("end").value(e.mEndDate.getTimeInMillis());
            }
            writer.name("urls");
            if(e.mExportUrls.isEmpty()) {
                // An empty URL list is written as null rather than as an empty array.
                writer.nullValue();
            } else {
                writer.beginArray();
                for(String url : e.mExportUrls) {
                    writer.value(url);
                }
                writer.endArray();
            }
            writer.endObject();
        }
    }

    public static ExportItem readExportItem(JsonReader reader, ArrayList<LobbyDevice> devices) throws java.io.IOException {
        // Fields missing from the JSON keep the defaults of the no-argument constructor; mErrors,
        // mProgress and mDeleted are never read back.
        ExportItem e = new ExportItem();
        reader.beginObject();
        while(reader.hasNext()) {
            final String name = reader.nextName();
            if( name.equals("id") ) {
                e.mExportId = reader.nextInt();
            } else if( name.equals("state") ) {
                e.mState = reader.nextInt();
            } else if( name.equals("exporter") && (reader.peek() != JsonToken.NULL) ) {
                int devId = reader.nextInt();
                if(devId >= 0 && devId < devices.size()) {
                    e.mExportingDevice = devices.get(devId);
                }
            } else if( name.equals("device") && (reader.peek() != JsonToken.NULL) ) {
                int devId = reader.nextInt();
                if(devId >= 0 && devId < devices.size()) {
                    e.mExportedDevice = devices.get(devId);
                }
            } else if( name.equals("start") ) {
                e.mStartDate = Calendar.getInstance();
                e.mStartDate.setTimeInMillis(reader.nextLong());
            } else if( name.equals("end") ) {
                e.mEndDate = Calendar.getInstance();
                e.mEndDate.setTimeInMillis(reader.nextLong());
            } else if( name.equals("urls") && (reader.peek() != JsonToken.NULL) ) {
                reader.beginArray();
                while(reader.hasNext()) {
                    if(reader.peek() != JsonToken.NULL) {
                        e.mExportUrls.add(reader.nextString());
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Rebuilds the title, subtitle and mFinished from the restored state, since none of them
        // is stored.
        e.updateTitle();
        Log.d(TAG, "Read: " + e.toString());
        return e;
    }

    @Override
    public String toString() {
        String s = "ExportItem[" + mExportId + "]: " + mTitle + " - " + mSubtitle + " nUrls:" + mExportUrls.size() + " state:" + mState + " error:" + mErrors + " finished:" + mFinished + " deleted:" + mDeleted;
        s += "\n Device: ";
        if(mExportedDevice != null) {
            s += "[" + mExportedDevice.mId + "]:" + mExportedDevice.mName;
        }
        s += " ExpDevice: ";
        if(mExportingDevice != null) {
            s += "[" + mExportingDevice.mId + "]:" + mExportingDevice.mName;
        }
        return s;
    }
};
