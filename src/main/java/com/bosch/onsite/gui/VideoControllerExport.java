/*
 * Fragment panel for exporting video: it lists the export accounts held by the Engine singleton,
 * lets the user pick one, and shows the start and end of the timeline selection on two toggle
 * buttons. AccountAdapter reads every row from the engine by index, so the fragment keeps only the
 * chosen ExportAccount. Between onResume and onPause the fragment is registered as the engine's
 * export-accounts listener; each notification re-renders the list and recomputes the export button
 * on the UI thread. Clicking a time toggle asks the hosting activity to open a date-time picker,
 * and updateTimespan takes the same request codes to set which toggle is checked.
 */
package com.bosch.onsite.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bosch.onsite.R;
import com.bosch.onsite.app.VideoActivity;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.ExportAccount;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

public class VideoControllerExport extends Fragment implements Engine.OnExportAccountsChangeListener {

	// CONSTANTS
	public static final String TAG = "VideoControllerExport";
	// END CONSTANTS


	ListView mAccountList;
	ToggleButton mStartTimeButton, mEndTimeButton;
	TextView mTimespanLabel;
	ProgressBar mRefreshProgress;
	ImageButton mRefreshButton;
	View mExportCriteriaView;
	AccountAdapter mAccountAdapter;
	View mExportButton;

	// Transient instance variables of the current view and engine
	private ExportAccount mExportAccount = null;
	private View mContentView;
	private Engine mEngine;
	/**
	 * Hosting activity when it implements the picker listener, otherwise null; while null the time
	 * toggles only flip their checked state.
	 */
	private Engine.OnShowDateTimePickerListener mDateTimePickerOwner;

