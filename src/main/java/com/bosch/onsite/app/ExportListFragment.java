/*
 * Shows the engine's exports as a fragment over the activity content, with one row per export that
 * has a thumbnail, state, times and cancel, share and delete controls. The adapter reads the count
 * and the items straight from the Engine on each call, so every notifyDataSetChanged redraws from
 * the engine's current list. Each row and its buttons carry their ExportItem as the view tag, and
 * the click and swipe listeners read that tag to act on the engine. The fragment listens for
 * export changes only between onResume and onPause. showExports and hideExports put the fragment
 * on the back stack and pop it off again.
 */
package com.bosch.onsite.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.bitmap.ThumbCache;
import com.bosch.onsite.bitmap.ThumbFetcher;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.ExportItem;

import java.text.DateFormat;

public class ExportListFragment extends DialogFragment implements Engine.OnExportChangeListener {
	public static final String TAG = "ExportListFragment";

	/**
	 * Stays null until onCreateView runs, and the click listeners return early while it is null.
	 */
	Engine mEngine = null;

	/**
	 * Built in onCreateView at the export_item_camera_width size; getView uses it to load each
	 * row's device thumbnail.
	 */
	ThumbFetcher mThumbFetcher;
	ThumbCache mThumbCache;

	ExportAdapter mAdapter;
	ListView mListView;

	/**
	 *  Alert Dialog for Removing Exports
    */
    AlertDialog mDeleteAlertDialog;

	/**
	 * Long date and time format used only in the shared text; the rows use the adapter's own short
	 * format.
	 */
	final DateFormat mLongFmt = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

	/**
	 * Cancels whichever export the button was last bound to in getView, so a recycled row acts on
	 * the export it currently shows.
	 */
	final OnClickListener mOnCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((v.getTag() == null) || (mEngine == null))
				return;

