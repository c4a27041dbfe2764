package com.bosch.onsite.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyInfo;
import com.bosch.onsite.gui.HelpLayout;

/**
 * The Class LobbyActivity.
 * 
 */
public class LobbyActivity extends FragmentActivity implements Engine.OnCertificateListener,
		LobbyListFragment.SettingsUriProvider {

	public static final String TAG = "LobbyActivity";
	public static final int LOBBY_LOGIN_REQUEST = 1;
	Engine mEngine = null;
	String mRemoteUrl;

	AlertDialog mSettingsAlertDialog = null;
	Uri mSettingsUri = null;
	AlertDialog mLeaveAlertDialog = null;
	CertificateListFragment mCertificateList = null;
	/** Keep track of whether the certificate list was visible.
	 * Note: this does not refer to the visibility of the Fragment CertificateList but to the 
	 * display state of Lobby certificate dialogs related to this list. */
	boolean mCertificateListVisible = false;
	static final String STATE_CERTIFICATE_LIST_VISIBLE = "certificate_list_visible";
	/** The help overlay. */
	private HelpLayout mHelpLayout = null;
	
	/**
	 * {@inheritDoc}
	 *
	 * Create GUI.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState!=null) {
			// Restored so that a list shown before recreation is not opened a second time.
			mCertificateListVisible = savedInstanceState.getBoolean(STATE_CERTIFICATE_LIST_VISIBLE);
		}
		mEngine = Engine.getInstance(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.key_main_tabBar_controller_logoutAlert_body).setTitle(R.string.key_main_tabBar_controller_logoutAlert_header).setNegativeButton(R.string.key_main_tabBar_controller_logoutAlert_cancelButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancel, nothing to do.
			}
		}).setPositiveButton(R.string.key_main_tabBar_controller_logoutAlert_logoutButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (mEngine!=null) {
					mEngine.leaveLobby();
				}
				NavUtils.navigateUpFromSameTask(LobbyActivity.this);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		mLeaveAlertDialog = builder.create();
		// Only the two buttons (or back) close the leave dialog; a stray tap outside must not
		// cancel it.
		mLeaveAlertDialog.setCanceledOnTouchOutside(false);
		
		AlertDialog.Builder edit_builder = new AlertDialog.Builder(this);
		edit_builder.setMessage(R.string.key_lobby_alert_open_external_website_message).setTitle(R.string.key_lobby_alert_open_external_website_header).setNegativeButton(R.string.key_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancel, nothing to do.
			}
		}).setPositiveButton(R.string.key_lobby_alert_open_external_website_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// mSettingsUri is cleared and looked up again in every onResume, so it can be null
				// here even though the edit action checks it first.
				if (mSettingsUri == null) {
					Toast.makeText(LobbyActivity.this, "No valid settings URL for this site!", Toast.LENGTH_SHORT)
						.show();
				} else {
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(mSettingsUri);
						startActivity(i);
					} catch(ActivityNotFoundException ex){
						Log.e(TAG, "Activity not found to ACTION_VIEW mSettingsURL: "+mSettingsUri+"\n with Exception: "+ex.toString());
						Toast.makeText(LobbyActivity.this, "No valid settings URL for this site!", Toast.LENGTH_SHORT)
						.show();
					}
				}
			}
		});
		mSettingsAlertDialog = edit_builder.create();
		
		// A list shown before recreation comes back with the fragment manager and is kept.
		mCertificateList = (CertificateListFragment) getFragmentManager().findFragmentByTag("lobbycertificates");
		if (mCertificateList == null) {
			mCertificateList = new CertificateListFragment();
		}
		
		// Show tabs for remote list and export list
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab()
				.setText(getResources().getString(R.string.key_site))
				.setIcon(R.drawable.ic_action_home)
				.setCustomView(R.layout.lobby_tab_title_site)
				.setTabListener(new TabListener<LobbyListFragment>(this, "LobbyRemoteListFragment",
						LobbyListFragment.class)));
		actionBar.addTab(actionBar.newTab()
				.setText(getResources().getString(R.string.key_export_tab_controller_tab_text))
				.setIcon(R.drawable.ic_action_exports)
				.setCustomView(R.layout.lobby_tab_title_exports)
				.setTabListener(new TabListener<ExportListFragment>(this, "ExportListFragment",
						ExportListFragment.class)));
		
		// Restore instance state
		if (savedInstanceState != null){
			// The key is only written on a configuration change, so any other restore falls back
			// to the first tab (0).
			getActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tabState", 0));
			// Reopens the settings dialog that onSaveInstanceState dismissed during a
			// configuration change.
			if(savedInstanceState.getBoolean("editDialogShown", false)){
				mSettingsAlertDialog.show();
			}
		}
		
		// Set the title and style the action bar to the active Lobby
		LobbyInfo li = mEngine.getCurrentLobby();
		// Without a current lobby, the activity's own title is kept and icon stays 0, so no lock
		// icon is requested.
		String sTitle = getTitle().toString();
		int icon = 0;
		if (li != null) {
			if (li.secured) {
				icon = R.drawable.ic_lock;
			}
			sTitle = li.name;
		}
		Utils.styleActionBar(actionBar, sTitle, icon);

		setContentView(R.layout.site_lobby);
		// Runs after setContentView so the overlay is added on top of the inflated layout.
		initHelp();
	}

	/**
	 * {@inheritDoc}
	 *
	 * Save the activity state, and especially which tab in the action bar was selected.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_CERTIFICATE_LIST_VISIBLE, mCertificateListVisible);
		// Only save selected tab if this is a configuration change
		if (isChangingConfigurations()) {
			outState.putInt("tabState", getActionBar().getSelectedNavigationIndex());
			outState.putBoolean("editDialogShown", mSettingsAlertDialog.isShowing());
		}
		// Dismiss the edit dialog if it is shown
		if(mSettingsAlertDialog.isShowing()){
			mSettingsAlertDialog.dismiss();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public Uri getSettingsUri(){
		return mSettingsUri;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * Register the certificate listener and look up the settings URL.
	 */
	@Override
	protected void onResume() {
		// Registered before checkCertificates so that pending-certificate callbacks triggered by
		// that check reach this activity.
		mEngine.addOnCertificateListener(this);
		super.onResume();
		mEngine.checkCertificates();
		// Reset first so a URI from an earlier resume is not kept when the lookup fails or returns
		// nothing.
		mSettingsUri=null;
		String sSettingsURL = null;
		try {
			sSettingsURL = mEngine.findSettingsURL();
			if (sSettingsURL!=null && !sSettingsURL.isEmpty()){
				mSettingsUri = Uri.parse(sSettingsURL);
			} else {
				// Sends a null or empty URL down the same logging path as a failed lookup;
				// mSettingsUri stays null in both cases.
				throw new Exception("No Settings URL for site!");
			}
		} catch (Exception ex) {
			Log.d(TAG,"Settings URL for Lobby invalid! "+ex.toString());
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Remove the certificate listener.
	 *
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mEngine.removeOnCertificateListener(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Create menu options for this activity.
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lobby, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		// The up arrow goes through onBackPressed, so it gets the same tab, exports and
		// leave-confirmation steps.
		case android.R.id.home: 
			// Act as if the back arrow was clicked
			onBackPressed();
			break;
		case R.id.action_help:
			mHelpLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.action_edit:
			// Without a settings URI the edit action does nothing.
			if(mSettingsUri!=null){
				mSettingsAlertDialog.show();
			}
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * {@link TabListener} is a generic helper class wire tabs specified in app bar to custom {@link Fragment}s
	 * 
	 * @param <T>
	 */
	private class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		/**
		 * Constructor used each time a new tab is created.
		 * @param activity  The host Activity, used to instantiate the fragment
		 * @param tag  The identifier tag for the fragment
		 * @param clz  The fragment's Class, used to instantiate the fragment
		 */
		public TabListener(Activity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		/* The following are each of the ActionBar.TabListener callbacks */

		/**
		 * {@inheritDoc}
		 *
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Check if the fragment is already initialized
			mFragment = getFragmentManager().findFragmentByTag(mTag);
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}

		}

		/**
		 * {@inheritDoc}
		 *
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The fragment is removed rather than detached, so selecting the tab again normally
			// creates a fresh instance; the attach branch only runs when a fragment with this tag
			// is still present.
			if (mFragment != null) {
				// Remove the fragment, because another one is being attached
				ft.remove(mFragment);
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Nothing to do.
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Select the first tab, hide the exports, or ask to leave the lobby.
	 * 
	 */
	@Override
	public void onBackPressed() {
		// If the active tab is not the remote tab, select the remote tab
		ActionBar actionBar = getActionBar();
		// Order matters: first return to the site tab, then close the export grid, and only then
		// offer to leave the lobby.
		if (actionBar != null && actionBar.getSelectedTab().getPosition()!=0) {
			actionBar.selectTab(actionBar.getTabAt(0));
		} else if(ExportListFragment.hideExports(this)) {
			// Grid view is shown, just hide it
			setTitle(null);
		} else {
			leaveLobby();
		}
	}
	
	/**
	 * Warn the user that online connection will be lost and ask her to confirm the action. If she proceeds, disconnect
	 * from the lobby and go back to the lobby tile list. If she refuses or leaves the dialog, the current Lobby
	 * remains connected.
	 */
	private void 
	leaveLobby() {

		mLeaveAlertDialog.show();
	}
	
	/**{@inheritDoc}*/
	@Override
	public void onCertificatePending(int numCerts){
		if(mCertificateList!=null){
			// Notify the certificate list if it is active
			mCertificateList.notifiyCertificatesChanges();
			// Show the certificate list unless
			// (a) it was visible already before (it is only shown once - user must reopen the list to have it shown again)
			// (b) there are no pending certificates (numCerts<=0)
			// (c) it is currently visible
			if (!mCertificateListVisible && numCerts>0  && !mCertificateList.isVisible()) {
				// Set before showing so further callbacks do not open a second list; only a
				// nonzero onCertificateApproved clears it.
				mCertificateListVisible = true;
				mCertificateList.show(getFragmentManager(), "lobbycertificates");
			}
		}
	}
	
	/**{@inheritDoc}*/
	@Override
	public void onCertificateApproved(int numApproved){
		// Any nonzero count, including a negative one, allows the list to pop up again on the next
		// pending certificate.
		if (numApproved!=0) mCertificateListVisible = false;
	}

	/**
	 * Create the help overlay and register its items.
	 * 
	 */
	private void
	initHelp(){
		final Resources res = getResources();
		mHelpLayout = new HelpLayout(this);
		// Attached to the window's root view rather than the content frame, so the overlay covers
		// the action bar too, where several of the help targets live.
		final ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
		root.addView(mHelpLayout,
			      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// Hidden until the help menu action makes it visible.
		mHelpLayout.setVisibility(View.GONE);

	    mHelpLayout.addItem(null,res.getString(R.string.help_lobby_key_logout),root,android.R.id.home,3)
	    	.addItem(null,res.getString(R.string.help_lobby_key_edit),root,R.id.action_edit,3)
	    	// tab related views
	    	.addItem(null,res.getString(R.string.help_lobby_key_export),root,R.id.lobby_tab_title_exports,3)
	    	.addItem(null,res.getString(R.string.help_lobby_key_lobby),root,R.id.lobby_tab_title_site,3)
	    	.addItem(null,res.getString(R.string.help_siteSelection_key_help1),root,R.id.action_help,3);
	}
}
