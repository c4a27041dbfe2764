/*
 * Replay control fragment. It inflates video_controller_replay, connects the calendar button to
 * the host activity's date-time picker and the jog dial to Engine playback, and follows the
 * Engine's search state to relabel the search button. The Engine is obtained in onActivityCreated,
 * before onResume registers the listener and before any dial callback from a touch. onResume also
 * tells a VideoActivity host that the replay sub-controller is shown, and sets the calendar button
 * to the current replay position with the picker closed.
 */
package com.bosch.onsite.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Button;

import com.bosch.onsite.R;
import com.bosch.onsite.app.VideoActivity;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.radial.JogDial;
import com.bosch.onsite.radial.OnCheckedChangeListener;
import com.bosch.onsite.radial.OnValueChangedListener;
import com.bosch.onsite.radial.Slidable;

/**
 * Replay controls: step back and forward, the calendar button that opens the date picker for the
 * replay position, the speed dial and the search button. The step and search buttons call the
 * activity's onButtonClick from the layout. A tap on the dial toggles play and pause; turning it
 * plays at a relative speed until it springs back.
 */
public class VideoControllerReplay extends Fragment implements Engine.OnSearchStateChangedListener {

	public static final String TAG = "VideoControllerReplay";

	private View mContentView;
	private CalendarButton mCalendarButton;
	private JogDial mSpeedDial;
	private Button mSearchButton;
	private Engine mEngine;
	/**
	 * The host activity if it implements the picker callback, otherwise null, in which case the
	 * calendar button does nothing.
	 */
	private Engine.OnShowDateTimePickerListener mDateTimePickerOwner;

	public VideoControllerReplay() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set again on every attach, so a new host without the interface clears the old reference.
		if (activity instanceof Engine.OnShowDateTimePickerListener) {
			mDateTimePickerOwner = (Engine.OnShowDateTimePickerListener) activity;
		}
		else {
			mDateTimePickerOwner = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.video_controller_replay, container, false);

		mCalendarButton = (CalendarButton) mContentView.findViewById(R.id.replay_calendar_button);
		mCalendarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tap has flipped the button: checked opens the picker, unchecked closes it.
				if (mDateTimePickerOwner != null) {
					mDateTimePickerOwner.onShowDateTimePicker(mCalendarButton.isChecked() ? DateTimePicker.REQ_REPLAY_TIME : DateTimePicker.REQ_HIDE);
				}
			}
		});

		mSpeedDial = (JogDial) mContentView.findViewById(R.id.replay_speed_dial);
		mSpeedDial.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(Checkable checkable, boolean isChecked) {
				// Checked passes 100 to play; unchecked passes 0.
				mEngine.play(isChecked ? 100 : 0);
			}
		});
		mSpeedDial.setOnValueChangedListener(new OnValueChangedListener() {

			@Override
			public void onValueChanged(Slidable slidable, float valueX, float valueY) {
				// Back in the centre, the dial's play or pause state applies again.
				if (valueX != 0) {
					// valueX goes to the Engine unchanged as the relative speed, sign included.
					mEngine.playWithRelativeSpeed(valueX);
				}
				else {
					mEngine.play(mSpeedDial.isChecked() ? 100 : 0);
				}
			}
		});

		mSearchButton = (Button) mContentView.findViewById(R.id.replay_search_button);

		// This fragment adds no entries to the options menu.
		this.setHasOptionsMenu(false);

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Obtained here, after the views exist; the listeners set up above use it only on later
		// user input.
		mEngine = Engine.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		if ((activity != null) && (activity instanceof VideoActivity)) {
			((VideoActivity)activity).setVideoSubController(Engine.EVideoSubController.REPLAY);
		}
		// A search started from the search panel keeps running here, so the search state stays.
		mEngine.addOnSearchStateChangedListener(this);
		// REQ_HIDE leaves the calendar button unchecked; a null position keeps the date the button
		// shows.
		updateReplayTime(mEngine.getTimelineReplayPos(), DateTimePicker.REQ_HIDE);
	}

	@Override
	public void onPause() {
		super.onPause();
		mEngine.removeOnSearchResultListener(this);
	}

	/**
	 * Shows the date on the calendar button when one is given, and checks the button while the
	 * picker is open for the replay position.
	 */
	public void updateReplayTime(java.util.Calendar date, int req) {
		if (date != null) {
			mCalendarButton.setDateTime(date);
		}
		// Any other request, including REQ_HIDE, unchecks the button.
		mCalendarButton.setChecked(req == DateTimePicker.REQ_REPLAY_TIME);
	}

	/** The search button's label follows the search state, so it tells what a tap will do. */
	@Override
	public void onSearchStateChanged(int id, final Engine.ESearchState state, int numResults, int progress) {
		// The label is set on the UI thread. getActivity is checked again inside the runnable
		// because the fragment may be detached before it runs.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						// The state's ordinal indexes search_button_states, so the array needs one
						// entry per ESearchState value, in the enum's order.
						mSearchButton.setText(getResources().getTextArray(R.array.search_button_states)[state.ordinal()]);
					}
				}
			});
		}
	}
}