			ExportItem e = (ExportItem) v.getTag();
			mEngine.cancelExport(e);
		}
	};

	final OnClickListener mOnDeleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((v.getTag() == null) || (mEngine == null))
				return;

			ExportItem e = (ExportItem) v.getTag();
			mEngine.deleteExport(e);
		}
	};

	// OnShare is used to share Link
	final OnClickListener mOnShareListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// getResources and startActivity need an attached fragment and activity, so a click
			// after detaching does nothing.
			if(!isAdded())
	            return;

	        if(ExportListFragment.this.getActivity() == null)
	            return;

			if ((v.getTag() == null) || (mEngine == null))
				return;

			ExportItem e = (ExportItem) v.getTag();

			// With no URLs there is nothing to send; getView also hides the share button in that
			// case.
			if (e.mExportUrls.isEmpty())
				return;

			// For two URLs the text becomes the plural intro, a blank line, each URL on its own
			// line, a blank line, then label, tab and value lines for site, title, start and end,
			// each written only when that value is present.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/html");
		    
		    String defaultSubject = getResources().getString(R.string.key_export_mail_default_subject);
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, defaultSubject);
		    
		    String exportText = "";
		    
		    // The singular intro is used for exactly one URL, since an empty list already returned
		    // above.
		    if (e.mExportUrls.size() > 1) {
		    	exportText = getResources().getString(R.string.key_export_mail_introtext_plural)+"\n"+"\n";
		    } else {
		    	exportText = getResources().getString(R.string.key_export_mail_introtext_singular)+"\n"+"\n";
		    }
		    
		    for (String link : e.mExportUrls) {
		    	exportText = exportText + link + "\n";
		    }
		    
		    exportText = exportText + "\n"; // new line
		    
		    // The site line comes from the engine's current lobby, not from the export item.
		    if (!mEngine.getCurrentLobby().name.isEmpty()) {
		    	exportText = exportText + getResources().getString(R.string.key_export_mail_site_label) + "\t" + mEngine.getCurrentLobby().name + "\n";
		    }
		    
		    if (!e.mTitle.isEmpty()) {
		    	exportText = exportText + getResources().getString(R.string.key_export_mail_info_label) + "\t" + e.mTitle + "\n";
		    }
		    
		    if (e.mStartDate != null) {
		    	exportText = exportText + getResources().getString(R.string.key_export_mail_startdate) + "\t" + mLongFmt.format(e.mStartDate.getTime()) + "\n";
		    }
		    
		    if (e.mEndDate != null) {
		    	exportText = exportText + getResources().getString(R.string.key_export_mail_enddate) + "\t" + mLongFmt.format(e.mEndDate.getTime()) + "\n";
		    }
		    
		    sendIntent.putExtra(Intent.EXTRA_TEXT, exportText);
		    
			startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.key_export_external_link_send_mail)));			
		}
	};	
	
	/**
	 * This OnTouchListener is responsible for Swipe Actions 
	 * and fading Animations on a View row element.
	 */
	final OnTouchListener mSwipeListener = new OnTouchListener() {
	 
	    // A single listener instance is set on every row, so these fields track one drag at a
	    // time, and mView marks the row being dragged.
	    private float padding = 0;
	    private float initialx = 0;
	    private float currentx = 0;
	    private View mView = null;
	 
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	
	    	boolean eventConsumed = true;
	    	
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	 
	        	// Initialize Swipe Padding
	        	padding = 0;
	            // Raw screen x is used because the row's own translation would shift view-relative
	            // coordinates during the drag.
	            initialx = event.getRawX();
	            currentx = initialx;
	            mView = v;
	        }
	 
	        if (event.getAction() == MotionEvent.ACTION_MOVE && mView != null) {
	 
	            currentx = event.getRawX(); 
	            // Only a rightward drag counts. If the finger goes from 300 to 250, padding is
	            // -50, so it is clamped to 0 and initialx becomes 250; a later move to 330 then
	            // gives a padding of 80.
	            padding = currentx - initialx;
	 
	            // Check for valid swipe
	            if (padding < 0) {
	                // sets initialx to eliminate x distance covered before actual swipe starts
	                padding = 0;
	                initialx = currentx;
	            }
	 
	            // translate view
	            mView.setX(padding);
	            
	            // Beyond 50 px the ListView may no longer intercept, so a slanted drag is not
	            // turned into a list scroll.
	            if (padding > 50){
		            // disable ListView swipe
		            mListView.requestDisallowInterceptTouchEvent(true);
		        }
	        }
	 
	        // Release or cancel restores position and opacity, unless the row was removed already.
	        // Clearing mView makes the animation section below skip this event.
	        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mView != null) {
	 
	            // Reset the view X
	            mView.setX(0);
	            mView.setAlpha(1.0f);
	            
	            // reset class properties
	            padding = 0;
	            initialx = 0;
	            currentx = 0;
	            // Clearing mView also stops later move events from translating a row until the
	            // next ACTION_DOWN.
	            mView = null;
	        }
	        
	        /*
	         * Section: Animation based on the percentage of transition
	         */
	        if (mView != null) {
	        
	        	// With a width of 1000 px, fading starts past 200, removal happens past 500, and
	        	// fadeglide is 300. A padding of 350 gives fadePadding 150 and alpha 0.5, while
	        	// 501 deletes the export.
	        	float listsize = mListView.getWidth(); // it's in pixels
	            float fade_threshold = listsize * 0.2f;
	            float remove_threshold = listsize * 0.5f;
	            float fadeglide = remove_threshold - fade_threshold;

	            if (padding > fade_threshold) {	
	            	if (padding > remove_threshold) {
	            		// Remove Export Element
	            		ExportItem e = (ExportItem) mView.getTag();
	        			mEngine.deleteExport(e);
	        			// The row is reset and let go, so the rest of this swipe deletes nothing
	        			// more, even once the list has bound the row to another export.
	        			mView.setX(0);
	        			mView.setAlpha(1.0f);
	        			mView = null;
	        			
	        			eventConsumed = false; // export was removed = data set changed
	            	} else {
	            		// Start Fade Out Animation
						float fadePadding = padding - fade_threshold;
			            float alpha = 1.0f - (fadePadding / fadeglide);
			            mView.setAlpha(alpha);
	            	}
	        	} else {
	        		// Restores full opacity when the user drags back below the fade threshold.
	        		mView.setAlpha(1.0f);
	        	}
	        }
	 
	        // Returning true for ACTION_DOWN keeps the following move and up events coming to this
	        // listener.
	        return eventConsumed;
	    }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.exports, container, false);

		mEngine = Engine.getInstance(getActivity());

		mAdapter = new ExportAdapter(mEngine);

		// Initialize Export Thumb Fetcher
		int thumbWidth = this.getResources()
				.getDimensionPixelSize(R.dimen.export_item_camera_width);
		// The fetcher shows export_thumb_w while loading, caches in the engine's current cache
		// directory at the same width, and fades images in.
		mThumbFetcher = new ThumbFetcher(getActivity(), mEngine, thumbWidth);
		mThumbFetcher.setLoadingImage(R.drawable.export_thumb_w);
		mThumbFetcher.addThumbCache(new ThumbCache(mEngine.getCurrentCacheDir(), thumbWidth));
		mThumbFetcher.setImageFadeIn(true);

		// Setup UI
		mListView = (ListView) rootView.findViewById(R.id.exports_list);
		mListView.setAdapter(mAdapter);
		mListView.setItemsCanFocus(false);

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Initialize Delete Export Alert
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set Texts and Labels
	    builder
	        .setMessage(R.string.key_export_tab_controller_alert_message)
	    	.setTitle(R.string.key_export_tab_controller_alert_title)
	        .setNegativeButton(R.string.key_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               // User cancelled the dialog
	            }
	        })
	        .setPositiveButton(R.string.key_export_tab_controller_clear_all_button, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // User clicked OK button
	        		mEngine.clearExports();
	            }
	        });
	    // Built once and shown again on each tap of the clear action; the engine is cleared only
	    // from the positive button.
	    mDeleteAlertDialog = builder.create();

		// Without this call onCreateOptionsMenu is not invoked, and the clear action never
		// appears.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.export, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Clearing always goes through the confirmation dialog rather than acting at once.
		case R.id.action_clear:
			mDeleteAlertDialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes first, so changes made while paused appear even though no callbacks arrived
		// then.
		mAdapter.notifyDataSetChanged();
		// Registered here and removed in onPause, so engine callbacks reach the fragment only
		// while it is resumed.
		mEngine.addOnExportChangeListener(this);
		
		Activity activity = getActivity();
		if (activity != null) {
			// Sets the activity title while the list is shown; onPause resets it to null.
			activity.setTitle(getResources().getString(
					R.string.key_export_tab_controller_title));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mEngine.removeOnExportChangeListener(this);
		
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(null);
		}
	}

	/*
	 * ExportChangeListener.
	 */
	@Override
	public void onExportChanged() {
		Log.d(TAG, "Updating Exports onExportChanged!");
		// The checks run again inside the runnable, because the fragment may be detached or hidden
		// by the time the UI thread runs it.
		if (isAdded() && isVisible()) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isAdded() && isVisible() && getActivity() != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Does nothing if the tagged fragment is already visible. Otherwise it creates the fragment
	 * when it is absent, adds it to android.R.id.content under TAG, or shows it if it is added but
	 * hidden, and each path pushes a back stack entry.
	 */
	public static void showExports(Activity activity) {
		FragmentManager fm = activity.getFragmentManager();

		Fragment f = fm.findFragmentByTag(TAG);

		boolean visible = (f != null) && f.isVisible();

		// Push Fragment on Activity.
		if (!visible) {
			// Show ExportListFragment

			// Allocate, if necessary
			if (f == null) {
				f = new ExportListFragment();
			}

			FragmentTransaction ft = fm.beginTransaction();

			ft.setTransition(FragmentTransaction.TRANSIT_NONE);	

			if (!f.isAdded()) {
				ft.add(android.R.id.content, f, TAG).addToBackStack(null).commit();
			} else if (!f.isVisible()) {
				ft.show(f).addToBackStack(null).commit();
			}
		}
	}
	/**
	 * Pops the top back stack entry, whatever it holds, and returns true; it returns false on an
	 * empty stack so the caller can handle back itself.
	 */
	public static boolean hideExports(Activity activity) {
		FragmentManager fm = activity.getFragmentManager();
		
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		} else {
			return false;
		}
	}

	/*
	 * ExportAdapter.
	 */
	private class ExportAdapter extends BaseAdapter {
		/**
		 * Holds the same engine passed in from onCreateView and hides the fragment's field of the
		 * same name.
		 */
		Engine mEngine = null;

		final DateFormat mFmt = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT);

		public ExportAdapter(Engine engine) {
			mEngine = engine;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = null;

			// Returns null instead of a row when the fragment has no activity.
			if (getActivity() == null) {
				Log.e(TAG,
						" ExportListFragment Adapter getView getActivity returne null! This should never happen!");
				return view;
			}

			// Rows are recycled, so every field below is set on each call and no earlier export's
			// state is left on a row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (LinearLayout) inflater.inflate(
						R.layout.export_item, parent, false);
			} else {
				view = (LinearLayout) convertView;
			}

			// Position indexes straight into the engine's list, so it depends on getCount reading
			// the same list.
			ExportItem e = mEngine.getExport(position);
			TextView title = (TextView) view
					.findViewById(R.id.export_item_title);
			ImageView thumb = (ImageView) view
					.findViewById(R.id.export_item_thumb);
			TextView startTime = (TextView) view
					.findViewById(R.id.export_item_start_time);
			TextView endTime = (TextView) view
					.findViewById(R.id.export_item_end_time);
			TextView errorText = (TextView) view
					.findViewById(R.id.export_item_error_text);
			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.export_item_progress);
			ImageView stateIcon = (ImageView) view
					.findViewById(R.id.export_item_state);
			Button cancelButton = (Button) view
					.findViewById(R.id.export_item_cancel_button);
			Button shareButton = (Button) view
					.findViewById(R.id.export_item_share_button);
			ImageButton deleteButton = (ImageButton) view
					.findViewById(R.id.export_item_delete_button);

			// -----------------

			title.setText(e.mTitle);
			mThumbFetcher.loadImage(e.mExportedDevice, thumb);

			// Only a running export shows progress and the cancel button.
			switch (e.mState) {
			case ExportItem.STATE_ACTIVE: // export running
				progress.setVisibility(View.VISIBLE);
				// A maximum of 100 makes mProgress read as a percentage.
				progress.setMax(100);
				progress.setProgress(e.mProgress);				
				cancelButton.setVisibility(View.VISIBLE);
				
				stateIcon.setVisibility(View.GONE);				
				shareButton.setVisibility(View.GONE);
				errorText.setVisibility(View.GONE);
				break;
			case ExportItem.STATE_FINISHED: // export done
				progress.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				
				stateIcon.setVisibility(View.VISIBLE);
				stateIcon.setImageResource(R.drawable.ic_state_okay_w);			
				errorText.setVisibility(View.GONE);				
				
				// add export URL
				if (e.mExportUrls.isEmpty()) {
					shareButton.setText("-");
					shareButton.setVisibility(View.GONE); // hide share button
				} else {
					// The button shows only the first URL, while sharing sends all of them.
					shareButton.setText(e.mExportUrls.get(0));
					shareButton.setVisibility(View.VISIBLE); // set visible
				}
				break;
			case ExportItem.STATE_CANCELLED: // export cancelled
				progress.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				
				stateIcon.setVisibility(View.VISIBLE);
				stateIcon.setImageResource(R.drawable.ic_state_warn_w);				
				shareButton.setVisibility(View.GONE);
				
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(getResources().getString(R.string.key_export_tab_controller_item_cancelled_text));
				break;
			case ExportItem.STATE_FAILED: // export failed
				progress.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);				
				stateIcon.setVisibility(View.VISIBLE);
				stateIcon.setImageResource(R.drawable.ic_state_warn_w);			
				shareButton.setVisibility(View.GONE);
				
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(getResources().getString(R.string.key_export_tab_controller_export_failed_text));
				break;
			}

			// A missing date shows as "-", so a reused row never keeps the previous export's time.
			if (e.mStartDate != null) {
				startTime.setText(mFmt.format(e.mStartDate.getTime()));
			} else {
				startTime.setText("-");
			}

			if (e.mEndDate != null) {
				endTime.setText(mFmt.format(e.mEndDate.getTime()));
			} else {
				endTime.setText("-");
			}

			// set tag for all buttons
			cancelButton.setTag(e);
			cancelButton.setOnClickListener(mOnCancelListener);
			shareButton.setTag(e);
			shareButton.setOnClickListener(mOnShareListener);
			deleteButton.setTag(e);
			deleteButton.setOnClickListener(mOnDeleteListener);
	        // Listeners and tags are set again on each bind, so clicks and swipes always reach the
	        // export now shown in the row.
	        view.setOnTouchListener(mSwipeListener);
	        view.setTag(e);
			
			return view;
		}

		@Override
		public final int getCount() {
			// Reads the engine on each call and keeps no local copy, so the list matches the
			// engine at each layout.
			return mEngine.numExports();
		}

		@Override
		public final Object getItem(int position) {
			return mEngine.getExport(position);
		}

		@Override
		public final long getItemId(int position) {
			// Ids follow the position and not the export, so after a deletion the same id may
			// refer to a different export.
			return position;
		}
	} // class
}
