/*
 * Fragment panel of controls for live video. A radial control appears on resume and hides itself
 * after a delay by unchecking the radial button, whose listener sets the container INVISIBLE.
 * While resumed the fragment listens for connection changes on the engine's current video device;
 * each one shows or hides the PTZ and replay buttons, and the matching views in the help layout,
 * according to what the device supports. setHelpLayoutGroup must have been called before a
 * connection change arrives while resumed, since the handler looks up views in that layout.
 */
package com.bosch.onsite.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.bosch.onsite.R;
import com.bosch.onsite.app.VideoActivity;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyDevice;
import com.bosch.onsite.radial.OnCheckedChangeListener;

public class VideoControllerLive extends Fragment implements LobbyDevice.OnConnectionChangeListener {

	// CONSTANTS
	public static final String TAG = "VideoControllerLive";
	// END CONSTANTS


	// Transient variables for current view
	private View mContentView;

	private View mPtzButton;

	private CheckButton mRadialButton;
	private View mTalkButton;
	private View mReplayButton;
	private View mRelayButton;

	private View mRadialContainer;
	private ViewGroup mHelpLayout;

	// transient instance variables for this controller
	Handler mHideHandler = new Handler();
	/**
	 * Unchecking the button fires its checked-change listener, and that listener hides the
	 * container; the runnable itself does not touch the container.
	 */
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRadialContainer != null) {
				mRadialButton.setChecked(false);
			}
		}
	};

	// transient variables for current view and engine
	private Engine mEngine;
	/**
	 * Device the listener was added to in onResume; onPause removes it from this same object even
	 * if the engine's current device has since changed.
	 */
	private LobbyDevice mDevice;

	public VideoControllerLive() {
		super();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set after onCreateView; onResume relies on it.
		mEngine = Engine.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.video_controller_live, container, false);

		// The radial container is optional in the layout; when it is absent mRadialButton stays
		// null and the hide runnable does nothing.
		mRadialContainer = mContentView.findViewById(R.id.video_radial_control);
		if (mRadialContainer != null) {
			mRadialButton = (CheckButton) mContentView.findViewById(R.id.video_controls_radial_button);
			mRadialButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(Checkable buttonView, boolean isChecked) {
					if (isChecked) {
						mRadialContainer.setVisibility(View.VISIBLE);
						// Each check restarts the timer, so the control hides 3000 ms after the
						// most recent opening.
						delayedHide(3000);
					}
					else {
						mRadialContainer.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		mRelayButton = mContentView.findViewById(R.id.live_relay);
		mReplayButton = mContentView.findViewById(R.id.live_replay);
		mPtzButton = mContentView.findViewById(R.id.live_ptz);
		mTalkButton = mContentView.findViewById(R.id.live_talkback);
		// Talkback and relay are always hidden; PTZ and replay keep their layout visibility until
		// a connection change arrives.
		mTalkButton.setVisibility(View.INVISIBLE);
		mRelayButton.setVisibility(View.INVISIBLE);

		this.setHasOptionsMenu(false);

		return mContentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_edit:

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		if ((activity != null) && (activity instanceof VideoActivity)) {
			((VideoActivity)activity).setVideoSubController(Engine.EVideoSubController.LIVE);
		}
		mEngine.setSearchState(Engine.ESearchState.HIDDEN);
		mDevice = mEngine.getCurrentVideoDevice();
		if (mDevice != null) {
			mDevice.addOnConnectionChangeListener(this);
		}

		if (mRadialContainer != null) {
			// On resume the container is shown directly rather than through the button, and the
			// hide timer is 2000 ms instead of the 3000 ms used after a manual opening.
			mRadialContainer.setVisibility(View.VISIBLE);
		}
		delayedHide(2000);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mDevice != null) {
			mDevice.removeOnConnectionChangeListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	/**
	 * Removing the pending runnable first keeps at most one hide queued: opening at 0 ms and again
	 * at 2000 ms with 3000 ms delays hides at 5000 ms, not 3000 ms.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}


	@Override
	public void onConnectionChanged(int state, int reachability) {
		// Changes that arrive when no device was found or while the fragment is not resumed are
		// ignored.
		if ((mDevice != null) && this.isResumed()) {
			View help;

			// The help layout reuses the button ids; a help view that is missing is skipped.
			help = mHelpLayout.findViewById(R.id.live_ptz);
			if (mDevice.supportsPTZ()) {
				mPtzButton.setVisibility(View.VISIBLE);
				if (help != null) {
					help.setVisibility(View.VISIBLE);
				}
			}
			else {
				mPtzButton.setVisibility(View.INVISIBLE);
				if (help != null) {
					help.setVisibility(View.INVISIBLE);
				}
			}

			help = mHelpLayout.findViewById(R.id.live_replay);
			if (mDevice.supportsReplay()) {
				mReplayButton.setVisibility(View.VISIBLE);
				if (help != null) {
					help.setVisibility(View.VISIBLE);
				}
			}
			else {
				mReplayButton.setVisibility(View.INVISIBLE);
				if (help != null) {
					help.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public void setHelpLayoutGroup(ViewGroup helpLayoutGroup) {
		mHelpLayout = helpLayoutGroup;

	}

}
