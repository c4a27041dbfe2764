/*
 * Shows the engine's sites as a grid of thumbnail items. A tap opens login for the site, or its
 * editor while a contextual action mode is active; long press or the edit menu item starts that
 * mode. Whenever the engine reports a site list change, the grid and an empty image swap
 * visibility, and the activity listens for those reports only between onResume and onPause.
 * Opening login or site creation first passes checkNetwork, which records the connection type on
 * the engine and can block with a cellular warning. Deleting a site goes through a confirmation
 * dialog that removes it from the engine and drops its stored login, and a help overlay covers the
 * whole window.
 */
package com.bosch.onsite.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.onsite.R;
import com.bosch.onsite.bitmap.ThumbLoader;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyInfo;
import com.bosch.onsite.gui.HelpLayout;

public class SiteSelectionActivity extends Activity implements
        Engine.OnSitelistChangeListener {

    public static final String TAG = "SiteSelectionActivity";
    public static final String KEY_SITES_LOADED = "SitesLoaded";
    public static final String KEY_SITES_EDITING = "SitesEditing";

    SiteAdapter mAdapter = null;
    Engine mEngine = null;
    GridView mGrid = null;
    ImageView mEmptyView = null;
    ActionMode mActionMode = null;
    
    LinearLayout mButtonLayout = null;
    LinearLayout mAddButtonLayout = null;
    LinearLayout mMapButtonLayout = null;
    
    ImageButton mAddButton = null;
    ImageButton mMapButton = null;

    /**
     * Cached result of the last site list change. It is read when the options menu is built, so
     * the edit item gets the right enabled state even if the menu is created after the list
     * arrived.
     */
    boolean mSitesExist = false;
    /**
     * Set only by the cellular warning's OK button and never reset. Once the user confirms,
     * checkNetwork lets cellular-only connections through for the rest of this activity instance.
     */
    boolean mCellularWarningDismissed = false;
    Menu mMenu = null;
    boolean mDebugEnabled = false;
    /**
     * Site chosen by onButtonClick and read by the delete dialog's positive button, so it must be
     * set before that dialog is shown.
     */
    LobbyInfo mSelectedSite = null;
    ConnectivityManager mConnMgr = null;
    AlertDialog mDeleteAlertDialog;
	AlertDialog mCellularNetworkDialog;
	
	ThumbLoader mThumbLoader;
	/**
	 * Item currently drawn with hover; change it only through setHighlight so the previous item's
	 * hover is cleared.
	 */
	SiteItem mHighlightedItem = null;
	
	/**
	 * Thumbnail size in pixels, taken from dimension resources and handed to the ThumbLoader so
	 * loaded images match the item size.
	 */
	int mItemThumbWidth;
	int mItemThumbHeight;
	
	View.OnTouchListener mItemTouchListener = null;

    /**
     * Edit mode is represented by mActionMode being non-null. Entering and leaving it hides or
     * restores the bottom buttons and redraws the grid, so getView rebinds every item with the new
     * edit flag.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {            
            mode.setTitle(R.string.key_lobby_alert_no_editing_allowed_header);
            mButtonLayout.setVisibility(View.INVISIBLE);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but may be called multiple times if the mode is
        // invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                default:
                    break;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field matters because every other test for edit mode compares
            // mActionMode with null.
            mActionMode = null;
            mButtonLayout.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        Utils.styleActionBar(bar, null, 0);

        bar.setDisplayHomeAsUpEnabled(false); // true shows back arrow instead of icon
        bar.setHomeButtonEnabled(true);

        setContentView(R.layout.site_selection);

        // Shared engine instance; onResume takes a fresh one if the engine has lost its context.
        mEngine = Engine.getInstance(this);

        mGrid = (GridView) findViewById(R.id.site_selection_gridview);
        // The adapter reads counts and sites straight from the engine, so it keeps no copy of the
        // list.
        mAdapter = new SiteAdapter(mEngine);
        mGrid.setAdapter(mAdapter);
        
        mItemThumbWidth = getResources().getDimensionPixelSize(R.dimen.site_item_width);
        mItemThumbHeight = getResources().getDimensionPixelSize(R.dimen.site_item_height);
                
        mThumbLoader = new ThumbLoader(this, mEngine, mItemThumbWidth, mItemThumbHeight);
        mThumbLoader.setLoadingImage(R.drawable.site_thumb_w);
        
		// Set the number of columns dynamically so that a minimal number of 1 is retained
		int itemW  = getResources().getDimensionPixelSize(R.dimen.site_item_banner_width) + 20;
		// Each column reserves the banner width plus 20 px, and 50 px of screen width are left
		// over. Example: a 200 px banner gives itemW 220, and a 1080 px screen gives (1080 - 50) /
		// 220 = 4 columns; on a 200 px screen the result is 0, which Math.max raises to 1.
		int nCols = (getResources().getDisplayMetrics().widthPixels - 50) / itemW;
		mGrid.setNumColumns(Math.max(1, nCols));        
        
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Clears any hover the touch listener set, since the item is about to be acted on.
            	setHighlight(null);
                LobbyInfo info = (LobbyInfo) parent.getItemAtPosition(position);
                // In edit mode a tap opens the editor for that site with no network check.
                // Otherwise login opens only if checkNetwork allows it. Both screens get the
                // site's UUID string under the extra key uuid.
                if (mActionMode != null) {
                    startActivity(new Intent(SiteSelectionActivity.this, SiteEditActivity.class)
                            .putExtra("uuid", info.uuid.toString()));
                } else {
                    if (checkNetwork()) {
                        startActivity(new Intent(SiteSelectionActivity.this, LoginActivity.class)
                                .putExtra("uuid", info.uuid.toString()));
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    }
                }
            }
        });

        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            	boolean consumed = true;
            	setHighlight(null);
                // While already editing, returning false leaves the long press unconsumed.
                // Otherwise the long press starts edit mode and marks the pressed item selected.
                if (mActionMode != null) {
                    consumed = false;
                } else {
                    mActionMode = SiteSelectionActivity.this.startActionMode(mActionModeCallback);
                    v.setSelected(true);
                }
                return consumed;
            }
        });

		mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause disk thumbnail loading if the scroll is fling, to 
            	// ensure smooth scrolling on less powerful devices, until Honeycomb
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                    	mThumbLoader.setPauseWork(true);
                    }
                } else {
                	// Any state other than a fling resumes loading, so work paused during a fling
                	// restarts when the fling ends.
                	mThumbLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, 
            		int visibleItemCount, int totalItemCount) { 
            }
        });
        
        mGrid.getViewTreeObserver().addOnGlobalLayoutListener(
        		new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
            }
        });

        // The grid view stays invisible at startup until the site list signals
        // that sites are loaded. If no sites are known, the empty view is
        // displayed, otherwise the grid view is shown.
        mGrid.setVisibility(View.GONE);
        mEmptyView = (ImageView) findViewById(R.id.site_selection_emptyview);
        mEmptyView.setVisibility(View.VISIBLE);
        
        mButtonLayout = (LinearLayout) findViewById(R.id.site_selection_buttonlayout);
        mAddButtonLayout = (LinearLayout) findViewById(R.id.site_selection_add_buttonlayout);
        mAddButton = (ImageButton) findViewById(R.id.site_selection_addsite_button);
        mAddButton.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v){
				addSite();
			}
        });
        mMapButtonLayout = (LinearLayout) findViewById(R.id.site_selection_map_buttonlayout);
        mMapButton = (ImageButton) findViewById(R.id.site_selection_map_button);
        mMapButton.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v){
			}
        });
        
        // Gives the touched item a hover highlight. Down or hover-enter highlights it; an up on
        // the same highlighted item clears the highlight and performs a click; any other up, a
        // cancel or a hover-exit only clears it. Returning false lets the event continue to the
        // item's and the grid's own handling. The listener casts every view to SiteItem, which
        // getView guarantees by attaching it only to SiteItems.
        mItemTouchListener = new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent mev) {
	        	int action = mev.getAction();
        		SiteItem si = (SiteItem) v;

	        	if( (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_HOVER_ENTER) ) {	        		
	        		setHighlight(si);
	        	}
	        	else if (
	        			(  (action == MotionEvent.ACTION_UP) && (si == mHighlightedItem)  )) {	        		
	        		setHighlight(null);
	        		si.performClick();
	        	}
	        	else if (
	        			(action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL) 
	        			|| (action == MotionEvent.ACTION_HOVER_EXIT) ) {
	        		setHighlight(null);
	        	}
	        	return false;
        	}
        };

        // Built once and shown again for each delete. The positive button deletes mSelectedSite
        // from the engine and then removes that site's stored login.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
        		R.string.key_site_selection_controller_delete_site_confirmation_message)
        		.setTitle(R.string.key_site_selection_controller_delete_site_confirmation_title)
                .setNegativeButton(R.string.key_site_selection_controller_delete_site_confirmation_cancel, 
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setPositiveButton(
                		R.string.key_site_selection_controller_delete_site_confirmation_ok, 
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mEngine.deleteLobby(mSelectedSite);
                                removeCredentials(mSelectedSite);
                            }
                        });
        mDeleteAlertDialog = builder.create();
        
        mConnMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setTitle(R.string.key_network_reachability_cellular_network)
				.setMessage(R.string.key_network_reachability_cellualar_network_warning)
				.setPositiveButton(R.string.key_network_reachability_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCellularWarningDismissed = true;
					}
				});
		mCellularNetworkDialog = builder2.create();
		// Touching outside does not close the warning, so the flag is normally set through OK. A
		// back key cancel leaves the flag unset, and the warning appears again on the next check.
		mCellularNetworkDialog.setCanceledOnTouchOutside(false);

        mSelectedSite = null ;

        // Restarts edit mode if it was active when state was saved.
        if( savedInstanceState != null ) {
        	if( savedInstanceState.getBoolean(KEY_SITES_EDITING, false)) {
                mActionMode = SiteSelectionActivity.this
                		.startActionMode(mActionModeCallback);
        	}        	
        }
        
        // Must run after setContentView, because the help items refer to views by id in the
        // inflated layout.
        initHelp();
    }

    @Override
    public void onSitelistChanged() {
        // The engine calls this while the activity is registered. It also updates the edit menu
        // item, which is reachable only after onCreateOptionsMenu has stored the menu.
        mSitesExist = mEngine.numSites() > 0;
        if (!mSitesExist) {
        	mGrid.setVisibility(View.GONE);
        	mEmptyView.setVisibility(View.VISIBLE);
        } else {
        	mGrid.setVisibility(View.VISIBLE);
        	mEmptyView.setVisibility(View.GONE);
        }
    	
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_edit);
            item.setEnabled(mSitesExist); 
            invalidateOptionsMenu();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so list changes reach this activity only while
        // it is in the foreground.
        mEngine.removeOnSitelistChangeListener(this);
        // Clears any pause left by a fling before the loader is told to exit its tasks early.
        mThumbLoader.setPauseWork(false);
        mThumbLoader.setExitTasksEarly(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null engine context means the shared engine must be obtained again before the listener
        // is registered on it.
        if (Engine.getContext() == null) {
        	Log.i(TAG, "Engine Singleton could not be resumed - this should happen only once!");
            mEngine = Engine.getInstance(this);             
        }
        mEngine.addOnSitelistChangeListener(this);
        // Sites are reloaded on every resume, after the listener is registered, so a change report
        // from the reload can reach this activity.
        mEngine.reloadSites();
        mThumbLoader.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override 
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// KEY_SITES_EDITING is read back in onCreate to restart edit mode after the activity is
    	// recreated.
    	outState.putBoolean(KEY_SITES_LOADED, true);
    	outState.putBoolean(KEY_SITES_EDITING, (mActionMode != null) );
    }

    /**
     * Returns true only when the network check passed and the creation screen was started.
     */
    private boolean addSite() {
    	boolean started = false;
        if (checkNetwork()) {
            startActivity(new Intent(
                    this, SiteCreationActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            started = true;
        }    	
    	return started;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so onSitelistChanged can update the edit item later. Until a list change arrives,
        // the item takes the cached mSitesExist value.
        mMenu = menu;
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_edit);
            if (item != null) item.setEnabled(mSitesExist);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection        
        switch (item.getItemId()) {
            // The action bar icon opens the same About screen as the about item.
            case android.R.id.home:
                startActivity(new Intent(SiteSelectionActivity.this, AboutActivity.class));
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                break;
        	case R.id.action_help:        		        		        		
        		mHelpLayout.setVisibility(View.VISIBLE);
        		break;
            case R.id.action_edit:
                mActionMode = SiteSelectionActivity.this.startActionMode(mActionModeCallback);
                break;
            case R.id.action_addsite:
                addSite();
                break;
            case R.id.action_about:
                startActivity(new Intent(SiteSelectionActivity.this, AboutActivity.class));
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                break;
            // The debug items change the engine's sites and then reload, so the grid shows the
            // result.
            case R.id.debug_create_sites :
            	Engine.debugCreateLobbies(120);
            	mEngine.reloadSites();
            	break;  
            case R.id.debug_clear_sites :
            	Engine.debugClearLobbies();
            	mEngine.reloadSites();
            	break;  
            case R.id.debug_http_request : 
            	Engine.debugHTTPRequest();            	
            	break;
            case R.id.debug_force_exit : 
                Log.d(TAG, "CALLING Finish on main Activity - NEXT SHOULD BE OnDestroy!"); 
            	finish();
            	break;
        }
        // Every case falls through to the superclass's result rather than returning true.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns false only when there is an active connection, the mobile network is connected,
     * neither Wi-Fi nor Ethernet is, and the cellular warning has not been confirmed; in that case
     * it also shows the warning. With no connection manager or no active connection it returns
     * true and leaves the engine's connection type untouched.
     */
    public boolean checkNetwork() {
    	boolean allowed = true;
    	
    	if( mConnMgr != null ) {
    		NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
    		if (networkInfo != null && networkInfo.isConnected()) {
    			boolean bCellularOnly = false;
    			
    			// The type starts as UNKNOWN, and each connected network checked later overwrites
    			// it, so Ethernet outranks Wi-Fi, which outranks mobile. Example: with mobile and
    			// Wi-Fi both connected, the type ends as WIFI and the cellular-only flag is
    			// cleared.
    			if( mEngine != null ) mEngine.setConnectionType(Engine.EConnectionType.UNKNOWN);
    			
    			networkInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    			if (networkInfo != null && networkInfo.isConnected() && mEngine != null) {
    				mEngine.setConnectionType(Engine.EConnectionType.MOBILE);
    				bCellularOnly = true;
    			}
    			
    			networkInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    			if (networkInfo != null && networkInfo.isConnected() && mEngine != null) {
    				mEngine.setConnectionType(Engine.EConnectionType.WIFI);
    				bCellularOnly = false;
    			}
    			
    			networkInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    			if (networkInfo != null && networkInfo.isConnected() && mEngine != null) {
    				mEngine.setConnectionType(Engine.EConnectionType.ETHERNET);
    				bCellularOnly = false;
    			}
    			
    			// Example: mobile only and the warning never confirmed shows the dialog and
    			// blocks; after OK, the same network state returns true.
    			if (bCellularOnly && !mCellularWarningDismissed) {
    				mCellularNetworkDialog.show();
    				allowed = false;
    			}
    		}
    	}
    	return allowed;
    }
    
    /**
     * Takes the site from the view's tag and asks for confirmation. The deletion itself waits for
     * the dialog's OK button.
     */
    public void onButtonClick(View v) {
        if ( (v.getTag() != null) && 
        		( (v.getTag() instanceof LobbyInfo)
        		|| ((v.getId() != R.id.site_item_remove_button))) ){

        	mSelectedSite = (LobbyInfo) v.getTag();
        	mDeleteAlertDialog.show();
        }
    }
      
    
    /**
     * Serves sites from the engine by position, so its count and items follow the engine's current
     * list, and the position doubles as the item id.
     */
    public class SiteAdapter extends BaseAdapter {

    	Engine mEngine = null;

        public SiteAdapter(Engine engine) {
        	mEngine = engine;	 
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SiteItem item;
            // Reuses a recycled SiteItem when the grid offers one. Every item gets its site and
            // the current edit flag bound again, because a recycled view still shows its previous
            // site.
            if (convertView == null) {
            	item = new SiteItem(SiteSelectionActivity.this, mThumbLoader);
            } else {
            	item = (SiteItem) convertView;
            }
            
            LobbyInfo lobby = mEngine.getSite(position); 
            Log.d(TAG, "setLobbyInfo with ActionMode: " + ((mActionMode != null) ? "edit" : "default" ));
            item.setLobbyInfo(lobby, mActionMode != null);
            // Set on every bind so new and recycled items share the same highlight handling.
            item.setOnTouchListener(mItemTouchListener);
            return item;
        }

        @Override
        public final int getCount() {
            return mEngine.numSites();           
        }

        @Override
        public final Object getItem(int position) {
            return mEngine.getSite(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }
    }
    
    /**
     * Passing the already highlighted item, or null when nothing is highlighted, does nothing.
     * Otherwise the old item loses hover before the new one gains it, so at most one item is
     * highlighted.
     */
    private void setHighlight(SiteItem si) {
    	if( si != mHighlightedItem ) {
	    	if(mHighlightedItem != null) mHighlightedItem.setHover(false);
	    	mHighlightedItem = si;
	    	if (mHighlightedItem != null) mHighlightedItem.setHover(true);
    	}
    }
    
    /// help system overlay
    private HelpLayout mHelpLayout = null;
    
    /**
     * Adds the help overlay to the window's root view, above the whole layout, hidden until the
     * help menu item shows it. Each entry pairs its text with a target view id looked up from that
     * root.
     */
    private void initHelp() {	    
    	Resources res = getResources();
    	    
	    mHelpLayout = new HelpLayout(this);
	    
	    ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
	    root.addView(mHelpLayout, new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, 
	    		ViewGroup.LayoutParams.MATCH_PARENT));
	     
	    mHelpLayout.setVisibility(View.GONE);
	     
	    // the last argument selects where the help text is placed relative to the target view
	    mHelpLayout	
	    
	    .addItem(null, res.getString(R.string.help_siteSelection_key_sites), 
			 root, R.id.site_selection_gridview, 4)
			 
		.addItem(null, res.getString(R.string.help_siteSelection_key_new),
				 root, R.id.site_selection_addsite_button, 2)
				 
	    .addItem(res.getString(R.string.help_siteSelection_key_map_keyword), 
	    		res.getString(R.string.help_siteSelection_key_map), 
				 root, R.id.site_selection_map_button, 0)
				 
		.addItem(res.getString(R.string.help_siteSelection_key_help1_keyword), 
	    		res.getString(R.string.help_siteSelection_key_help1), 
				 root, R.id.action_help, 3)
	    
	    .addItem(null, res.getString(R.string.help_siteSelection_key_new),
	    		 root, R.id.action_addsite, 3)
	    
	    .addItem(res.getString(R.string.help_siteSelection_key_edit_keyword), 
	    		res.getString(R.string.help_siteSelection_key_edit), 
				 root, R.id.action_edit, 3)	    
	    
	    .addItem(res.getString(R.string.help_siteSelection_key_about_keyword), 
	    		res.getString(R.string.help_siteSelection_key_about), 
				 root, R.id.action_about, 3)
	    ;	    
    }
    
    /*
     * Delete credentials from the permanent store
     */
    private void removeCredentials(LobbyInfo selectedSite) {
        // Stored logins live in the private .auth preferences under the site's UUID plus a suffix:
        // for a UUID string u, the keys u_usr and u_pwd are removed. commit writes synchronously,
        // so the entries are gone when this method returns.
        SharedPreferences sharedPref = getSharedPreferences(".auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String sKey = selectedSite.uuid.toString();
        Log.d(TAG, "Removing credentials for " + sKey);
        editor.remove(sKey + "_usr");
        editor.remove(sKey + "_pwd");
        editor.commit();        
    }
}
