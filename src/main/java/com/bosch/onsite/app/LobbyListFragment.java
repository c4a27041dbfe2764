package com.bosch.onsite.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Space;

import com.bosch.onsite.R;
import com.bosch.onsite.bitmap.ThumbCache;
import com.bosch.onsite.bitmap.ThumbFetcher;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyDevice;
import com.bosch.onsite.gui.HorizontalListView;

import java.util.ArrayList;

/**
 * {@link LobbyListFragment} is a fragment to display tiles corresponding to the camera devices of the current lobby.
 * <p>
 * 
 */
public class
LobbyListFragment extends Fragment {

	/** Log tag for debug logging. */
	public static final String TAG = "LobbyRemoteListFragment";
	Engine mEngine = null;
	DeviceAdapter mAdapter = null;
	View.OnTouchListener mItemTouchListener = null;
	AdapterView.OnItemClickListener mItemClickListener = null;
	/** The item being touched. This might be null, if a finger up event has been received
	  * or if an item was pressed by mouse. */
	LobbyItem mHighlightedItem = null;
	/** Reference to the app's Edit Options Menu, so we can enable/disable it with knowledge of URI settings status. */
	MenuItem mSettingsItem = null;
	SettingsUriProvider mSettingsUriProvider = null;
	private ArrayList<LobbyDevice> mCameraDevices = new ArrayList<LobbyDevice>();
	boolean mDeviceClicked = false;

	/** Fetches, processes, and adds thumbnails to the cache. */
	ThumbFetcher mThumbFetcher;
	ThumbCache mThumbCache;

    // Implemented by the host Activity to provide the settings URI
    public interface SettingsUriProvider {
    	/** Return the Settings URL for the active Lobby. */
    	Uri getSettingsUri();
    }
	
	/**
	 * {@inheritDoc}
	 *
	 * Keep a reference to the settings URI provider.
	 */
	@Override
	public void
	onAttach(Activity activity){
		super.onAttach(activity);
		// The provider is optional; without it the settings item stays hidden.
		if (activity instanceof SettingsUriProvider) {
			mSettingsUriProvider = (SettingsUriProvider) activity;
		}
	}
	
	/**
	 * Filter the devices which match our Feature selection to create the list data set
	 */
	private void
	filterCameraDevices() {
		// Rebuilt from scratch on every call, so devices removed from the engine disappear; null
		// entries and non-camera devices are skipped.
		mCameraDevices.clear();
		for (int i=0;i<mEngine.numLobbyDevices();i++) {
			LobbyDevice d =  mEngine.getLobbyDevice(i);
			// Devices are filtered by feature: currently we only show cameras 
			if (d != null && d.mIsCameraDevice) {
				mCameraDevices.add(d);
			}
		}
	}
	
	/**
	 * Creates the Lobby list fragment.
	 * <p>
	 * {@inheritDoc}
	 *
	 */
	@Override
	public View
	onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View fragView = inflater.inflate(R.layout.lobby_list, container, false);
        final HorizontalListView list = (HorizontalListView)fragView.findViewById(R.id.lobby_list);

		// Get the engine
		mEngine = Engine.getInstance(getActivity());

        // The same pixel height sizes the fetcher, the cache and the centring calculation in
        // onGlobalLayout.
        int h = getResources().getDimensionPixelSize(R.dimen.lobby_item_height);
        mThumbFetcher = new ThumbFetcher(getActivity(), mEngine, h);
		mThumbFetcher.setLoadingImage(R.drawable.export_thumb_w);
		mThumbFetcher.addThumbCache(new ThumbCache(mEngine.getCurrentCacheDir(), h));
		mThumbFetcher.setImageFadeIn(false);
		// Filled before the adapter is created so the first getCount already sees the devices.
		filterCameraDevices();

	    mAdapter = new DeviceAdapter();

		// Create touch/hover and click listeners
		mItemTouchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent mev) {
				boolean res = false;
				int action = mev.getAction();
				LobbyItem li = (LobbyItem)v;
				// Touch events start a button highlight (button press)
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_HOVER_ENTER) {
					setHighlight(li);
					// Returning true for ACTION_DOWN is what makes the view receive the later UP
					// or CANCEL of the same gesture.
					res = true;
				// Touch/hover end events end a button highlight, and trigger button action
				} else if (action == MotionEvent.ACTION_UP && li == mHighlightedItem){
					setHighlight(null);
					// Trigger the click
					li.performClick();
					res = true;
				// Other touch or hover events end a button highlight without button action
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_HOVER_EXIT) {
					// Falls through with false, so these events are not consumed.
					setHighlight(null);
				} 
				/*
				 * Note that on single devices there is only MotionEvent.ACTION_UP, UNLESS
				 * dragging across buttons in which case there is only a CANCEL as the
				 * initially touched button passes under the finger. Note also that the 
				 * Button's default behaviour is lost if this routine handles the onTouch 
				 * events, so performClick() is needed if the soft keyboard is also used
				 * (though breaks button action if an external mouse is connected, since
				 * some sort of press/hover event is required then)
				 */
				return res;
			}
		};
		
		mItemClickListener = new AdapterView.OnItemClickListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void
			onItemClick(AdapterView parent, View v, int position, long id) {
				// Before doing anything remove highlighting if applicable
				setHighlight(null);

                LobbyItem li = (LobbyItem)v;
                LobbyDevice d = li.mDevice;
                // Negative ids are rejected; only ids of zero or more are passed to VideoActivity
                // as "DeviceID".
                if (d.mId<0) {
                    Log.w(TAG, "Selected device has id "+d.mId+": this is wrong - ignoring!");
                } else if (getActivity()  != null  && !mDeviceClicked) {
                    // Reset in onResume, so at most one VideoActivity is started per resume
                    // however fast the taps come.
                    mDeviceClicked = true; // prevent further clicks to cause multiple activities to be loaded in certain cases
                    startActivity(new Intent(getActivity(), VideoActivity.class).putExtra("DeviceID", d.mId));
                }
			}
		};

		list.setAdapter(mAdapter);
		list.setOnItemClickListener(mItemClickListener);

		// Vertically center the list via the top and bottom spaces
		final Space topRow = (Space)fragView.findViewById(R.id.lobby_list_top_row);
		final Space bottomRow = (Space)fragView.findViewById(R.id.lobby_list_bottom_row);
		ViewTreeObserver vto = fragView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @SuppressWarnings("deprecation")
		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
		    public void onGlobalLayout() {
				// Re-calculate Top and bottom space requirements
		    	int fragHeight = fragView.getHeight();
		    	int listHeight = getResources().getDimensionPixelSize(R.dimen.lobby_item_height);
		    	int reflectionHeight =  getResources().getDimensionPixelSize(R.dimen.lobby_item_reflection_height);
		    	ViewGroup.LayoutParams lp = topRow.getLayoutParams();
		    	// The leftover height is split evenly, e.g. 801 - 300 - 100 = 401 gives 200 above
		    	// and 200 below; integer division drops the odd pixel.
		    	lp.height = (fragHeight-listHeight-reflectionHeight) / 2;
		    	topRow.setLayoutParams(lp);
		    	lp = bottomRow.getLayoutParams();
		    	lp.height = (fragHeight-listHeight-reflectionHeight) / 2;
		    	bottomRow.setLayoutParams(lp);
		        // Only needed once after the first layout
		        if(Utils.hasJellyBean()) {
		            fragView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        } else {
		            fragView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
		    }
		});
		setHasOptionsMenu(true);
		return fragView;
	}
	
	/**
	 * Update the status of the Settings Item in the Actionbar Overflow dependent on whether a valid Settings URI was received 
	 */
	private void
	updateSettingsItemStatus(){
		// The menu item exists only after onCreateOptionsMenu, which may come after onResume, so
		// both places call this method.
		if(mSettingsItem != null) {
			// Get the Settings URI, which may be null
			Uri settingsUri = null;
			if(mSettingsUriProvider!=null){
				settingsUri = mSettingsUriProvider.getSettingsUri();
			}
			if (settingsUri != null) {
				mSettingsItem.setVisible(true);
			} else {
				mSettingsItem.setVisible(false);		
			}
		}
	}

	/**
	 * Create the menu options and update the settings item.
	 *
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.lobby_list, menu);
		mSettingsItem = menu.findItem(R.id.action_edit);
		updateSettingsItemStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.debug_create_devices:
			// Creates 120 debug devices, then refilters and refreshes the list so they appear.
			mEngine.debugCreateDevices(120);
			filterCameraDevices();
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		// The superclass result is returned even when the debug item was handled here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Remove highlight from the prviously depressed button and set on the new one
	 */
	private void
	setHighlight(LobbyItem li) {
		// Re-highlighting the same item does nothing; passing null only clears the current
		// highlight.
		if (li != mHighlightedItem) {
			if(mHighlightedItem!=null){
				mHighlightedItem.setHover(false);
			}
			mHighlightedItem = li;
			if(mHighlightedItem!=null){
				mHighlightedItem.setHover(true);
			}
		}
	}
	
	/**
	 * Download tasks start here
	 */
	@Override
	public void
	onResume() {
		super.onResume();
		mThumbFetcher.setExitTasksEarly(false);
		updateSettingsItemStatus();
		// Re-enables device clicks once the user is back from a started activity.
		mDeviceClicked = false;
	}

	@Override 
	public void
	onPause() {
		super.onPause();
		mThumbFetcher.setPauseWork(false);
		mThumbFetcher.setExitTasksEarly(true);
	}
	
	@Override
	public void
	onDestroy() {
		super.onDestroy();
	}

	/**
	 * The adapter filling the list view with items
	 * 
	 */
    private class
    DeviceAdapter extends BaseAdapter {
        public DeviceAdapter() {
        }

        @Override
		public View
        getView(int position, View convertView, ViewGroup parent) {
			LobbyItem item =null;
			if (getActivity() != null) {
				if (convertView == null) {
					// No reusable view, so create a new item
					item = new LobbyItem(getActivity(), mThumbFetcher);
				} else {
					item = (LobbyItem) convertView;
				}
				LobbyDevice d = mCameraDevices.get(position);
				item.setDevice(d);	
				// The listener is set again on every bind because a new item can be created here.
				item.setOnTouchListener(mItemTouchListener);
			} else {
				Log.e(TAG," LobbyList Adapter getView has getAvtivity null! This should never happen!");
			}
        	return item;
        }

        @Override
        public final int
        getCount() {
            return mCameraDevices.size();
        }

        @Override
        public final Object
        getItem(int position) {
            return mCameraDevices.get(position);
        }

        @Override
        public final long
        getItemId(int position) {
            // The id is just the position, so ids are not stable when filterCameraDevices changes
            // the list.
            return position;
        }
    }
}
