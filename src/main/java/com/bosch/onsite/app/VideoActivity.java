/*
 * Runs the video screen for one device: onResume connects a headless session fragment, and onPause
 * disconnects it unless the activity is only being recreated for a configuration change.
 * Controller fragments for live, replay, PTZ, search and export take turns in the video_controls
 * container, and named back-stack entries let later code pop them by name. Layout geometry is
 * pushed to the Engine; when the Engine returns false, the values are kept, saved in the Bundle,
 * and applied again in onResume. Screenshot results, subcontroller changes and date-picker
 * requests come back as Engine callbacks and are posted with runOnUiThread before they touch
 * views. The shared mTimespan start/end pair is refreshed from the Engine before replay, search or
 * export opens, and picked dates change it in place.
 */
package com.bosch.onsite.app;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.ExportAccount;
import com.bosch.onsite.gui.DateTimePicker;
import com.bosch.onsite.gui.ExportTypePicker;
import com.bosch.onsite.gui.HelpLayout;
import com.bosch.onsite.gui.OnVideoAreaChangeListener;
import com.bosch.onsite.gui.VideoControllerExport;
import com.bosch.onsite.gui.VideoControllerLive;
import com.bosch.onsite.gui.VideoControllerPtz;
import com.bosch.onsite.gui.VideoControllerReplay;
import com.bosch.onsite.gui.VideoControllerVca;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Engine listeners are registered at different lifecycle points: the subcontroller and
 * screenshot listeners between onStart and onStop, and the date-time-picker listener between
 * onResume and onPause.
 */
