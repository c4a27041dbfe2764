/*
 * Drives the sign-in screen for one lobby: it reads the Intent to decide between a saved lobby (by
 * UUID) and a remote URL, fills the form, and hands the credentials to the shared Engine. Engine
 * answers through onLoginEvent with numeric status codes, which update the status label, progress
 * bar and inputs. A success code leads to finishedLoadingLobby, which saves credentials, settles
 * the lobby zone and opens LobbyActivity. Certificate callbacks may show an approval dialog and
 * retry the login. The remember switch is guarded by a storage-encryption check with its own
 * dialog and settings round trip.
 */
package com.bosch.onsite.app;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.bitmap.ThumbLoader;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyInfo;
import com.bosch.onsite.gui.HelpLayout;

import java.util.UUID;

public class LoginActivity extends FragmentActivity
	implements TextView.OnEditorActionListener,
			   Engine.OnLoginEventListener,
			   Engine.OnCertificateListener
{

	/**
	 * How the Intent was read: LoadFromFile when the extras name a known saved lobby, LoadRemote
	 * when they carry a URL, Invalid otherwise.
	 */
	enum LoginType {
		LoadFromFile,
		LoadRemote,
		Invalid
	}
	public static final String TAG = "LoginActivity";

	/**
	 * Bundle key used to carry the certificate-list flag across recreation.
	 */
	static final String STATE_CERTIFICATE_LIST_VISIBLE = "certificate_list_visible";
	static final int CERTIFICATE_APPROVAL_REQUEST = 1;
	static final int ENCRYPTION_ACTIVATION_REQUEST = 2;

	/**
	 * Once true, turning the remember switch on no longer checks storage encryption; it lives only
	 * as long as this instance, since it is not saved in the bundle.
	 */
	private boolean mNoEncryptionRiskAccepted = false;

	private Switch mRememberSwitch;
	private TextView mSiteURLLabel;
	private TextView mStateLabel;
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private ImageView mSiteImageView;
	private ProgressBar mSiteProgressBar;
	private Button mLoginButton;
	private Intent mShowLobbyIntent;

	private InputMethodManager mInputManager;

	private CertificateListFragment mCertificateList;
	private boolean mCertificateListVisible = false;
	/**
	 * Last status code from Engine; onCertificateApproved reads it to decide whether to retry.
	 */
	private int mLoginStatus;

	private AlertDialog mNoEncryptionAlertDialog;
	private AlertDialog mMaxDevicesAlertDialog;
	private AlertDialog mSelectZoneDialog;
	private DevicePolicyManager mDPM;

	/**
	 * Reached from onCreate before determineLoginType, which looks lobbies up through it.
	 */
	Engine mEngine = null; // initialized in onCreate

	LoginType mLoginType = LoginType.Invalid;
	/**
	 * Lobby found by UUID in determineLoginType; finishedLoadingLobby later replaces it with the
	 * lobby Engine reports, and the credential keys come from its uuid.
	 */
	LobbyInfo mLocalLobby = null;
	String mRemoteUrl = null;
	boolean mRemoteSsl = false;
	String mUsername = "";
	String mPassword = "";
	private HelpLayout mHelpLayout = null;

	// Determine Login mode from the Intent Extras 
	protected LoginType determineLoginType() {
		// A uuid extra wins over a url extra: if both are present, the url is never read, even
		// when the lobby lookup fails and the result stays Invalid.
		LoginType type = LoginType.Invalid;

		// Check for Local (existing) Lobby
		String sUUID = getIntent().getStringExtra("uuid");
		if (sUUID != null) {
			Log.d(TAG, "Opening Lobby with UUID: " + sUUID);
			// UUID.fromString throws IllegalArgumentException on a malformed string, so a bad uuid
			// extra ends onCreate with an exception rather than Invalid.
			UUID uuid = UUID.fromString(sUUID);
			mLocalLobby = this.mEngine.findSite(uuid);
			if ((uuid != null) && (mLocalLobby != null)) {
				type = LoginType.LoadFromFile;
			}
			return type;
		}

		// Check for Remote Lobby Connection otherwise
		mRemoteUrl = getIntent().getStringExtra("url");
		if (mRemoteUrl != null) {
			// The ssl extra defaults to false when it is absent.
			mRemoteSsl = getIntent().getBooleanExtra("ssl", false);
			Log.d(TAG, "Connecting to Lobby with URL: " + mRemoteUrl + " (SSL:" + mRemoteSsl + ")");
			type = LoginType.LoadRemote;
			return type;
		}
		
		Log.e(TAG, "ERROR in starting LoginActivity Missing or incosistent Intent extras! (uuid OR url MUST be set)");
		return type;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the certificate-list flag is restored; the fragment itself is found again by tag
		// further down.
		if (savedInstanceState != null) {
			mCertificateListVisible = savedInstanceState.getBoolean(STATE_CERTIFICATE_LIST_VISIBLE);
		}

		Utils.styleActionBar(getActionBar(), getTitle().toString(), 0);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mShowLobbyIntent = new Intent(this, LobbyActivity.class);

		mEngine = Engine.getInstance(this);
		// Must run after Engine.getInstance, because it calls mEngine.findSite.
		mLoginType = determineLoginType();

		setContentView(R.layout.site_login);

		mSiteURLLabel = (TextView)findViewById(R.id.site_label);

		mSiteProgressBar = (ProgressBar)findViewById(R.id.login_progress_bar);
		// When the layout has no view with the first id, findViewById returns null and the second
		// id is used.
		if (mSiteProgressBar == null) {
			mSiteProgressBar = (ProgressBar)findViewById(R.id.site_item_progress);
		}
		
		mSiteImageView = (ImageView)findViewById(R.id.site_item_button);

		mStateLabel = (TextView)findViewById(R.id.login_state_label);

		mUsernameEditText = (EditText)findViewById(R.id.login_username_edittext);
		mPasswordEditText = (EditText)findViewById(R.id.login_password_edittext);
		mRememberSwitch = (Switch)findViewById(R.id.login_remember_switch);
		// The switch is set here and in loadCredentials before its listener is attached, so
		// restoring stored credentials never opens the encryption dialog.
		mRememberSwitch.setChecked(false);
		
		// Configure Screen (also using previously stored credentials)
		boolean bSecure = false;
		if (mLoginType == LoginType.LoadFromFile) {
			mSiteURLLabel.setText(mLocalLobby.name);
			if (mLocalLobby.hasThumb) {
				int w = getResources().getDimensionPixelSize(R.dimen.site_item_width);
				int h = getResources().getDimensionPixelSize(R.dimen.site_item_height);				
				mSiteImageView.setImageBitmap(ThumbLoader.loadScaledLobbyThumb(mEngine, mLocalLobby, w, h));
			} else {
				mSiteImageView.setImageBitmap(null);
			}
			bSecure = mLocalLobby.secured;

			// Fills mUsername and mPassword, which the edit texts take below; remote logins keep
			// the empty defaults.
			loadCredentials();
		}
		else if (mLoginType == LoginType.LoadRemote) {
			mSiteURLLabel.setText(mRemoteUrl);
			if (mRemoteUrl.contains("https"))
				bSecure = true;
		}

		int iconlock = 0;
		if (bSecure) {
			iconlock = R.drawable.ic_lock; 
		}

		mSiteURLLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_site_remote, 0, iconlock, 0);

		// Remote URL logins have no mLocalLobby, so they always get the blue banner.
		if ((mLocalLobby != null) && (!mLocalLobby.remote)) {	// Background only for local Sites grey, otherwise blue
			mSiteURLLabel.setBackgroundResource(R.drawable.img_item_banner_grey);
		} else {
			mSiteURLLabel.setBackgroundResource(R.drawable.img_item_banner_blue);
		}

		mUsernameEditText.setText(mUsername);
		mPasswordEditText.setText(mPassword);

		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		mRememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a change to on is checked, so turning the switch off never shows the
				// dialog.
				if (isChecked && !mNoEncryptionRiskAccepted) {
					int encryptionStatus = mDPM.getStorageEncryptionStatus();

					switch (encryptionStatus) {
						case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
						case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE: {
							// The dialog is built later in onCreate; that works because this
							// listener only runs on user input after onCreate returns.
							mNoEncryptionAlertDialog.show();
						} break;

						case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
						case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE: {
							// all good, nothing to do
						} break;
					}
				}
			}
		});

		mLoginButton = (Button)findViewById(R.id.login_login_button);
		mLoginButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUsername = mUsernameEditText.getText().toString();
				mPassword = mPasswordEditText.getText().toString();
				
				// The done key path below skips this certificate check and goes straight to
				// startLogin.
				mEngine.checkCertificates();
				startLogin();
			}
		});

		mPasswordEditText.setOnEditorActionListener(this);

		setInputEnabled(true);

		// A list shown before recreation comes back with the fragment manager and is kept.
		mCertificateList = (CertificateListFragment) getFragmentManager().findFragmentByTag("certificates");
		// Looked up with the same "certificates" tag that onCertificatePending uses when showing
		// it, so a dialog restored after rotation is reused instead of duplicated.
		if (mCertificateList == null) {
			// Create certificate approval fragment and keep it ready to show
			mCertificateList = new CertificateListFragment();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.key_login_controller_status_warn_max_num_devices_exceeded_msg)
			   .setTitle(R.string.key_login_controller_status_warn_max_num_devices_exceeded_title)
			   .setPositiveButton(R.string.key_dismiss_alert, new DialogInterface.OnClickListener() {

			       public void onClick(DialogInterface dialog, int id) {
			    	   // Nothing else to do here, dialog dismissed by default
			       }
			   });
		mMaxDevicesAlertDialog = builder.create();
		mMaxDevicesAlertDialog.setCanceledOnTouchOutside(false);

		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.remember_user_no_encryption_alert_message)
			   .setTitle(R.string.remember_user_no_encryption_alert_title)
			   .setNegativeButton(R.string.remember_user_no_encryption_alert_result_cancel, new DialogInterface.OnClickListener() {

			       public void onClick(DialogInterface dialog, int id) {
			          mRememberSwitch.setChecked(false);
			       }
			   })
			   .setNeutralButton(R.string.remember_user_no_encryption_alert_result_open_settings, new DialogInterface.OnClickListener() {

			       public void onClick(DialogInterface dialog, int id) {
			           // The result comes back in onActivityResult, which rechecks encryption and
			           // shows this dialog again if it is still off.
			           startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), ENCRYPTION_ACTIVATION_REQUEST);
			       }
			   })
			   .setPositiveButton(R.string.remember_user_no_encryption_alert_result_okay, new DialogInterface.OnClickListener() {

			       public void onClick(DialogInterface dialog, int id) {
			           // Button handlers run before the dismiss listener, so the flag is already
			           // true when onDismiss checks it and the switch stays on.
			           mNoEncryptionRiskAccepted = true;
			       }
			   });
		mNoEncryptionAlertDialog = builder.create();
		mNoEncryptionAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs after every button, including the settings one, and turns the switch off
				// unless the risk was accepted or encryption is active or activating.
				int encryptionStatus = mDPM.getStorageEncryptionStatus();

				if (!mNoEncryptionRiskAccepted) {
					switch (encryptionStatus) {
						case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
						case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING: {
							// all good, nothing to do
						} break;

						default: {
							mRememberSwitch.setChecked(false);
						} break;
					}
				}
			}
		});
		mNoEncryptionAlertDialog.setCanceledOnTouchOutside(false);

		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.key_loginsystem_network_zone_selection_message)
			   .setTitle(R.string.key_loginsystem_network_zone_selection_title)
			   .setNegativeButton(R.string.key_loginsystem_network_zone_selection_local_button_title, new DialogInterface.OnClickListener() {

			       public void onClick(DialogInterface dialog, int id) {
			    	   // select for local connection
			    	   if (mLocalLobby != null) {
			    		   // Both zone buttons re-enter finishedLoadingLobby, which applies its
			    		   // forcing rules again before opening the lobby.
			    		   mLocalLobby.zone = 1;
			    	   }

			    	   finishedLoadingLobby(mLocalLobby);
			       }
			   })
			   .setPositiveButton(R.string.key_loginsystem_network_zone_selection_remote_button_title, new DialogInterface.OnClickListener() {

			       public void onClick(DialogInterface dialog, int id) {
			    	   // select for remote connection
			    	   if (mLocalLobby != null) {
			    		   mLocalLobby.zone = 2;
			    	   }

			    	   finishedLoadingLobby(mLocalLobby);
			       }
			   });
		mSelectZoneDialog = builder.create();
		mSelectZoneDialog.setCanceledOnTouchOutside(false);

		// Login events are received from here until onDestroy, while certificate events are
		// received only between onResume and onPause.
		mEngine.addOnLoginEventListener(this);
		initHelp();
	}

	protected void setInputEnabled(boolean bEnabled) {
		mRememberSwitch.setEnabled(bEnabled);
		mPasswordEditText.setEnabled(bEnabled);
		mUsernameEditText.setEnabled(bEnabled);
		// The button stays enabled even when false is passed; only the switch and the two fields
		// follow the argument.
		mLoginButton.setEnabled(true); // allows trying again...
	}

	/**
	 * Sends the current mUsername and mPassword to Engine; results arrive later through
	 * onLoginEvent. With an Invalid type only the progress bar is shown.
	 */
	public void startLogin() {
		mSiteProgressBar.setVisibility(View.VISIBLE);
		switch (mLoginType) {
			case LoadFromFile:
				mEngine.loadLobby(mLocalLobby, mUsername, mPassword);
				break;
			case LoadRemote:
				mEngine.connectLobby(mRemoteUrl, mUsername, mPassword);
				break;
		}
	}

	@Override
	protected void onResume() {
		   super.onResume();
		   // Registered before checkCertificates so that pending certificates found by that call
		   // reach onCertificatePending.
		   mEngine.addOnCertificateListener(this);

		   setInputEnabled(true);
		   mEngine.checkCertificates();
		   // Every resume starts a login attempt with whatever credentials are held, including
		   // those loaded from preferences in onCreate.
		   startLogin();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    mEngine.removeOnCertificateListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		mEngine.removeOnLoginEventListener(this);
	}

	/*==================================================================================
	 * OPTIONS MENU
	 *==================================================================================*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
				// Home and help return at once and skip the superclass, while about and force-exit
				// fall through to it below.
				return true;
			case R.id.action_help:
     			// The layout was added hidden by initHelp in onCreate, so it already exists here.
     			mHelpLayout.setVisibility(View.VISIBLE);
				return true;
			case R.id.action_about:
				startActivity(new Intent(this, AboutActivity.class));
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				break;
			case R.id.debug_force_exit: {
				Log.d(TAG, "CALLING Finish on main Activity - NEXT SHOULD BE OnDestroy!");
				finish();
			} break;

			default: {
			} break;
		}

		handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Password EditText Done Button
	 *
	 * @param v TextView
	 * @param actionId Integer with actionId
	 * @param event KeyEvent
	 * @return boolean
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		// Only the done action logs in; other editor actions return false so the default handling
		// applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Log.d(TAG, "IME_ACTION_DONE!");
			mUsername = mUsernameEditText.getText().toString();
			mPassword = mPasswordEditText.getText().toString();

			startLogin();
			handled = true;
		}

		return handled;
	}

	/**
	 * This method is called by Engine via a registered OnCertificateListener interface.
	 *
	 */
	@Override
	public void onCertificatePending(int numCerts) {

		if (mCertificateList != null) {
			// The list is told to refresh even when it is already showing.
			mCertificateList.notifiyCertificatesChanges();

			if ((numCerts > 0) && !mCertificateList.isAdded()) {
				mCertificateList.show(getFragmentManager(), "certificates");
				// Running the transaction now makes isAdded true straight away, so a second
				// callback arriving soon after does not show the dialog twice.
				getFragmentManager().executePendingTransactions();
				mCertificateListVisible = true;
			}
		}
	}

	/**
	 * This method is called by Engine via a registered OnCertificateListener interface.
	 * 
	 */
	@Override
	public void onCertificateApproved(int numApproved) {

		// Retries only when the last login event was code 3 and at least one certificate was
		// approved; other statuses wait for the user.
		if (mLoginStatus == 3 && numApproved > 0) { 
			startLogin();
		}
	}

	/**
	 * Save UI state changes to the savedInstanceState.
	 * This bundle will be passed to onCreate if the process is
	 * killed and restarted.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Written before the superclass call so the flag is stored with the rest of the state.
		savedInstanceState.putBoolean(STATE_CERTIFICATE_LIST_VISIBLE, mCertificateListVisible);

		super.onSaveInstanceState(savedInstanceState);
	}

	private void finishedLoadingLobby(LobbyInfo lby) {

		// A null lobby ends here, which also covers a zone button pressed while mLocalLobby is
		// null.
		if ((mEngine == null) || (lby == null)) return;

		mLocalLobby = lby;
		// Runs before the zone rules and only saves when the remember switch is on.
		storeCredentials();
		
		// Worked cases: remote on Wi-Fi gives zone 2; saved lobby on Wi-Fi gives 1; either on a
		// MOBILE connection gives 2. Only an Invalid login type off MOBILE keeps the lobby's own
		// zone.
		if (mLoginType == LoginType.LoadRemote) {
			lby.zone = 2; // force for remote	
		}

		if (mEngine.getConnectionType() == Engine.EConnectionType.MOBILE) {
			lby.zone = 2; // force for remote
		}
		else if (mLoginType == LoginType.LoadFromFile) {
			lby.zone = 1; // force for local
		}

		// Zone 0 leaves the choice to the user through the zone dialog, whose buttons call back
		// here.
		if (lby.zone == 0) {
			mSelectZoneDialog.show();
		}
		else {
			startActivity(mShowLobbyIntent);
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
		}
	}

	@Override
	public void onLoginEvent(LobbyInfo lby, int lobbyevent) {
		// Stored before the switch so later certificate callbacks see the latest code.
		mLoginStatus = lobbyevent;

		Log.d(TAG, "LobbyLogin status "+mLoginStatus);

		switch (mLoginStatus) {
			case 0: {
				mStateLabel.setText(R.string.key_login_controller_status_pending);
				mSiteProgressBar.setVisibility(View.VISIBLE);
				setInputEnabled(true);
			} break;

			case 1: {
				if (mLoginType == LoginType.LoadFromFile) {					
					// The zone set here is decided again in finishedLoadingLobby when code 10
					// arrives.
					lby.zone = 2;			// ALLOW REMOTE CONNECTIONS by default
					// LocalLobbies may be used to select reach between local/remote (allow both if possible)
				}
			} break;

			case 2: {
				mStateLabel.setText(R.string.key_login_controller_status_authentication_failed);
				
				mSiteProgressBar.setVisibility(View.INVISIBLE);
				setInputEnabled(true);
			} break;

			case 3: {
				mStateLabel.setText(R.string.key_login_controller_status_timeout);

				mSiteProgressBar.setVisibility(View.INVISIBLE);
				setInputEnabled(true);
			} break;

			case 4: {
				mStateLabel.setText(R.string.key_login_controller_status_dnslookup_failed);

				mSiteProgressBar.setVisibility(View.INVISIBLE);
				setInputEnabled(true);
			} break;

			case 5: {
				mStateLabel.setText(R.string.key_login_controller_status_unsupported);

				mSiteProgressBar.setVisibility(View.INVISIBLE);
				setInputEnabled(true);
			} break;

			case 6: {
				mStateLabel.setText(R.string.key_login_controller_status_integrity_error);

				mSiteProgressBar.setVisibility(View.INVISIBLE);
				setInputEnabled(true);
			} break;

			case 7: {
				mStateLabel.setText(R.string.key_login_controller_status_unsupported_no_transcoding_service);

				mSiteProgressBar.setVisibility(View.INVISIBLE);
				setInputEnabled(true);
			} break;

			case 8: {
				// The error text is shown only when a login was visibly in progress, and the
				// inputs are left as they are.
				if (mSiteProgressBar.getVisibility() == View.VISIBLE) {
					mStateLabel.setText(R.string.key_login_controller_status_error);
				}

				mSiteProgressBar.setVisibility(View.INVISIBLE);

			} break;

			case 10: {
				// Code 10 is the only path that leads to LobbyActivity.
				finishedLoadingLobby(lby);
				
			} break;

			case 14: {
				// Shows the dialog without hiding the progress bar or changing the inputs.
				mMaxDevicesAlertDialog.show();
			} break;

			default: {
				Log.d(TAG, "UNHANDLED LobbyLogin callbackEvent: " + mLoginStatus);
			} break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case ENCRYPTION_ACTIVATION_REQUEST: {
				// Settings reports no result code worth checking, so the storage encryption status
				// is read again instead.
				int encryptionStatus = mDPM.getStorageEncryptionStatus();

				switch (encryptionStatus) {
					case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
					case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE: {
						mNoEncryptionAlertDialog.show();
					} break;

					case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
					case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE: {
						// all good, nothing to do
					} break;
				}
			} break;

			default: {
				// Nothign else actually handled here, returned from external activity
			}
		}
	}

	void loadCredentials() {
		// Private preferences file; each lobby uses two keys, its uuid with "_usr" and with
		// "_pwd", both defaulting to "".
		SharedPreferences sharedPref = getSharedPreferences(".auth", Context.MODE_PRIVATE);
		String sKey = mLocalLobby.uuid.toString();
		Log.d(TAG, "Loading credentials for "+sKey);
		mUsername = sharedPref.getString(sKey+"_usr", "");
		mPassword = sharedPref.getString(sKey+"_pwd", "");
		// Either stored value being non-empty turns the switch on, so later logins save the
		// credentials again.
		if (!mUsername.isEmpty() || !mPassword.isEmpty()) {
			mRememberSwitch.setChecked(true);
		}
	}
	
	void storeCredentials() {
		// A switch turned off does not remove values that were saved earlier.
		if (!mRememberSwitch.isChecked()) {
			Log.d(TAG, "Not storing credentials - User didn't enable switch.");
			return;
		}

		if (mLocalLobby != null) {
			SharedPreferences sharedPref = getSharedPreferences(".auth", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			String sKey = mLocalLobby.uuid.toString();
			Log.d(TAG, "Storing credentials for "+sKey);
			editor.putString(sKey+"_usr", mUsername);
			editor.putString(sKey+"_pwd", mPassword);
			// commit writes synchronously, so the values are stored before LobbyActivity starts.
			editor.commit();
		} else {
			Log.d(TAG, "Not storing credentials - no LobbyFile yet.");
		}
	}
	
    private void initHelp() {
		
		this.mHelpLayout = new HelpLayout(this);

		// Hook up help layout to the activity via root view group
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
		ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		root.addView(mHelpLayout, layParams);

		// Hide after added
		mHelpLayout.setVisibility(View.GONE);

	}
	
	
}
