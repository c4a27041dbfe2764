/*
 * Edits how a site is reached remotely: username, password, host name, SSL flag and external port.
 * Every edit is written through at once. Credentials go through updateCredentials with null for
 * the other part, and the host name and SSL flag go into the LobbyInfo the listener returns. The
 * port is stored in the HTTPS or HTTP external port of mLocalLobby, chosen by its secured flag.
 * The watchers are attached before onCreateView fills the fields, so filling them writes the
 * values straight back.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.LobbyInfo;

public class SiteEditRemoteFragment extends Fragment {

  private final static String TAG = "SiteEditAdvancedFragment";

  SiteEditGeneralFragment.SiteEditListener mSiteEditListener = null;
  /**
   * Cached in onAttach. getPort and setPort read and write ports here.
   */
  LobbyInfo mLocalLobby = null;

  EditText mUsernameEditText = null;
  EditText mPasswordEditText = null;
  EditText mURLEditText = null;
  Switch mSSLSwitch = null;
  EditText mPortEditText = null;

  public SiteEditRemoteFragment() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.site_edit_remote, container, false);

    mUsernameEditText = (EditText) rootView.findViewById(R.id.edit_site_username_edittext);
    mUsernameEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Username only; the password watcher below sends the opposite pair.
        mSiteEditListener.updateCredentials(s.toString(), null);
      }
    });
    mPasswordEditText = (EditText) rootView.findViewById(R.id.edit_site_password_edittext);
    mPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        mSiteEditListener.updateCredentials(null, s.toString());
      }
    });
    mURLEditText = (EditText) rootView.findViewById(R.id.edit_site_url_edittext);
    mURLEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The text is stored as typed, with no parsing or check.
        LobbyInfo lobby = mSiteEditListener.getLobbyInfo();
        lobby.hostname = s.toString();
      }
    });

    mSSLSwitch = (Switch) rootView.findViewById(R.id.edit_site_ssl_switch);
    mPortEditText = (EditText) rootView.findViewById(R.id.edit_site_port_edittext);

    mSSLSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton b, boolean checked) {

        // Rewriting the port text fires the port watcher. The port shown for the new protocol is
        // then also stored for it.
        mSiteEditListener.getLobbyInfo().secured = checked;
        mPortEditText.setText("" + getPort());
      }
    });

    mPortEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Empty, non-numeric or out-of-range text such as "" or "8o" falls back to 0 and is stored
        // as 0. getPort later shows that as 80 or 443.
        int port = 0;
        try {
          port = Integer.parseInt(s.toString());
        } catch (Exception e) {
          Log.e(TAG, "BAD INTEGER exception!");
        }
        setPort(port);
      }
    });

    // Runs after the watchers are set, so these setText calls also push the same credentials back
    // through updateCredentials.
    if (mSiteEditListener != null) {
      mUsernameEditText.setText(mSiteEditListener.getLobbyUsername());
      mPasswordEditText.setText(mSiteEditListener.getLobbyPassword());
      if (mLocalLobby == null) {
        mLocalLobby = mSiteEditListener.getLobbyInfo();
      }
    } else {
      Log.e(TAG, "Not yet ATTACHED!");
    }

    if (mLocalLobby != null) {
      String sIPv4 = "NULLipv4";
      if (mLocalLobby.mIPv4Address != null) {
        sIPv4 = mLocalLobby.mIPv4Address.toString();
      }
      String sIPv6 = "NULLipv6";
      if (mLocalLobby.mIPv6Address != null) {
        sIPv6 = mLocalLobby.mIPv6Address.toString();
      }
      // Logs the host, all four ports and both addresses. Missing addresses show as placeholder
      // strings.
      Log.w(TAG, "got to edit: " + mLocalLobby.hostname + " " + mLocalLobby.mLocalHTTPPort + " "
        + mLocalLobby.mLocalHTTPSPort + " " + mLocalLobby.mExternalHTTPPort + " "
        + mLocalLobby.mExternalHTTPSPort + " " + sIPv4 + " " + sIPv6);
      mURLEditText.setText(mLocalLobby.hostname);
      mSSLSwitch.setChecked(mLocalLobby.secured);
      // This fires the port watcher. A stored port of 0 is therefore written back as 80 or 443 as
      // soon as the view is filled.
      mPortEditText.setText("" + getPort());
    } else {
      Log.e(TAG, "No LOBBY!");
    }

    return rootView;
  }

  /**
   * Returns the external port for the current protocol, or 0 with a warning when no lobby is
   * cached. Example: secured with mExternalHTTPSPort 0 gives 443; unsecured with mExternalHTTPPort
   * 8080 gives 8080.
   */
  private int getPort() {
    int port = 0;
    if (mLocalLobby == null) {
      Log.w(TAG, "Can not retrieve port from null mLocalLobby!");
    } else {
      if (mLocalLobby.secured) {
        port = mLocalLobby.mExternalHTTPSPort;
      } else {
        port = mLocalLobby.mExternalHTTPPort;
      }
      // fall back to the default port of the protocol
      if (port == 0) {
        if (mLocalLobby.secured) {
          port = 443;
        } else {
          port = 80;
        }
      }
    }
    return port;
  }

  /**
   * Writes only the port of the protocol currently selected. Toggling SSL first therefore switches
   * which field later edits reach.
   */
  private void setPort(int port) {
    if (mLocalLobby == null) {
      Log.w(TAG, "Can not set port to null mLocalLobby!");
    } else {
      if (mLocalLobby.secured) {
        mLocalLobby.mExternalHTTPSPort = port;
      } else {
        mLocalLobby.mExternalHTTPPort = port;
      }
    }
  }


  /**
   * Besides casting the activity, it caches the lobby before onCreateView, so the fields can be
   * filled on first display.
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