public class VideoActivity extends FragmentActivity implements
		Engine.OnVideoSubControllerChangeListener, OnVideoAreaChangeListener,
		Engine.OnVideoScreenshotListener, Engine.OnShowDateTimePickerListener,
		DateTimePicker.OnDateTimePickListener {

	/**
	 * Name of the JPEG written to the external cache dir for sharing. Each share overwrites it,
	 * and finish() deletes it.
	 */
	public static final String CACHE_FILE_NAME = "VideoSecurity.jpg";

	private final static String TAG = "VideoActivity";

	/**
	 * Passed to Engine.triggerScreenshot and returned as the intent argument of onVideoScreenshot,
	 * where it selects the gallery branch.
	 */
	public static final int CAPTURE_SCREENSHOT = 1;

	/**
	 * Same round trip as CAPTURE_SCREENSHOT, but selects the branch that writes the cache file and
	 * opens a share chooser.
	 */
	public static final int SHARE_SCREENSHOT = 2;

	/**
	 * Asks toggleDateTimePicker to close an open picker without opening a new one.
	 */
	public static final int REQ_DATE_NONE = 0;

	/**
	 * These request codes share switch statements with DateTimePicker.REQ_EXPORT_START_TIME and
	 * REQ_EXPORT_END_TIME, so all of them must be distinct or the switches will not compile.
	 */
	public static final int REQ_DATE_REPLAY_TIME = 1;

	public static final int REQ_DATE_SEARCH_START_TIME = 2;

	public static final int REQ_DATE_SEARCH_END_TIME = 3;

	/**
	 * Headless fragment that holds the device connection. It is looked up by tag after recreation
	 * so a second one is not added.
	 */
	private VideoSessionFragment mVideoSession;

	private Engine mEngine;

	private FragmentManager mFragMan;

	/**
	 * Read once in onCreate. It is used as the default timeline orientation and to choose
	 * help-overlay placement.
	 */
	private int mOrientation;

	private boolean mIsTabletUI;

	/**
	 * The four mTimeline* values are pending setTimelineArea arguments. They only matter while
	 * mScheduledTimelineSize is true.
	 */
	private boolean mTimelineShowAlarmList;

	private int mTimelineStyle;

	private boolean mTimelineIsTabletUI;

	private int mTimelineOrientation;

	/**
	 * True while mVideoAreaSize holds a safe video area that the Engine rejected and onResume must
	 * apply again.
	 */
	private boolean mScheduledVideoAreaSize = false;

	/**
	 * Ordered x, y, width, height, exactly as passed to setSafeVideoArea.
	 */
	private int[] mVideoAreaSize = new int[4];

	private boolean mScheduledTimelineSize = false;

	private int[] mTimelineSize = new int[4];

	private VideoControllerLive mLiveGUI;

	private VideoControllerPtz mPtzGUI;

	private VideoControllerReplay mReplayGUI;

	private VideoControllerVca mVcaGUI;

	private VideoControllerExport mExportGUI;

	private ExportTypePicker mExportTypePicker;

	private DateTimePicker mDateTimePicker;

	/**
	 * Reused buffer for getLocationInWindow, so a new array isn't allocated on each layout
	 * callback.
	 */
	final int[] mContentPosition = new int[2];

	private String mTitle = "";

	/**
	 * Stays at 2 on a fresh start. A restored Bundle without the "snapPos" key gives -1.
	 */
	private int mLastSnapPos = 2; // controllerpos wide

	private HelpLayout mHelpLayout = null;

	MenuItem mExportItem;

	ProgressBar mExportProgressView;

	View mExportActionView;

	AlertDialog mStorageAlertDialog;

	/**
	 * Start and end calendars shared by the replay, search and export controllers. Picked dates
	 * change them in place.
	 */
	Engine.TimelineSelection mTimespan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// figure out orientation state
		mOrientation = getResources().getConfiguration().orientation;
		mIsTabletUI = getResources().getBoolean(R.bool.use_tablet_layout);

		if (mIsTabletUI) {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_gradient));
		}
		// Restores pending geometry so the Engine still receives it in onResume after the activity
		// is recreated.
		if (savedInstanceState != null) {
			mLastSnapPos = savedInstanceState.getInt("snapPos", -1);

			mScheduledVideoAreaSize = savedInstanceState.getBoolean("scheduledVideoArea", false);
			mVideoAreaSize = savedInstanceState.getIntArray("videoArea");
			Log.i(TAG, "Got savedInstance mScheduledVideoAreaSize: " + mScheduledVideoAreaSize);
			Log.i(TAG, "Got savedInstance snapPos: " + mLastSnapPos);
			Log.i(TAG, "Got savedInstance mVideoAreaSize: " + mVideoAreaSize[0] + ", " + mVideoAreaSize[1] + ", "
					+ mVideoAreaSize[2] + ", " + mVideoAreaSize[3]);

			mScheduledTimelineSize = savedInstanceState.getBoolean("scheduledTimeline", false);
			mTimelineSize = savedInstanceState.getIntArray("timelineSize");

			mTimelineOrientation = savedInstanceState.getInt("timelineOrientation");
			mTimelineStyle = savedInstanceState.getInt("timelineStyle");
			mTimelineShowAlarmList = savedInstanceState.getBoolean("timelineShowAlarmList");
			mTimelineIsTabletUI = savedInstanceState.getBoolean("timelineIsTabletUI");

		}
		// Must come before initHelp, which finds video_controls to reach the root view.
		setContentView(R.layout.video_activity);

		mEngine = Engine.getInstance(this);
		mTimespan = mEngine.getTimelineSelection();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Configuration conf = getResources().getConfiguration();

		Log.d(TAG,
				"Device Display Metrics: " + dm.widthPixels + "x" + dm.heightPixels + " @[" + dm.xdpi + "x" + dm.ydpi
						+ "]dpi densityDpi:" + dm.densityDpi + " density:" + dm.density);
		Log.d(TAG, "Device Display Config: " + conf.screenWidthDp + "x" + conf.screenHeightDp + " sw:"
				+ conf.smallestScreenWidthDp);
		Log.d(TAG, "Device Display Decision to use Tablet UI: " + getResources().getBoolean(R.bool.use_tablet_layout));

		mFragMan = getSupportFragmentManager();

		// Each fragment is looked up by tag first, because after recreation the FragmentManager
		// has re-added the old instances. Only the session and live controller are added here; the
		// others are added when their buttons are pressed.
		mVideoSession = (VideoSessionFragment) mFragMan.findFragmentByTag("VideoConnectionFragment");
		if (mVideoSession == null) {
			mVideoSession = new VideoSessionFragment();
			mFragMan.beginTransaction().add(mVideoSession, "VideoConnectionFragment").commit();
		}

		mReplayGUI = (VideoControllerReplay) mFragMan.findFragmentByTag("VideoControllerReplay");
		if (mReplayGUI == null) {
			mReplayGUI = new VideoControllerReplay();
		}

		mPtzGUI = (VideoControllerPtz) mFragMan.findFragmentByTag("VideoControllerPtz");
		if (mPtzGUI == null) {
			mPtzGUI = new VideoControllerPtz();
		}

		mVcaGUI = (VideoControllerVca) mFragMan.findFragmentByTag("VideoControllerVca");
		if (mVcaGUI == null) {
			mVcaGUI = new VideoControllerVca();
		}

		mExportGUI = (VideoControllerExport) mFragMan.findFragmentByTag("VideoControllerExport");
		if (mExportGUI == null) {
			mExportGUI = new VideoControllerExport();
		}
		mDateTimePicker = (DateTimePicker) mFragMan.findFragmentByTag("DateTimePicker");

		if (mDateTimePicker == null) {
			mDateTimePicker = new DateTimePicker();
		}

		mExportTypePicker = (ExportTypePicker) mFragMan.findFragmentByTag("ExportTypePicker");
		if (mExportTypePicker == null) {
			mExportTypePicker = new ExportTypePicker();
		}

		mLiveGUI = (VideoControllerLive) mFragMan.findFragmentByTag("VideoControllerLive");
		if (mLiveGUI == null) {
			mLiveGUI = new VideoControllerLive();

			// Added without a back-stack entry, so the live controller is the base that back
			// presses return to.
			mFragMan.beginTransaction().add(R.id.video_controls, mLiveGUI, "VideoControllerLive").commit();
		}

		// rebuild storage alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One dialog is built up front and shown for every screenshot storage failure. The OK
		// button only dismisses it.
		builder.setMessage(R.string.screenshot_failed_alert_message).setTitle(R.string.screenshot_failed_alert_title)
				.setPositiveButton(R.string.key_dismiss_alert, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
					}
				});

		mStorageAlertDialog = builder.create();
		mStorageAlertDialog.setCanceledOnTouchOutside(false);

		// Needs mLiveGUI to be non-null, because the help overlay is handed to it on first
		// creation.
		initHelp(Engine.EVideoSubController.LIVE);
		// Passing null builds the title from the device name and the current subcontroller's
		// title.
		setTitle(null);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camera, menu);

		// Keeps the original action view so it can be put back after the progress bar has replaced
		// it during a screenshot.
		mExportItem = menu.findItem(R.id.action_share);
		if (null != mExportItem) {
			mExportActionView = mExportItem.getActionView();
		}

		mExportProgressView = new ProgressBar(this);
		mExportProgressView.setIndeterminate(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			// Works as a toggle: if the picker is showing, it is popped by its back-stack name;
			// otherwise it is added with the video-export option enabled only when the Engine
			// allows it.
			case R.id.action_share:
				Fragment selectFrag = mFragMan.findFragmentByTag("ExportTypePicker");
				if (null != selectFrag && selectFrag.isAdded()) {
					mFragMan.popBackStack("ExportTypePicker", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else {
					mExportTypePicker.setExportVideoEnabled(mEngine.canExportVideo());
					mFragMan.beginTransaction().add(R.id.video_controls, mExportTypePicker, "ExportTypePicker")
							.addToBackStack("ExportTypePicker").commit();
				}
				break;

			case R.id.action_help:
				// mHelpLayout is always created in onCreate through initHelp, so it is non-null
				// here.
				mHelpLayout.setVisibility(View.VISIBLE);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		if (mFragMan.getBackStackEntryCount() > 0) {

			// Looks at the top entry before popping. Leaving the search panel ("vca") also resets
			// the Engine search state to HIDDEN.
			FragmentManager.BackStackEntry e = mFragMan.getBackStackEntryAt(mFragMan.getBackStackEntryCount() - 1);
			if ("vca".equals(e.getName())) {
				mEngine.setSearchState(Engine.ESearchState.HIDDEN);
			}
			mFragMan.popBackStack();

		} else {
			// With nothing left to pop, the activity closes with a slide-right animation, which is
			// applied after finish().
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	public void finish() {
		super.finish();

		// cleanup temp file cache
		File tmpImg = new File(getExternalCacheDir(), CACHE_FILE_NAME);
		// finish() is not called on configuration recreation, so the cached share image survives
		// rotations and is only removed when the screen closes.
		if (tmpImg.exists()) {
			Log.i(TAG, "Deleting ScreenshotCache image after sharing.");
			tmpImg.delete();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the removals in onStop, so callbacks never reach a stopped activity.
		mEngine.addOnVideoSubControllerChangeListener(this);
		mEngine.addOnVideoScreenshotListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mEngine.removeOnVideoSubControllerChangeListener(this);
		mEngine.removeOnVideoScreenshotListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The device id comes from the "DeviceID" extra, or -1 when it is absent. The video
		// surface is resumed before any pending geometry is applied below.
		mVideoSession.connect(mEngine, getIntent().getIntExtra("DeviceID", -1));
		mEngine.resumeVideoSurface();
		// set the video Area if we have one
		if (mScheduledVideoAreaSize) {
			mEngine.setSafeVideoArea(mVideoAreaSize[0], mVideoAreaSize[1], mVideoAreaSize[2], mVideoAreaSize[3]);
			mScheduledVideoAreaSize = false;
		}

		if (mScheduledTimelineSize) {
			mEngine.setTimelineArea(mTimelineSize[0], mTimelineSize[1], mTimelineSize[2], mTimelineSize[3],
					mTimelineOrientation, mTimelineStyle, mTimelineShowAlarmList, mTimelineIsTabletUI); // restore scheduled
																										// timelineArea
			mScheduledTimelineSize = false;
		}

		// Registered last and removed first in onPause, so picker requests only arrive while the
		// activity is resumed.
		mEngine.addOnShowDateTimePickerListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mEngine.removeOnShowDateTimePickerListener(this);
		mEngine.pauseVideoSurface();

		// During a rotation isChangingConfigurations() is true, so the session stays connected
		// across the recreation.
		if (!isChangingConfigurations()) {
			mVideoSession.disconnect();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys must match the reads in onCreate.
		outState.putInt("snapPos", mLastSnapPos);

		outState.putBoolean("scheduledVideoArea", mScheduledVideoAreaSize);
		outState.putIntArray("videoArea", mVideoAreaSize);

		outState.putBoolean("scheduledTimeline", mScheduledTimelineSize);
		outState.putIntArray("timelineSize", mTimelineSize);

		outState.putInt("timelineOrientation", mTimelineOrientation);
		outState.putInt("timelineStyle", mTimelineStyle);
		outState.putBoolean("timelineShowAlarmList", mTimelineShowAlarmList);
		outState.putBoolean("timelineIsTabletUI", mTimelineIsTabletUI);
	}

	/**
	 * Dispatches clicks by view id. Ids that match no case are ignored.
	 */
	public void onButtonClick(int id) {
		switch (id) {
			case R.id.export_gallery: {
				mFragMan.popBackStack("ExportTypePicker", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// The share item stays disabled with a spinner until onVideoScreenshot receives a
				// non-null bitmap and restores it.
				if (null != mExportItem) {
					mExportItem.setEnabled(false);
					mExportItem.setActionView(mExportProgressView);
				}
				mEngine.triggerScreenshot(VideoActivity.CAPTURE_SCREENSHOT);
				break;
			}
			case R.id.export_mail: { // shares via local image file
				mFragMan.popBackStack("ExportTypePicker", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (null != mExportItem) {
					mExportItem.setEnabled(false);
					mExportItem.setActionView(mExportProgressView);
				}
				mEngine.triggerScreenshot(VideoActivity.SHARE_SCREENSHOT);
				break;
			}
			case R.id.export_video: { // Exporting a video stream from server
				// Refreshes mTimespan so the export controller opens on the current timeline
				// selection. The "export" back-stack name is what export_button pops.
				mTimespan = mEngine.updateTimelineSelection();
				mFragMan.popBackStack("ExportTypePicker", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mFragMan.beginTransaction()
						.replace(R.id.video_controls, mExportGUI, "VideoControllerExport")
						.addToBackStack("export").commit();
				break;
			}
			case R.id.export_cancel: {
				mFragMan.popBackStack("ExportTypePicker", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			}

			case R.id.export_refresh_accounts: {
				mEngine.refreshExportAccountsLoginState();
				break;
			}
			case R.id.export_button: {
				// Export starts only while the export controller is resumed and its selected
				// account has mStatus STATUS_OK. Otherwise the click does nothing.
				if (mExportGUI.isResumed() && null != mExportGUI.getSelectedAccount()
						&& mExportGUI.getSelectedAccount().mStatus == ExportAccount.STATUS_OK) {
					Log.i(TAG, "starting EXPORT with " + mTimespan.start + " - " + mTimespan.end);

					mEngine
							.exportTimeInterval(mTimespan.start, mTimespan.end, mExportGUI.getSelectedAccount());
					// Popping "export" inclusive returns to the controller that was showing before
					// export.
					mFragMan.popBackStack("export", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				break;
			}

			case R.id.replay_forward: {
				// Steps the replay forward by 1; replay_backward passes -1.
				mEngine.step(1);
				break;
			}

			case R.id.replay_backward: {
				mEngine.step(-1);
				break;
			}

			case R.id.live_replay: {
				// Like export, replay starts from a freshly read timeline selection.
				mTimespan = mEngine.updateTimelineSelection();
				mFragMan
						.beginTransaction()
						.replace(R.id.video_controls, mReplayGUI, "VideoControllerReplay")
						.addToBackStack("replay").commit();
				break;
			}
			case R.id.live_ptz: {
				mFragMan
						.beginTransaction().replace(R.id.video_controls, mPtzGUI, "VideoControllerPtz")
						.addToBackStack("ptz").commit();

				break;
			}

			case R.id.replay_search_button: {
				// The search button advances a state machine. HIDDEN opens the search panel; IDLE
				// runs the search over mTimespan and closes the panel; RUNNING cancels; FINISHED,
				// ERROR and CANCELED return to HIDDEN.
				Engine.ESearchState state = mEngine.getSearchState();
				switch (state) {
					case HIDDEN:
						mTimespan = mEngine.updateTimelineSelection();
						mFragMan.beginTransaction().replace(R.id.video_controls, mVcaGUI, "VideoControllerVca")
								.addToBackStack("vca").commit();
						break;
					case IDLE:
						mEngine.searchPerform(mTimespan.start, mTimespan.end);
						mFragMan.popBackStack("vca", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						break;
					case RUNNING:
						mEngine.setSearchState(Engine.ESearchState.CANCELED);
						break;
					case FINISHED:
					case ERROR:
					case CANCELED:
						mEngine.setSearchState(Engine.ESearchState.HIDDEN);
						break;
				}
				break;
			}
		}
	}

	/**
	 * View-based overload that forwards the clicked view's id to the int dispatcher.
	 */
	public void onButtonClick(View v) {
		int id = v.getId();
		onButtonClick(id);
	}

	@Override
	public void setTitle(CharSequence subtitle) {
		// Builds "<device name or current title>: <subtitle or subcontroller title>". For example,
		// device "Gate" with a null subtitle and a subcontroller title of "Live" gives "Gate:
		// Live". When mVideoSession is null, the previous mTitle is reused.
		if (mVideoSession != null) {

			if (mVideoSession.mDevice != null && !mVideoSession.mDevice.mName.isEmpty()) {
				mTitle = mVideoSession.mDevice.mName;
			} else {
				mTitle = getTitle().toString();
			}

			if (subtitle != null) {
				mTitle += ": " + subtitle;
			} else if (mEngine != null) {
				mTitle += ": " + mEngine.getVideoSubControllerTitle(mEngine.getCurrentVideoSubController());
			}
		}
		super.setTitle(mTitle);
	}

	@Override
	public void onVideoSubControllerChanged(final Engine.EVideoSubController mode) {

		// Posted to the UI thread because both calls touch views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				initHelp(mode);
				setTitle(null);
			}
		});
	}

	@Override
	public void onVideoAreaChanged(int locX, int locY, int snapPos, Rect rcDrawer, Rect rcCenter) {

		// Converts window coordinates to coordinates relative to video_controls. For example, locX
		// 0 with the container at x=100 gives offsetX -100, so a drawer at left 300 is sent as
		// 200.
		final View contentView = findViewById(R.id.video_controls);
		contentView.getLocationInWindow(mContentPosition);
		final int offsetX = locX - mContentPosition[0];
		final int offsetY = locY - mContentPosition[1];

		if (rcDrawer != null) {
			// mLastSnapPos only changes while a drawer rectangle exists.
			mLastSnapPos = snapPos;
			int style = 0;
			boolean showAlarmlist = true;
			int orientation = mOrientation;
			// A snapPos outside 0 to 2 keeps style 0, shows the alarm list and uses the activity
			// orientation.
			switch (snapPos) {
				case 0: // Controller_pos_top_phone:
					if (!mIsTabletUI) {
						style = 2;
					}
					orientation = Configuration.ORIENTATION_LANDSCAPE;
					showAlarmlist = true;
					// phone in landscape: keep the video left of the drawer
					if (!mIsTabletUI && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						// Changes the caller's rcCenter. For example, with drawer left 600 and
						// center right 800, the center now ends at 600, and the safe video area
						// below uses that width.
						rcCenter.right = rcDrawer.left;
					}
					break;

				case 1: // Controller_pos_right_tablet :
					style = 1;
					showAlarmlist = true;
					break;

				case 2: // Controller_pos_wide_tablet:
					style = 1;
					showAlarmlist = false;
					break;
			}

			// A false return means the Engine cannot take the area yet, so the same arguments are
			// stored for onResume.
			if (!mEngine.setTimelineArea(rcDrawer.left + offsetX, rcDrawer.top + offsetY, rcDrawer.width(),
					rcDrawer.height(), orientation, style, showAlarmlist, mIsTabletUI)) {
				mScheduledTimelineSize = true; // reschedule for later
				mTimelineSize[0] = rcDrawer.left + offsetX;
				mTimelineSize[1] = rcDrawer.top + offsetY;
				mTimelineSize[2] = rcDrawer.width();
				mTimelineSize[3] = rcDrawer.height();
				mTimelineOrientation = orientation;
				mTimelineStyle = style;
				mTimelineShowAlarmList = showAlarmlist;
				mTimelineIsTabletUI = mIsTabletUI;
			}
		} else {
			// A null drawer means the controller is hidden; an all-zero area disables the
			// timeline, with the same rescheduling if it is refused.
			if (!mEngine.setTimelineArea(0, 0, 0, 0, 0, 0, false, false)) { // disable timeline (controller hidden or
																			// video area nonexistant)
				mScheduledTimelineSize = true; // reschedule for later
				mTimelineSize[0] = 0;
				mTimelineSize[1] = 0;
				mTimelineSize[2] = 0;
				mTimelineSize[3] = 0;
				mTimelineOrientation = 0;
				mTimelineStyle = 0;
				mTimelineShowAlarmList = false;
				mTimelineIsTabletUI = false;
			}
		}
		// The safe video area is sent on every callback, with or without a drawer.
		if (!mEngine.setSafeVideoArea(rcCenter.left + offsetX, rcCenter.top + offsetY, rcCenter.width(),
				rcCenter.height())) {
			mScheduledVideoAreaSize = true; // reschedule for later
			mVideoAreaSize[0] = rcCenter.left + offsetX;
			mVideoAreaSize[1] = rcCenter.top + offsetY;
			mVideoAreaSize[2] = rcCenter.width();
			mVideoAreaSize[3] = rcCenter.height();
		}
	}

	@Override
	public int getLastSnapPos() {
		// Returns -1 after a restore from a Bundle that lacked "snapPos".
		Log.w(TAG, "getting last snapPos " + mLastSnapPos);
		return mLastSnapPos;
	}

	@Override
	public void onVideoScreenshot(final Bitmap bitmap, final int intent) {
		// A null bitmap is ignored completely, so the share item is not re-enabled.
		if (null != bitmap) {
			final Bitmap tmpBmp = bitmap;
			final int tmpIntent = intent;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (tmpIntent) {
						case CAPTURE_SCREENSHOT:
							{
								String path = null;
								try {
									// insertImage returns the new content URI as a string, or
									// null. Null is turned into an exception so both failure paths
									// show the storage alert.
									path = MediaStore.Images.Media.insertImage(getContentResolver(),
											tmpBmp, "VideoSecurity " + DateFormat.getDateTimeInstance().format(new Date()),
											"Exported from Acme Video Security: " + mTitle);

									Log.i(TAG, "stored screenshot to " + path);
									if (null == path) {
										throw new Exception("Failed to insertImage: path null");
									}
								} catch (Exception e) {
									mStorageAlertDialog.show();
									// This break leaves the switch, skipping the toast and the
									// date update, but the indicator restore after the switch
									// still runs.
									break;
								}
								Toast.makeText(VideoActivity.this, "Successfully added screenshot to media gallery.",
										Toast.LENGTH_SHORT).show();

								try { // Amend Date Taken of file in gallery
									ContentValues values = new ContentValues();

									// MediaStore stores DATE_TAKEN in milliseconds and
									// DATE_ADDED/DATE_MODIFIED in seconds. For example, 12345678
									// ms is stored as 12345 s.
									long timestamp = System.currentTimeMillis();
									long timestampSeconds = timestamp / 1000;

									values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
									values.put(MediaStore.MediaColumns.DATE_ADDED, timestampSeconds);
									values.put(MediaStore.MediaColumns.DATE_MODIFIED, timestampSeconds);

									// The row id is the last path segment of the URI returned by
									// insertImage.
									long id = ContentUris.parseId(Uri.parse(path));

									int updatedRows = getContentResolver().update(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
											MediaStore.Images.Media._ID + "=?",
											new String[] { String.valueOf(id) });
									Log.i(TAG, "set current date to " + updatedRows + " column(s) of screenshot " + path);
								} catch (Exception e) {
									mStorageAlertDialog.show();
								}
								break;
							}
						case SHARE_SCREENSHOT: {
							try {
								File tempFile = new File(getExternalCacheDir(), CACHE_FILE_NAME);
								FileOutputStream fo = new FileOutputStream(tempFile);
								// Encodes JPEG at quality 90, overwriting any earlier cache file.
								// If encoding fails, no chooser is shown and no alert appears.
								boolean bImageCreated = tmpBmp.compress(Bitmap.CompressFormat.JPEG, 90, fo);
								fo.flush();
								fo.close();

								if (bImageCreated)
								{
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("image/jpeg");

									intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));

									String subject = getResources().getString(R.string.key_export_mail_default_subject);
									intent.putExtra(Intent.EXTRA_SUBJECT, subject);

									String body = getResources().getString(R.string.key_export_mail_introtext_singular)
											+ "\n\n";

									// Site and device lines are added only when their names are
									// non-empty, each as label, tab, value, newline.
									if (!mEngine.getCurrentLobby().name.isEmpty()) {
										body += getResources().getString(R.string.key_export_mail_site_label) + "\t"
												+ mEngine.getCurrentLobby().name + "\n";
									}

									if (null != mEngine.getCurrentVideoDevice() &&
											!mEngine.getCurrentVideoDevice().mName.isEmpty()) {
										body += getResources().getString(R.string.key_export_mail_info_label) + "\t"
												+ mEngine.getCurrentVideoDevice().mName + "\n";
									}

									intent.putExtra(Intent.EXTRA_TEXT, body);
									startActivity(Intent.createChooser(intent,
											getResources().getString(R.string.key_export_external_link_send_mail)));
								}
							} catch (IOException e) {
								e.printStackTrace();
								mStorageAlertDialog.show();
							}
							break;
						}
					}
					// stop export indicator
					if (null != mExportItem) {
						// Runs after both branches, including the caught failures, and puts back
						// the view saved in onCreateOptionsMenu.
						mExportItem.setActionView(mExportActionView);
						mExportItem.setEnabled(true);
					}
				}
			});
		}
	}

	@Override
	public void onShowDateTimePicker(final int request) {
		// Skips requests that arrive while the activity is closing. Otherwise the toggle runs on
		// the UI thread.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toggleDateTimePicker(request);
				}
			});
		}
	}

	public void setVideoSubController(Engine.EVideoSubController ctrl) {
		// Forwards the mode change to the session fragment.
		mVideoSession.setController(ctrl);
	}

	private void toggleDateTimePicker(int request) {

		// Toggles the picker. The same request as the open picker closes it; a different request
		// replaces it. For example, with SEARCH_START open, another SEARCH_START closes it, while
		// SEARCH_END pops it and reopens it at the selection end.
		boolean reopen = (REQ_DATE_NONE != request); /* open a new picker except if currentRequest == REQ_DATE_NONE */
		// are we showing a picker already?
		Fragment dateTimeFrag = mFragMan.findFragmentByTag("DateTimePicker");
		if (null != dateTimeFrag && dateTimeFrag.isAdded()) {

			reopen = (mDateTimePicker.getRequestCode() != request);
			// Immediate pop, so the isAdded() check below already sees the picker removed before
			// it is added again.
			mFragMan.popBackStackImmediate("DateTimePicker", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		if (reopen) { // open a new picker with appropriate time

			// The initial times come from a fresh Engine selection, which replaces any earlier
			// mTimespan.
			mTimespan = mEngine.getTimelineSelection();

			switch (request) {
				case REQ_DATE_REPLAY_TIME:
					// REPLAY_TIME starts from the replay position. SEARCH_START_TIME and EXPORT_START_TIME
					// start from the selection start. SEARCH_END_TIME and EXPORT_END_TIME start from the selection end.
					mDateTimePicker.setInitialTime(mEngine.getTimelineReplayPos().getTimeInMillis(), request);
					break;
				case REQ_DATE_SEARCH_START_TIME:
				case DateTimePicker.REQ_EXPORT_START_TIME:
					mDateTimePicker.setInitialTime(mTimespan.start.getTimeInMillis(), request);
					break;

				case REQ_DATE_SEARCH_END_TIME:
				case DateTimePicker.REQ_EXPORT_END_TIME:
					mDateTimePicker.setInitialTime(mTimespan.end.getTimeInMillis(), request);
					break;

				case REQ_DATE_NONE:
				default:
					// With a picker open, REQ_DATE_NONE sets reopen to true, closes the picker and
					// returns here before the controllers are refreshed.
					return;
			}

			if (!mDateTimePicker.isAdded()) {
				mFragMan
						.beginTransaction().add(R.id.video_controls, mDateTimePicker, "DateTimePicker")
						.addToBackStack("DateTimePicker").commit();
			}
		}

		// and check if a corresponding subcontroller is active and refresh its UI View
		if (mReplayGUI.isResumed() && mReplayGUI.isVisible()) {
			// A null value with the request code lets each visible controller refresh its view for
			// the picker state.
			mReplayGUI.updateReplayTime(null, request);
		}
		if (mVcaGUI.isResumed() && mVcaGUI.isVisible()) {
			mVcaGUI.updateTimespan(null, request);
		}
		if (mExportGUI.isResumed() && mExportGUI.isVisible()) {
			mExportGUI.updateTimespan(null, request);
		}
	}

	@Override
	public void onDateTimePicked(int requestCode, int resultCode, Calendar selectedDate) {
		// drop seconds and milliseconds of the picked date
		if (null != selectedDate) {
			// For example, 10:15:42.500 becomes 10:15:00.000.
			selectedDate.set(Calendar.MILLISECOND, 0);
			selectedDate.set(Calendar.SECOND, 0);
		}
		// REPLAY_TIME moves the engine timeline. The other codes change the mTimespan calendars in
		// place, and those calendars are then handed to the controllers.
		switch (requestCode) {
			case REQ_DATE_REPLAY_TIME: {
				mEngine.setTimelineDateTime(selectedDate);
				break;
			}
			case REQ_DATE_SEARCH_START_TIME:
			case DateTimePicker.REQ_EXPORT_START_TIME:
				mTimespan.start.setTime(selectedDate.getTime());
				break;

			case REQ_DATE_SEARCH_END_TIME:
			case DateTimePicker.REQ_EXPORT_END_TIME:
				mTimespan.end.setTime(selectedDate.getTime());
				break;
		}

		// and check if a corresponding subcontroller is active and refresh its UI View
		if (mReplayGUI.isResumed() && mReplayGUI.isVisible()) {
			// Replay receives the picked date itself; search and export receive the updated
			// mTimespan.
			mReplayGUI.updateReplayTime(selectedDate, requestCode);
		}
		if (mVcaGUI.isResumed() && mVcaGUI.isVisible()) {
			mVcaGUI.updateTimespan(mTimespan, requestCode);
		}
		if (mExportGUI.isResumed() && mExportGUI.isVisible()) {
			mExportGUI.updateTimespan(mTimespan, requestCode);
		}
	}

	private void initHelp(Engine.EVideoSubController mode) {
		Resources res = getResources();
		ViewGroup root = (ViewGroup) findViewById(R.id.video_controls).getRootView();
		// The overlay is created once, attached to the root view over the whole screen, and hidden
		// until the help action shows it. Later calls only clear its items.
		if (null == mHelpLayout) {
			mHelpLayout = new HelpLayout(this);
			root.addView(mHelpLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mHelpLayout.setVisibility(View.GONE);
			mLiveGUI.setHelpLayoutGroup(mHelpLayout);
		} else {
			mHelpLayout.clear();
		}

		// sub controller specific values
		switch (mode) {
			case LIVE: {
				mHelpLayout
						.addItem(
								null,
								res.getString(R.string.help_live_sub_controller_back_to_site),
								root, android.R.id.home, 3)
						.addItem(
								res.getString(R.string.help_live_sub_controller_screenshot_keyword),
								res.getString(R.string.help_live_sub_controller_sharing_keyword),
								root, R.id.action_share, 3)
						.addItem(
								null,
								res.getString(R.string.help_siteSelection_key_help1),
								root, R.id.action_help, 3)
						.addItem(
								res.getString(R.string.help_live_sub_controller_quality_control_keyword),
								res.getString(R.string.help_live_sub_controller_quality_control),
								root, R.id.quality_bar_mode_imageview, 3);

				if (mIsTabletUI) {
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_live_sub_controller_ptz_button),
							root, R.id.live_ptz, 0)
							.addItem(
									null,
									res.getString(R.string.help_live_sub_controller_replay_button),
									root, R.id.live_replay, 1);
				} else {
					mHelpLayout.addItem(
							res.getString(R.string.help_live_sub_controller_mode_button_keyword),
							res.getString(R.string.help_live_sub_controller_mode_button_phone),
							root, R.id.video_controls_radial_button, 1);
				}
				break;
			}

			case REPLAY: {
				mHelpLayout
						.addItem(
								res.getString(R.string.help_replay_sub_controller_phone_timeline_keyword),
								res.getString(R.string.help_replay_sub_controller_phone_timeline),
								root, R.id.video_timeline, 4)
						.addItem(
								res.getString(R.string.help_replay_sub_controller_phone_calendar_keyword),
								res.getString(R.string.help_replay_sub_controller_phone_calendar),
								root, R.id.replay_calendar_button, 0.0f, 0.05f, 1)
						.addItem(
								res.getString(R.string.help_replay_sub_controller_search_keyword),
								res.getString(R.string.help_replay_sub_controller_search),
								root, R.id.replay_search_button, 1);

				mHelpLayout
						.addItem(
								res.getString(R.string.help_replay_sub_controller_phone_playback_keyword),
								res.getString(R.string.help_replay_sub_controller_phone_playback),
								root, R.id.replay_speed_dial, 1);

				break;
			}
			case PTZ: {
				mHelpLayout
						.addItem(
								null,
								res.getString(R.string.help_ptz_sub_controller_preset_button),
								root, R.id.video_controls_preset_button, 1)
						.addItem(
								res.getString(R.string.help_ptz_sub_controller_gyro_button_phone_keyword),
								res.getString(R.string.help_ptz_sub_controller_gyro_button),
								root, R.id.video_controls_gyro_button, 1);

				// Zoom-slider help uses a different placement argument on tablets and in landscape
				// than on phones in portrait.
				if (mIsTabletUI || mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_ptz_sub_controller_zoom_slider),
							root, R.id.video_zoom_slider, 2);
				} else { // portrait
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_ptz_sub_controller_zoom_slider),
							root, R.id.video_zoom_slider, 1);
				}

				if (mIsTabletUI) {
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_ptz_sub_controller_ptz_joystick),
							root, R.id.ptz_up, 1);
				} else {
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_ptz_sub_controller_ptz_joystick_phone),
							root, R.id.video_area, 4);
				}

				break;
			}
			case SEARCH: {

				mHelpLayout
						.addItem(
								null,
								res.getString(R.string.help_search_side_panel_view_controller_timespan),
								root, R.id.picker_timespan, 4)
						.addItem(
								null,
								res.getString(R.string.help_search_side_panel_view_controller_eventtype),
								root, R.id.picker_search_critera, 4)
						.addItem(
								null,
								res.getString(R.string.help_search_sub_controller_cancel_search),
								root, R.id.vca_settings_button, 1)
						.addItem(
								null,
								res.getString(R.string.help_search_sub_controller_video_area),
								root, R.id.video_area, 4);

				if (mIsTabletUI) { // big search button below
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_search_side_panel_view_controller_search_button),
							root, R.id.replay_search_button, 2);
				} else { // small button on right side
					mHelpLayout.addItem(
							null,
							res.getString(R.string.help_search_side_panel_view_controller_search_button),
							root, R.id.replay_search_button, 1);

				}
				break;
			}

			case EXPORT: {

				mHelpLayout
						.addItem(
								null,
								res.getString(R.string.help_search_side_panel_view_controller_timespan),
								root, R.id.picker_timespan, 4)
						.addItem(
								null,
								res.getString(R.string.help_live_sub_controller_export_keyword),
								root, R.id.export_button, 1);
				break;
			}
		}
		// The screenshot and video-export help items are appended for every mode.
		mHelpLayout
				.addItem(
						res.getString(R.string.help_live_sub_controller_screenshot_keyword),
						res.getString(R.string.help_live_sub_controller_screenshot),
						root, R.id.export_gallery, 3);
		mHelpLayout
				.addItem(
						res.getString(R.string.help_live_sub_controller_export_keyword),
						res.getString(R.string.help_live_sub_controller_export),
						root, R.id.export_video, 3);
	}
}
