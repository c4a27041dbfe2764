/*
 * Shows four pages in a swipeable pager with matching action bar tabs. If the launching intent
 * carries a "dialog_mode" extra, the activity is shown as a dimmed popup window. Swiping the pager
 * selects the matching tab, and selecting a tab moves the pager, records its index and restyles
 * the action bar from the three style fields, so those two listeners keep pager and tabs in step.
 * Leaving through Up or Back finishes the activity and, outside dialog mode, plays a push-down
 * exit animation. The nested adapter supplies the fragment, title and icon for positions 0 to 3.
 */
package com.bosch.onsite.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.bosch.onsite.R;

import java.util.ArrayList;

public class AboutActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Tabs in the order they were added, so list index i is pager position i;
	 * applyDebugActionbarStyle indexes it by adapter position.
	 */
	ArrayList<ActionBar.Tab> mTabs = new ArrayList<ActionBar.Tab>();
	/**
	 * Index of the last selected tab, read by the icon and title style case 3 to take that page's
	 * icon or title.
	 */
	int mDebugCurTab = 0;
	/**
	 * Style selectors read by applyDebugActionbarStyle, where 0 to 3 pick a case and any other
	 * value leaves that part unchanged; with these defaults (icon 0, title 1, tab 0) only the
	 * title changes, to the app name.
	 */
	int mDebugIconStyle = 0;
	int mDebugTitleStyle = 1;
	int mDebugTabStyle = 0;

	/**
	 * Set once from the launching intent; decides popup styling and whether the exit animation is
	 * overridden.
	 */
	private boolean m_bDialogMode;

	/**
	 * Gives the window an action bar and dims what lies behind it to half strength, keeping the
	 * window fully opaque, 850 pixels wide and full height. Window features must be requested
	 * before content is set, so onCreate calls this ahead of setContentView.
	 */
	private void showAsPopup(Activity activity) {
	    activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
	    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);
        activity.getWindow().setLayout(850, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the presence of the extra matters, not its value.
		m_bDialogMode = getIntent().hasExtra("dialog_mode");
        if(m_bDialogMode) {
            // The theme is applied before super.onCreate and setContentView so the window is built
            // with the dialog theme.
            super.setTheme(R.style.BoschDialog);
            showAsPopup(AboutActivity.this);
        }
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
        mAboutSelectionPagerAdapter = new AboutSelectionPagerAdapter(getSupportFragmentManager());
        // The action bar can be null, for example under a theme without one, so tab setup is
        // guarded.
        final ActionBar ab = getActionBar();
        if(ab != null) { ab.setDisplayHomeAsUpEnabled(true); ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);}
        
        mViewPager = (ViewPager) findViewById(R.id.about_selection_pager);
        mViewPager.setAdapter(mAboutSelectionPagerAdapter);
        // Keeps the selected tab in step with swipes; the listener uses the captured action bar
        // reference.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ab.setSelectedNavigationItem(position);
            }
        });
        
        if(ab != null) {
        // One tab per adapter page, in page order. Each tab goes into mTabs before addTab so the
        // list already holds it when the action bar reports a selection.
        for (int i = 0; i < mAboutSelectionPagerAdapter.getCount(); i++) {
        	ActionBar.Tab t = ab.newTab().setText(mAboutSelectionPagerAdapter.getPageTitle(i)).setTabListener(this);
        	mTabs.add(t);
            ab.addTab(t);
        }
        }
	}
	
	// Applies the selected icon, title and tab styles to the action bar
	void applyDebugActionbarStyle() {
		final ActionBar ab= getActionBar();
		
		if (ab != null) {
			// Icon case 3 shows the icon of the page in mDebugCurTab.
			switch (mDebugIconStyle) {
				case 0: break;
				case 1: ab.setIcon(R.drawable.ic_launcher);break;
				case 2: ab.setIcon(R.drawable.ic_action_about);break;
				case 3: ab.setIcon(mAboutSelectionPagerAdapter.getPageIcon(mDebugCurTab));break;
			}
			
			switch (mDebugTitleStyle) {
				case 0:ab.setDisplayShowTitleEnabled(false);break;
				case 1:ab.setDisplayShowTitleEnabled(true);ab.setTitle(R.string.app_name);break;
				case 2:ab.setDisplayShowTitleEnabled(true);ab.setTitle(R.string.title_activity_about);break;
				case 3:ab.setDisplayShowTitleEnabled(true);ab.setTitle(mAboutSelectionPagerAdapter.getPageTitle(mDebugCurTab));break;
			}
			
			// Tab style 1 shows text only, 2 icon only, 3 both. Each loop reads mTabs for every
			// adapter position, so it relies on one stored tab per page.
			switch (mDebugTabStyle) {
			case 0:break;
			case 1:
			for (int i = 0; i < mAboutSelectionPagerAdapter.getCount(); i++) {
					mTabs.get(i).setIcon(null);
		        	mTabs.get(i).setText(mAboutSelectionPagerAdapter.getPageTitle(i));
			}
			break;
			case 2:
				for (int i = 0; i < mAboutSelectionPagerAdapter.getCount(); i++) {
					mTabs.get(i).setIcon(mAboutSelectionPagerAdapter.getPageIcon(i));
		        	mTabs.get(i).setText(null);
				}
				break;
			case 3:
				for (int i = 0; i < mAboutSelectionPagerAdapter.getCount(); i++) {
					mTabs.get(i).setIcon(mAboutSelectionPagerAdapter.getPageIcon(i));
		        	mTabs.get(i).setText(mAboutSelectionPagerAdapter.getPageTitle(i));
				}
				break;
			}			
		}
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		getActionBar();
        switch (item.getItemId()) {
				// Up behaves like Back. overridePendingTransition right after finish sets the
				// animation for this exit; in dialog mode the theme's window animation stays.
				case android.R.id.home:
						this.finish();
                        if (!m_bDialogMode) {
                            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                        }
                        return true;
				default: return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onBackPressed() {
		this.finish();
        if (!m_bDialogMode) {
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moving the pager fires onPageSelected, which selects this already selected tab again.
        // That lands in the empty onTabReselected, so the two listeners do not loop.
        mViewPager.setCurrentItem(tab.getPosition());
        mDebugCurTab = tab.getPosition();
		applyDebugActionbarStyle();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
    private AboutSelectionPagerAdapter mAboutSelectionPagerAdapter;
    private ViewPager mViewPager;

    
	/**
	 * FragmentPagerAdapter asks getItem for a position only when the fragment manager holds no
	 * fragment for it yet.
	 */
	public class AboutSelectionPagerAdapter extends FragmentPagerAdapter {

        public AboutSelectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            // Positions 0 to 3 map to the about, imprint, privacy policy and license pages; any
            // other position logs an error and yields null.
            switch (i) {
                case 0:
                    fragment = new AboutAboutFragment();
                    break;
                case 1:
                    fragment = new AboutImprintFragment();
                    break;
                case 2:
                    fragment = new AboutPrivacyPolicyFragment();
                    break;
                case 3:
                    fragment = new AboutLicenseFragment();
                    break;
                default:
                	Log.e("AboutActivity", "You should not be able to leave the 4 tabs!");
                	fragment = null;
                	break;
            }
            return fragment;
        }

		@Override
		public int getCount() {
			// Fixed at four, matching the cases in getItem, getPageTitle and getPageIcon and the
			// number of tabs built in onCreate.
			return 4;
		}
		
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0: return AboutActivity.this.getResources().getString(R.string.key_about);
            case 1: return AboutActivity.this.getResources().getString(R.string.key_imprint);
            case 2: return AboutActivity.this.getResources().getString(R.string.key_privacy);
            case 3: return AboutActivity.this.getResources().getString(R.string.key_license);
        }
        // Reached only for positions outside 0 to 3.
        return "ERROR";
        }

        /**
         * Returns a drawable resource id, not a drawable. Positions 1 to 3 share one icon, and any
         * other position gets the help icon.
         */
        public int getPageIcon(int position) {
            switch (position) {
            case 0: return R.drawable.ic_action_about;
            case 1: return R.drawable.ic_action_license;
            case 2: return R.drawable.ic_action_license;
            case 3: return R.drawable.ic_action_license;
        }
        	return R.drawable.ic_action_help;
        }
		
	}
	
}
