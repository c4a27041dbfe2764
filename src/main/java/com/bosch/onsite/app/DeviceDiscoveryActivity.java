/*
 * Shows the devices found by the engine's network discovery in a list that can be filtered by
 * name, and returns the tapped device's name, IP and HTTP port to the calling activity as its
 * result. The activity registers as a discovery listener between onStart and onStop. Each
 * discovery event, query change or rescan re-runs the adapter's filter, which copies matching
 * engine discoveries into a new list under a shared mutex and then swaps it into mFilteredDevices
 * for the list view. The scan menu item swaps between its normal action view and a progress wheel
 * depending on whether discovery is still running, and a saved flag keeps a configuration change
 * from starting a new scan.
 */
package com.bosch.onsite.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.DeviceDiscovery;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.gui.HelpLayout;

import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;

public class DeviceDiscoveryActivity extends Activity implements Engine.OnDeviceDiscoveryListener, SearchView.OnQueryTextListener{
	
	public static final String TAG = "DeviceDiscoveryActivity";
	
    Engine mEngine;
    
    View mScanAction;
    MenuItem mScanItem;
    SearchView mFilterAction;
    ProgressBar mScanWheel;
    
    public DeviceListAdapter mAdapter;
    public ArrayList<DeviceDiscovery> mFilteredDevices = new ArrayList<DeviceDiscovery>();       
    String mFilterString = "";
    
    /**
     * Static, so one lock is shared by every instance; it guards reads of mFilteredDevices and the
     * loop over the engine's discoveries while the filter builds a new list.
     */
    static final Object mDeviceListMutex = new Object();   // Mutex for thread locking
    
	private HelpLayout mHelpLayout = null;
    
    public static final String KEY_RESCAN = "Rescan";
    /**
     * Stays true unless the saved state says otherwise, so a fresh start scans in onStart and a
     * configuration change (see onSaveInstanceState) only redraws the existing results.
     */
    boolean mRescan = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typing on a hardware keyboard while this activity has focus starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
		// Get singleton instance of engine
		mEngine = Engine.getInstance(this);
		
		// Change action bar style
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		String oldTitle = getTitle().toString();
		Utils.styleActionBar(bar, oldTitle, 0);
		