	public VideoControllerExport() {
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set on every attach, so attaching to a host without the interface clears any value left
		// from an earlier attach.
		if (activity instanceof Engine.OnShowDateTimePickerListener) {
			mDateTimePickerOwner = (Engine.OnShowDateTimePickerListener) activity;
		}
		else {
			mDateTimePickerOwner = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		mContentView = inflater.inflate(R.layout.video_controller_export, container, false);

		mExportButton = mContentView.findViewById(R.id.export_button);

		mAccountList = (ListView)mContentView.findViewById(R.id.picker_export_account_list);

		// Single choice mode keeps one row checked as the visible selection; the account itself is
		// kept in mExportAccount.
		mAccountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAccountList.setSelection(0);
		mAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// getItemAtPosition goes through AccountAdapter.getItem, so acc is the engine's
				// account at that row at the time of the click.
				ExportAccount acc = (ExportAccount) parent.getItemAtPosition(position);
				v.performClick();
				mExportAccount = acc;
				// Export is enabled only when the selected account has status STATUS_OK.
				// onExportAccountsChanged applies the same rule, and the adapter uses it to decide
				// which rows can be clicked.
				if ((mExportAccount != null) && (mExportAccount.mStatus == ExportAccount.STATUS_OK)) {
					mExportButton.setEnabled(true);
				}
				else {
					mExportButton.setEnabled(false);
				}
			}
		});

		mStartTimeButton = (ToggleButton)mContentView.findViewById(R.id.picker_timespan_start);
		// CompoundButton flips its checked state before this listener runs, so isChecked reads the
		// state after the click.
		mStartTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDateTimePickerOwner != null) {
					// The picker opens only when this click leaves the toggle checked.
					// updateTimespan uses the same request codes.
					if (mStartTimeButton.isChecked()) {
						mDateTimePickerOwner.onShowDateTimePicker(DateTimePicker.REQ_EXPORT_START_TIME);
					}
				}
			}
		});
		mEndTimeButton = (ToggleButton)mContentView.findViewById(R.id.picker_timespan_end);
		// Neither toggle listener unchecks the other toggle; updateTimespan is what makes the two
		// exclusive.
		mEndTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDateTimePickerOwner != null) {
					if (mEndTimeButton.isChecked()) {
						mDateTimePickerOwner.onShowDateTimePicker(DateTimePicker.REQ_EXPORT_END_TIME);
					}
				}
			}
		});
		// Shows the duration text of the selection set by updateTimespan.
		mTimespanLabel = (TextView)mContentView.findViewById(R.id.picker_timespan_duration);

		mRefreshButton = (ImageButton) mContentView.findViewById(R.id.export_refresh_accounts);
		mRefreshProgress = (ProgressBar) mContentView.findViewById(R.id.export_refresh_progress);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores clicks before onActivityCreated has set mEngine, or while the fragment
				// is paused or detached.
				if (mEngine != null && isResumed() && getActivity() != null) {
					mEngine.refreshExportAccountsLoginState();

					// The spinner takes the button's place; an INVISIBLE button takes no clicks,
					// so a second refresh cannot start while it is shown.
					mRefreshProgress.setVisibility(View.VISIBLE);
					mRefreshButton.setVisibility(View.INVISIBLE);

					// After 30000 ms (30 s) the spinner is removed and the button restored,
					// whatever the refresh outcome; the getActivity check skips this once the
					// fragment is detached.
					mContentView.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (getActivity() != null) {
								mRefreshProgress.setVisibility(View.GONE);
								mRefreshButton.setVisibility(View.VISIBLE);
							}

						}
					}, 30000);
				}
			}
		});

		// With no options menu the fragment manager does not dispatch the menu callbacks below to
		// this fragment.
		this.setHasOptionsMenu(false);

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mEngine is first set here, after onCreateView; onResume and the refresh listener depend
		// on it being set.
		mEngine = Engine.getInstance(getActivity());
		// The adapter keeps no copy of the accounts, so notifyDataSetChanged is enough to show
		// engine changes.
		mAccountAdapter = new AccountAdapter(mEngine, getActivity());
		mAccountList.setAdapter(mAccountAdapter);
		// if no accounts available, request a list of accounts
		if (mEngine.numExportAccounts() == 0) {
			mEngine.getExportAccounts();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// action_edit is consumed without doing anything.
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
			((VideoActivity)activity).setVideoSubController(Engine.EVideoSubController.EXPORT);
		}
		// Every resume starts with no time toggle checked and export disabled. mExportAccount is
		// kept, so a later onExportAccountsChanged can enable export again without a click.
		mStartTimeButton.setChecked(false);
		mEndTimeButton.setChecked(false);
		mEngine.setSearchState(Engine.ESearchState.HIDDEN);
		// Paired with the removal in onPause, so notifications reach the fragment only while it is
		// resumed.
		mEngine.addOnExportAccountsChangeListener(this);

		mExportButton.setEnabled(false);
		mAccountList.setItemChecked(-1, true);

		// The log shows each end with a LONG date and a SHORT time.
		Engine.TimelineSelection timespan = mEngine.getTimelineSelection();
		Log.d(TAG, "Getting TimelineSelection for Export GUI: " +
				java.text.SimpleDateFormat.getDateTimeInstance(java.text.SimpleDateFormat.LONG, java.text.SimpleDateFormat.SHORT).format(timespan.start.getTime()) +
				" - " +
				java.text.SimpleDateFormat.getDateTimeInstance(java.text.SimpleDateFormat.LONG, java.text.SimpleDateFormat.SHORT).format(timespan.end.getTime()));
		// REQ_HIDE leaves both time toggles unchecked.
		updateTimespan(timespan, DateTimePicker.REQ_HIDE);
	}

	@Override
	public void onPause() {
		super.onPause();
		mEngine.removeOnExportAccountsChangeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	/**
	 * Non-static inner adapter; its own mEngine field shadows the fragment's. Count, items and
	 * rows are read from the engine by index on each call.
	 */
	public class AccountAdapter extends BaseAdapter {
		Engine mEngine = null;
		Context mContext = null;
		public AccountAdapter(Engine engine, Context ctx) {
			mEngine = engine;
			mContext = ctx;
		}

		@Override
		public final int getCount() {
			return mEngine.numExportAccounts();
		}

		@Override
		public final boolean isEnabled(int position) {
			// Rows whose status is not STATUS_OK cannot be clicked, so they never reach the item
			// click listener.
			return mEngine.getExportAccount(position).mStatus == ExportAccount.STATUS_OK;
		}

		@Override
		public final Object getItem(int position) {
			return mEngine.getExportAccount(position);
		}

		@Override
		public final long getItemId(int position) {
			// The position serves as the id, so ids are not stable when the engine's list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout item;
			// Recycled rows are reused; all four child views are reset below, so no state from the
			// previous account remains.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = (LinearLayout) inflater.inflate(R.layout.account_item, parent, false);
				// Rows in a ListView need AbsListView layout params: full width, height from the
				// content.
				item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			else {
				item = (LinearLayout) convertView;
			}

			TextView tvname = (TextView) item.findViewById(R.id.account_name);
			TextView tvstatus = (TextView) item.findViewById(R.id.account_status);
			ImageView ivtype = (ImageView) item.findViewById(R.id.account_type_icon);
			ImageView ivstatus = (ImageView) item.findViewById(R.id.account_status_icon);

			ExportAccount account = mEngine.getExportAccount(position);

			tvname.setText(account.mAccountName);
			tvstatus.setText(account.getDetails(parent.getResources()));
			// Type and status ints are passed straight on as drawable levels for the two icons.
			ivtype.setImageLevel(account.mType);
			ivstatus.setImageLevel(account.mStatus);

			// A TYPE_INVALID account is greyed out even when its status is STATUS_OK. isEnabled
			// checks only the status, so such a row can still be clicked.
			if (account.mType == ExportAccount.TYPE_INVALID || account.mStatus != ExportAccount.STATUS_OK) {
				tvname.setEnabled(false);
				tvstatus.setEnabled(false);
			}
			else {
				tvname.setEnabled(true);
				tvstatus.setEnabled(true);
			}
			return item;
		}

	}

	/**
	 * Shows the timespan and sets the toggle states. A null ts leaves the labels unchanged, but
	 * req is still applied: REQ_EXPORT_START_TIME checks start, REQ_EXPORT_END_TIME checks end,
	 * and any other value unchecks both.
	 */
	public void updateTimespan(Engine.TimelineSelection ts, int req) {
		if (ts != null) {
			SimpleDateFormat dateFormat;
			// The 12/24-hour choice follows the device setting. With an English locale in 24-hour
			// mode a time shows as e.g. "Mon 05.Mar   14:07:09"; the three spaces come from the
			// pattern.
			if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
				dateFormat = new SimpleDateFormat("E dd.MMM   HH:mm:ss", getResources().getConfiguration().locale);
			}
			else {
				dateFormat = new SimpleDateFormat("E dd.MMM   hh:mm:ss a", getResources().getConfiguration().locale);
			}

			DateFormatSymbols sym = new DateFormatSymbols(getResources().getConfiguration().locale);
			// Only the AM/PM markers are fixed to "AM" and "PM"; weekday and month names stay in
			// the configuration locale.
			sym.setAmPmStrings(new String[]{"AM","PM"});

			dateFormat.setDateFormatSymbols(sym);

			String sStart = dateFormat.format(ts.start.getTime());
			mStartTimeButton.setText(sStart);
			// Text, textOn and textOff get the same string because ToggleButton swaps its label to
			// textOn or textOff when the checked state changes.
			mStartTimeButton.setTextOn(sStart);
			mStartTimeButton.setTextOff(sStart);

			String sEnd = dateFormat.format(ts.end.getTime());
			mEndTimeButton.setText(sEnd);
			mEndTimeButton.setTextOn(sEnd);
			mEndTimeButton.setTextOff(sEnd);

			mTimespanLabel.setText(ts.durationToString());
		}

		switch (req) {
		case DateTimePicker.REQ_EXPORT_START_TIME:
			mStartTimeButton.setChecked(true);
			mEndTimeButton.setChecked(false);
			break;
		case DateTimePicker.REQ_EXPORT_END_TIME:
			mStartTimeButton.setChecked(false);
			mEndTimeButton.setChecked(true);
			break;
		default:
			mStartTimeButton.setChecked(false);
			mEndTimeButton.setChecked(false);
			break;
		}
	}

	/**
	 * Last account clicked, or null if none; it is not cleared on pause or resume and its status
	 * may no longer be STATUS_OK.
	 */
	public ExportAccount getSelectedAccount() {
		return mExportAccount;
	}

	@Override
	public void onExportAccountsChanged(boolean canExport, boolean statusChanged) {
		// The engine may notify from any thread, so the view work is posted to the UI thread.
		// getActivity is checked before posting and again inside, because the fragment can detach
		// in between.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						// Re-reads count and rows from the engine before the export button state
						// is recomputed.
						mAccountAdapter.notifyDataSetChanged();

						if ((mExportAccount != null) && (mExportAccount.mStatus == ExportAccount.STATUS_OK)) {
							mExportButton.setEnabled(true);
						}
						else {
							mExportButton.setEnabled(false);
						}
					}
				}
			});
		}
	}



}
