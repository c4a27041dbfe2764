/*
 * Hosts the app's main screen on top of the toolkit activity. It ties push-notification setup to
 * the lifecycle, shows a dialog when a permission request is denied, and reads, lists or clears
 * credentials kept per UUID in the legacy ".auth" shared-preferences file. onCreate asks for
 * notification permission, initialises Firebase and builds a receiver whose tokens go to native
 * code. Each onResume registers that receiver and dispatches any alarm or remote-portal data
 * carried by the launching intent, and onDestroy unregisters it.
 */
package com.bosch.onsite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.bosch.app_toolkit.PermissionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;

public class MainActivity extends com.bosch.app_toolkit.MainActivity {

    static private String TAG = "videosecurity.MainActivity";

    public MainActivity() {
        Log.v(TAG, "Creating MainActivity");
    }


    /**
     * Label for the positive button of the permission-denied dialog, set in onCreate before any
     * dialog can be built.
     */
    private String                  okButtonTitle_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okButtonTitle_ = "OK";

        PushNotificationUtils.askNotificationPermission(this);

        PushNotificationUtils.initFirebase();
        // The receiver is only built here; it starts receiving once onResume registers it, and
        // each token it receives is forwarded to sendTokenToNativeCode.
        PushNotificationUtils.initializeBroadcastReceiver((token) -> sendTokenToNativeCode(token));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens at every resume, and the matching unregister is in onDestroy.
        PushNotificationUtils.registerBroadCastReceiver(this);
        handleAlarmId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered at each resume is released, and dropped so that the next
        // activity's receiver hands tokens to that activity. Failures are printed and ignored.
        try {
            unregisterReceiver(PushNotificationUtils.getMyPushNotificationReceiver());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PushNotificationUtils.setMyPushNotificationReceiver(null);
    }

    @Override
    public void onPermissionHandled(PermissionHandler handler, boolean allowed) {

        // Only a denial produces UI; the OK listener is empty, so pressing the button just closes
        // the dialog.
        if (!allowed) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            final String message = handler.getMessage();
            // An empty message means the handler has no text to explain the denial, so an error is
            // logged instead of showing a blank dialog.
            if (!message.isEmpty()) {
                new AlertDialog.Builder(this, R.style.VideoSecurityAlertDialog)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(okButtonTitle_, okListener)
                        .show();

            } else {
                Log.e(TAG, "Unintended requestCode detected");
            }
        }
    }


    public boolean checkRecordAudioPermission(long requestCode, String reasoning) {
        // requestCode is not passed on; the handler is created with a null first argument and its
        // requestPermission result is returned.
        return addPermissionHandler(null, Manifest.permission.RECORD_AUDIO, reasoning).requestPermission();
    }


    /// Credentials read from legacy shared preferences

    public class LegacyCredentials {
        /**
         * The UUID is kept as its two 64-bit halves; username and password stay null until a
         * reader fills them.
         */
        public LegacyCredentials(UUID uuid) {
            uuid_least = uuid.getLeastSignificantBits();
            uuid_most = uuid.getMostSignificantBits();
        }

        long uuid_least;
        long uuid_most;
        String username;
        String password;
    }

    /**
     * Reads the keys "<uuid>_usr" and "<uuid>_pwd" and uses empty strings for a key that is
     * absent.
     */
    public LegacyCredentials getCredentialsFromLegacySharedPreferences(UUID uuid) {
        LegacyCredentials credentials = new LegacyCredentials(uuid);

        // this filename must not change if we want to be able to read from the legacy store.
        SharedPreferences preferences = this.getSharedPreferences(".auth", MODE_PRIVATE);
        if (preferences != null) {
            String uuid_string = uuid.toString();
            credentials.username = preferences.getString(uuid_string + "_usr", "");
            credentials.password = preferences.getString(uuid_string + "_pwd", "");
        }
        return credentials;
    }

    /**
     * Groups every entry of the store by the UUID before the underscore and returns one
     * LegacyCredentials per UUID, or null when the store has no entries.
     */
    public LegacyCredentials[] dumpCredentialsFromLegacySharedPreferences() {

        // this filename must not change if we want to be able to read from the legacy store.
        SharedPreferences preferences = this.getSharedPreferences(".auth", MODE_PRIVATE);
        if (preferences != null) {
            Map<String,?> entries = preferences.getAll();
            if (entries.size() > 0) {
                Map<UUID, LegacyCredentials> credentials_map = new HashMap<>();
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    String key_string = entry.getKey();
                    int key_size = key_string.length();
                    int split_position = key_string.indexOf('_');
                    // A key with no underscore (index -1) or with a leading one (index 0) is
                    // skipped; for "<uuid>_pwd", 40 characters long, the split is at 36, giving
                    // the 36-character UUID and "pwd".
                    if (split_position <=0 || split_position >= key_size) continue;

                    String uuid_string = key_string.substring(0, split_position);
                    String usr_or_pwd = key_string.substring(split_position + 1, key_size);

                    // UUID.fromString throws IllegalArgumentException on a prefix that is not a
                    // valid UUID, and this ends the whole dump.
                    UUID camera_uuid = UUID.fromString(uuid_string);
                    if (camera_uuid == null) continue;

                    Object value = entry.getValue();
                    if (value == null) continue;

                    LegacyCredentials credentials = credentials_map.get(camera_uuid);
                    if (credentials == null) {
                        credentials = new LegacyCredentials(camera_uuid);
                        credentials_map.put(camera_uuid, credentials);
                    }

                    // A suffix other than "usr" or "pwd" still creates an entry for its UUID but
                    // leaves both fields null.
                    if (usr_or_pwd.equals("usr")) {
                        credentials.username = value.toString();
                    } else if (usr_or_pwd.equals("pwd")) {
                        credentials.password = value.toString();
                    }
                }
                return credentials_map.values().toArray(new LegacyCredentials[credentials_map.size()]);
            }
        }
        return null;
    }

    public boolean deleteLegacySharedPreferences() {
        boolean ok = false;
        // this filename must not change if we want to be able to read from the legacy store.
        SharedPreferences preferences = this.getSharedPreferences(".auth", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously and returns whether the cleared store was saved, so
                // the result reflects the write.
                ok = editor.clear().commit();
            }
        }
        return ok;
    }

    private void handleAlarmId() {
        String alarmId = PushNotificationUtils.getAlarmId(getIntent());
        if (alarmId != null) {
            // An alarm id takes priority, and remote-portal ids are checked only when no alarm id
            // is present.
            onPushNotificationReceived(alarmId);
        } else {
            Pair<String, String> remotePortalIds = PushNotificationUtils.getRemotePortalIds(getIntent());
            if (remotePortalIds != null) {
                onPushNotificationRemotePortalReceived(remotePortalIds.getFirst(), remotePortalIds.getSecond());
            }
        }
        // With "payload" removed, a later resume that sees this same intent finds no such extra.
        getIntent().removeExtra("payload");
    }
}