		ListView lv = new ListView(this);
		{
			lv.setBackgroundResource(R.drawable.main_bg_stripes);
			
			mAdapter = new DeviceListAdapter();
			lv.setAdapter(mAdapter);
			lv.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT) );
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					// The adapter's getItem reads mFilteredDevices, so the position maps to the
					// filtered list, not the full engine list.
					DeviceDiscovery device = (DeviceDiscovery) parent.getItemAtPosition(position);
					
					// The caller reads the extras "name", "ip" and "port"; renaming a key here
					// breaks that side.
					Intent data = new Intent();
					data.putExtra("name", device.friendlyName);
					data.putExtra("ip", device.ipString);
					data.putExtra("port", device.httpPort);
					setResult(Activity.RESULT_OK, data);
					
					finish();					
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			});
		}
		
        if ( savedInstanceState != null ) {
            mRescan = savedInstanceState.getBoolean(KEY_RESCAN, true);
        }
        
        setContentView(lv);
        
        // Added after setContentView, because initHelp looks up the content view to find the root
        // it attaches the overlay to.
        initHelp();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.discover, menu);
        
        mScanItem = menu.findItem(R.id.action_discover);
        // The original action view is kept so the item can be switched back from the progress
        // wheel later.
        mScanAction = mScanItem.getActionView();
        // A single wheel is created per menu and reused each time discovery is running.
        mScanWheel = new ProgressBar( this );
        mScanWheel.setIndeterminate(true);

        mFilterAction = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
        	mFilterAction.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        mFilterAction.setQueryHint("Search Device Name");
        // Query changes come back to onQueryTextChange, which stores the text and re-runs the
        // filter.
        mFilterAction.setOnQueryTextListener(this); 

        // No text suggestions in the search field
        mFilterAction.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        return true;

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_help:
            mHelpLayout.setVisibility( View.VISIBLE );
            return true;
        case R.id.action_discover:
            rescan();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
		// A discovery still running is aborted so it doesn't keep going after the list is closed.
		if ( mEngine != null ) {            
			if ( mEngine.isDiscoveryInProgress() ) {
				mEngine.abortDeviceDiscovery();
			}
		}
		
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        // The listener is removed again in onStop, so discovery events only reach a started
        // activity.
        mEngine.addOnDeviceDiscoveryListener(this);
        
        if ( mRescan ) {
            rescan();
        }
        else {
            updateScanResults();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mEngine.removeOnDeviceDiscoveryListener(this);
        
        if ( mScanItem != null ) {
            // Puts back the normal scan button so the wheel isn't left in place while the activity
            // isn't visible; onResume or onStart sets it again from the engine's state.
            mScanItem.setActionView( mScanAction );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if ( mScanItem != null ) {
            mScanItem.setActionView( mScanAction );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the progress wheel again if the discovery still runs.
        updateScanResults();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is written only for a configuration change such as rotation; after any other
        // teardown the key is absent, onCreate falls back to true, and the next onStart starts a
        // new scan.
        if ( isChangingConfigurations() ) {
            outState.putBoolean(KEY_RESCAN, false);
        }
    } 
    
    /**
     * Aborting first lets a scan that is already running restart from scratch instead of being
     * joined; updateScanResults then shows the wheel because discovery is now in progress.
     */
    private void rescan() {
        mEngine.abortDeviceDiscovery();
        mEngine.triggerDeviceDiscovery();
        updateScanResults();
    }
    
    private void updateScanResults() {
    	
    	// The filter runs asynchronously, so the list updates when publishResults runs, not on
    	// return from this call.
    	mAdapter.getFilter().filter(mFilterString);
    	
    	// Null until onCreateOptionsMenu has run, which can happen after onStart already called
    	// this method.
    	if ( mScanItem != null ) {
    		if ( mEngine.isDiscoveryInProgress() ) {
    			mScanItem.setActionView( mScanWheel );
    		}
    		else {
    			mScanItem.setActionView( mScanAction );
    		}
    	}
    }
    
    @Override
    public void onDeviceDiscovered(final DeviceDiscovery discovery) {
        // Events are ignored while the activity is being recreated or closed, so no refresh is
        // queued for a dying instance.
        if ( !isChangingConfigurations() && !isFinishing() ) {
            // The adapter and menu views may only be touched on the UI thread, so the refresh is
            // posted there.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    updateScanResults();
                }
            });
        }
    }
    
    public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {        
           
        int highlightColor = getResources().getColor(R.color.Blue25);
        /**
         * One intent is reused for every settings click; its data is overwritten with the clicked
         * device's URL each time.
         */
        Intent launchSettingsBrowserIntent = new Intent(Intent.ACTION_VIEW);
        DeviceListFilter filter = new DeviceListFilter();

        public DeviceListAdapter() {
        }

        @Override
        public void onClick(View v) {
            // The button's tag is the device's config URL, set in getView; a null tag means no
            // settings page, so nothing is launched.
            Button settingsButton = (Button) v;
            if (settingsButton != null) {
                URL url = (URL) settingsButton.getTag();
                if (url != null) {
                	launchSettingsBrowserIntent.setData(Uri.parse(url.toString()));
            		startActivity(launchSettingsBrowserIntent);
                }
            }
        }        
        
        /**
         * Matches case- and accent-insensitively by stripping combining marks from NFD forms of
         * both strings, then colours every match in the original text. Example: s "Café Cam",
         * search "cafe" gives normalized "cafe cam", a match at 0, a span 0 to 4 over "Café", and
         * no further match from 4. getView calls it only with a non-empty search.
         */
        public CharSequence highlight(String search, String s) {
            CharSequence original = s;
            
            // Match against the text without diacritics and in lower case
            String normalized = Normalizer.normalize(s, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            String needle = Normalizer.normalize(search, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            int firstCharPos = normalized.indexOf(needle);

            if (firstCharPos >= 0) {
                Spannable r = new SpannableString(original);

                while (firstCharPos >= 0) {
                    // Positions come from the normalized copy, whose length can differ from s, so
                    // both ends are clamped to keep the span inside the original string.
                    int spanEnd = Math.min(firstCharPos + needle.length(), s.length());
                    r.setSpan(new BackgroundColorSpan(highlightColor),
                            Math.min(firstCharPos, s.length()), spanEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching again from the end of the last match keeps highlighted spans from
                    // overlapping.
                    firstCharPos = normalized.indexOf(needle, spanEnd);
                }
                return r;
            }
            return original;
        }
         
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout v;
            // Rows are recycled, so each branch below must overwrite every field a previous device
            // may have set.
            if (convertView == null) {
            	LayoutInflater vi = getLayoutInflater();
                v = (LinearLayout)vi.inflate(R.layout.device_discovery_item, parent, false);
            } 
            else {
                v = (LinearLayout) convertView;
            }
            
            DeviceDiscovery device;
            synchronized (mDeviceListMutex) {
                device = mFilteredDevices.get(position);
            }
            
            TextView tvName = (TextView) v.findViewById(R.id.discovery_item_name_label);
            if (tvName != null) {
            	if (mFilterString != null && mFilterString.length() > 0) {
	            	final CharSequence friendlyName = highlight(mFilterString, device.friendlyName);
	            	tvName.setText(friendlyName);
            	} else {
                	final CharSequence friendlyName = device.friendlyName;
                    tvName.setText(friendlyName);            		
            	}
            }   
            
            TextView tvIP = (TextView) v.findViewById(R.id.discovery_item_ip_label);
            if (tvIP != null) {
            	if (mFilterString != null && mFilterString.length() > 0) {
                	final CharSequence ipString = device.ipString;
                    tvIP.setText(ipString);
            	} else {
                	final CharSequence ipString = device.ipString;
                    tvIP.setText(ipString);            		
            	}
            }   
            
            Button buttonSettings = (Button) v.findViewById(R.id.discovery_item_settings_button);
            if (buttonSettings != null) {
                if (device.configUrl != null) {
                	buttonSettings.setEnabled(true);
                	buttonSettings.setTag(device.configUrl);
                	buttonSettings.setOnClickListener(this);
                }
                else {
                	buttonSettings.setEnabled(false);
                	buttonSettings.setTag(null);
                	buttonSettings.setOnClickListener(null);
                }
            }

            return v;
        }
        
        @Override
        public final int getCount() {
            synchronized ( mDeviceListMutex ) {
                // Reports 0 if publishResults stored a null list.
                return (mFilteredDevices == null ? 0 : mFilteredDevices.size());
            }
        }

        @Override
        public final Object getItem(int position) {
            synchronized ( mDeviceListMutex ) {
                return mFilteredDevices.get(position);
            }
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so they are not stable across filter runs.
            return position;
        }
        
		public android.widget.Filter getFilter() {
			return filter;
		}
		
		/**
		* Custom filter for the device list
		* Filter devices in the list according to the search text
		*/
		private class DeviceListFilter extends android.widget.Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
			
				FilterResults oReturn = new FilterResults();
				ArrayList<DeviceDiscovery> results = new ArrayList<DeviceDiscovery>();
				
				
				DeviceDiscovery d;
				// With a null constraint no values are set, and publishResults then stores null.
				if (constraint != null) {
					synchronized (mDeviceListMutex) {
						for(int i = 0; i < mEngine.numDiscoveries(); i++) {
							d = mEngine.getDiscovery(i);
							// An empty filter string lets every device through, including ones
							// without a name; otherwise a device needs a name that contains the
							// constraint, compared in lower case. Unlike highlight, this match
							// keeps accents, so "cafe" doesn't select "Café".
							if (mFilterString.isEmpty() || d.friendlyName != null && d.friendlyName.toLowerCase().contains(constraint.toString().toLowerCase())) {
								results.add(d);
							}
						}
					} // mDeviceListMutex
		        	oReturn.values = results;
				} // valid text input
		        return oReturn;  
			}

			/**
			* Notify the filter results
			*/
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {   
				synchronized (mDeviceListMutex) {
					// The whole list is replaced, not changed in place, so getView and getCount
					// only ever see a finished result.
					mFilteredDevices = (ArrayList<DeviceDiscovery>) results.values;
					if (mFilteredDevices == null) {
						Log.e(TAG, "ERROR publish, new list is NULL!");
					} 
				}
				notifyDataSetChanged(); 
			}
		}
    }

	@Override
	public boolean onQueryTextChange(String newText) {
		// Stored before filtering because performFiltering, getView and later updateScanResults
		// calls read this field rather than the constraint.
		mFilterString = newText;
		mAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the submit as handled, so SearchView doesn't launch a search
		// intent; filtering already happens on each text change.
		return true;
	}


	private void initHelp() {
		// load the page layout
		mHelpLayout = new HelpLayout(this);
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content)
				.getRootView();
		// The overlay is added to the window root so it covers the whole screen, and it stays
		// hidden until the help menu item makes it visible.
		root.addView(mHelpLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mHelpLayout.setVisibility(View.GONE);
	}
    
    
}
