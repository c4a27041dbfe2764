/*
 * Extends the toolkit activity with a permission-denial dialog, a record-audio permission request,
 * and access to credentials kept in the ".auth" shared preferences. That file holds one entry per
 * field under keys "<uuid>_usr" and "<uuid>_pwd". The get method reads one UUID's pair, the dump
 * method regroups every entry by UUID, and the delete method clears the whole file.
 */
package com.bosch.videosecurity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.bosch.app_toolkit.PermissionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends com.bosch.app_toolkit.MainActivity {
  static private String TAG = "videosecurity.MainActivity";
  private String okButtonTitle_;

  public MainActivity() {
    super();

    Log.v(TAG, "Creating MainActivity");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The denial dialog below uses this title, and it is null until onCreate has run.
    okButtonTitle_ = "OK";
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPermissionHandled(PermissionHandler permissionHandler, boolean hasPermission) {
    // Only a denial is handled. A non-empty message from the handler is shown in a dialog whose
    // button just dismisses it, and an empty message is only logged.
    if (!hasPermission) {
      DialogInterface.OnClickListener close_cb = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Nothing to do.
        }
      };

      String message = permissionHandler.getMessage();
      if (!message.isEmpty()) {
        (new AlertDialog.Builder(this, R.style.VideoSecurityAlertDialog))
          .setTitle(R.string.app_name)
          .setMessage(message)
          .setPositiveButton(okButtonTitle_, close_cb)
          .show();
      } else {
        Log.e(TAG, "Unintended requestCode detected");
      }
    }
  }

  public boolean checkRecordAudioPermission(long ptr, String rationale) {
    return addPermissionHandler(null, Manifest.permission.RECORD_AUDIO, rationale)
            .requestPermission();
  }

  /**
   * Holds the UUID as its two 64-bit halves plus the stored strings. username and password stay
   * null unless a lookup fills them.
   */
  public class LegacyCredentials {
    public LegacyCredentials(UUID uuid) {
      uuid_least = uuid.getLeastSignificantBits();
      uuid_most = uuid.getMostSignificantBits();
    }
    long uuid_most;
    long uuid_least;
    String username;
    String password;
  }

  public LegacyCredentials getCredentialsFromLegacySharedPreferences(UUID uuid) {
    LegacyCredentials credentials = new LegacyCredentials(uuid);

    SharedPreferences sharedPreferences = getSharedPreferences(".auth", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      String key = uuid.toString();

      // Missing keys yield empty strings, not null.
      credentials.username = sharedPreferences.getString(key + "_usr", "");
      credentials.password = sharedPreferences.getString(key + "_pwd", "");
    }

    return credentials;
  }

  public LegacyCredentials[] dumpCredentialsFromLegacySharedPreferences() {
    SharedPreferences sharedPreferences = getSharedPreferences(".auth", Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      Map<String, ?> all_prefs = sharedPreferences.getAll();
      if (all_prefs.size() > 0) {
        Map<UUID, LegacyCredentials> credentials_dict = new HashMap<UUID, LegacyCredentials>();

        Set<? extends Map.Entry<String, ?>> entry_set = all_prefs.entrySet();
        for (Map.Entry<String, ?> entry : entry_set) {
          String key = entry.getKey();

          int length = key.length();
          // UUID strings contain hyphens but no underscore, so the first '_' ends the UUID. For
          // example, "123e4567-e89b-12d3-a456-426614174000_pwd" gives a 36-character UUID and
          // entry type "pwd". Keys with no '_' (-1) or starting with one (0) are skipped.
          int index_separator = key.indexOf('_');

          if (index_separator <= 0 || index_separator >= length)
            continue;

          String uuid_string = key.substring(0, index_separator);
          String entry_type = key.substring(index_separator + 1, length);
          // A prefix that is not a valid UUID makes fromString throw IllegalArgumentException,
          // which is not caught here.
          UUID uuid = UUID.fromString(uuid_string);

          if (uuid == null)
            continue;

          Object value = entry.getValue();

          if (value == null)
            continue;

          // Both fields of one UUID land in a single object. An entry type other than usr or pwd
          // still creates one with null fields.
          LegacyCredentials credentials = credentials_dict.get(uuid);
          if (credentials == null) {
            credentials = new LegacyCredentials(uuid);
            credentials_dict.put(uuid, credentials);
          }

          if (entry_type.equals("usr"))
            credentials.username = value.toString();
          else if (entry_type.equals("pwd"))
            credentials.password = value.toString();
        }

        // Collect all credentials from the dictionary and return them:
        return credentials_dict.values().toArray(new LegacyCredentials[credentials_dict.size()]);
      }
    }

    // An empty or missing preferences file yields null rather than an empty array.
    return null;
  }

  public boolean deleteLegacySharedPreferences() {
    SharedPreferences sharedPreferences = getSharedPreferences(".auth", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      // commit writes synchronously and reports whether the cleared file was saved. A null
      // preferences object or editor gives false.
      if (editor != null)
        return editor.clear().commit();
    }

    return false;
  }

}
