/*
 * Lets the user change the local password of a site, and reports the result to the hosting
 * activity through SiteEditListener. onAttach gets the listener and the lobby before onCreateView
 * fills the stored-password field. Typing the old password tests it through the listener, which
 * unlocks or locks the new-password pair. Every edit of that pair runs checkNewPassword, which
 * hands the listener either the old and new password or nulls, and sets the match indicator.
 */
package com.bosch.onsite.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.LobbyInfo;

public class SiteEditLocalFragment extends Fragment {

  private final static String TAG = "SiteEditAdvancedFragment";

  /**
   * Host activity, set in onAttach; it supplies the stored password, lobby and password test, and
   * receives changePassword calls.
   */
  SiteEditGeneralFragment.SiteEditListener mSiteEditListener = null;
  /**
   * Fetched in onAttach, and again in onCreateView if it is still null there.
   */
  LobbyInfo mLocalLobby = null;

  EditText mStoredPasswordEditText = null;
  EditText mOldPasswordEditText = null;
  EditText mNewPasswordEditText = null;
  EditText mRepeatPasswordEditText = null;

  /**
   * Decrypted shows whether the old password passed the test; encrypted shows whether the new and
   * repeat fields agree.
   */
  ImageView mDecryptedImageView = null;
  ImageView mEncryptedImageView = null;

  public SiteEditLocalFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.site_edit_local, container, false);

    mStoredPasswordEditText = (EditText) rootView.findViewById(R.id.edit_site_stored_password_edittext);
    mOldPasswordEditText = (EditText) rootView.findViewById(R.id.edit_site_old_password_edittext);
    mNewPasswordEditText = (EditText) rootView.findViewById(R.id.edit_site_new_password_edittext);
    mRepeatPasswordEditText = (EditText) rootView.findViewById(R.id.edit_site_repeat_password_edittext);
    mDecryptedImageView = (ImageView) rootView.findViewById(R.id.edit_site_decrypted_imageview);
    mEncryptedImageView = (ImageView) rootView.findViewById(R.id.edit_site_encrypted_imageview);

    // The pair starts locked, so checkNewPassword sees isEnabled false and reports no change until
    // the old password is proven.
    mNewPasswordEditText.setEnabled(false);
    mRepeatPasswordEditText.setEnabled(false);

    // Null only if the view is built before onAttach; the stored-password field then stays empty.
    if (mSiteEditListener != null) {
      mStoredPasswordEditText.setText(mSiteEditListener.getLobbyPassword());
      if (mLocalLobby == null) {
        mLocalLobby = mSiteEditListener.getLobbyInfo();
      }
    } else {
      Log.e(TAG, "Not yet ATTACHED!");
    }

    mOldPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (mSiteEditListener != null) {
          // Runs on every keystroke. On success the check is rerun, so new-password text typed
          // earlier is reported at once.
          if (mSiteEditListener.testPassword(s.toString())) {
            mDecryptedImageView.setImageResource(R.drawable.ic_state_okay);
            mNewPasswordEditText.setEnabled(true);
            mRepeatPasswordEditText.setEnabled(true);
            checkNewPassword(mNewPasswordEditText.getText().toString(), mRepeatPasswordEditText.getText().toString());
          } else {
            mDecryptedImageView.setImageResource(R.drawable.ic_lock_b);
            mNewPasswordEditText.setEnabled(false);
            mRepeatPasswordEditText.setEnabled(false);
            // The fields are already disabled, so the watchers fired by clearing them call
            // checkNewPassword with change false, withdrawing any pending change.
            mNewPasswordEditText.setText("");
            mRepeatPasswordEditText.setText("");
            // Set after the clearing, because those watcher calls set the encrypted icon to okay
            // for two empty strings.
            mEncryptedImageView.setImageResource(R.drawable.ic_lock_b);
          }
        }
      }
    });

    mNewPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        checkNewPassword(s.toString(), mRepeatPasswordEditText.getText().toString());
      }
    });

    mRepeatPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The arguments are reversed here, which is harmless: a change needs both strings to be
        // equal and non-empty.
        checkNewPassword(s.toString(), mNewPasswordEditText.getText().toString());
      }
    });

    if (mLocalLobby == null) {
      Log.e(TAG, "No LOBBY!");
    }

    return rootView;
  }

  /**
   * Both empty counts as okay, meaning no new password is requested. Otherwise the two strings
   * must be exactly equal (case-sensitive); "abc" against "abC" shows the warning. The activity
   * holds the change only while the old password is proven (the fields are enabled) and the new
   * one is typed twice; otherwise it is withdrawn.
   */
  void checkNewPassword(String pwd1, String pwd2) {
    // Example: enabled, "abc" and "abc" gives change true and changePassword(old, "abc"). "abc"
    // and "" or a locked pair gives changePassword(null, null).
    boolean change = mNewPasswordEditText.isEnabled() && !pwd1.isEmpty() && pwd1.equals(pwd2);
    mSiteEditListener.changePassword(change ? mOldPasswordEditText.getText().toString() : null, change ? pwd1 : null);
    if (pwd1.isEmpty() && pwd2.isEmpty()) {
      mEncryptedImageView.setImageResource(R.drawable.ic_state_okay);
      return;
    }

    if (pwd1.equals(pwd2)) {
      mEncryptedImageView.setImageResource(R.drawable.ic_state_okay);
    } else {
      mEncryptedImageView.setImageResource(R.drawable.ic_state_warn);

    }

  }

  /**
   * Fails with a ClassCastException that names the activity if it does not implement
   * SiteEditListener. It then caches the lobby before any view exists.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mSiteEditListener = (SiteEditGeneralFragment.SiteEditListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement SiteEditListener");
    }
    mLocalLobby = mSiteEditListener.getLobbyInfo();
  }

}
