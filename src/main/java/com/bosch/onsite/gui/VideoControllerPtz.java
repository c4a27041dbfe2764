/*
 * Shows the pan/tilt/zoom controls for a video stream and turns them into speed and preset calls
 * on the shared Engine. The joystick, the zoom slider and, while the gyro button is held, the
 * device's rotation-vector sensor all end in Engine.setPTZSpeed. A preset list is opened and
 * closed from one button, and the edit button decides whether a tapped row loads that preset or
 * opens a dialog whose result comes back through onActivityResult. The views are built in
 * onCreateView before onActivityCreated uses them, and the sensor and preset listeners are
 * registered in onResume and removed in onPause.
 */
package com.bosch.onsite.gui;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.app.VideoActivity;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.radial.DoubleTapable;
import com.bosch.onsite.radial.OnCheckedChangeListener;
import com.bosch.onsite.radial.OnDoubleTapListener;
import com.bosch.onsite.radial.OnValueChangedListener;
import com.bosch.onsite.radial.Slidable;

/**
 * Acts as its own sensor listener for gyro steering and as the Engine's preset listener, so the
 * list can refresh when presets change.
 */
public class VideoControllerPtz extends Fragment implements SensorEventListener, Engine.OnPTZPresetUpdateListener {

    public static final String TAG = "VideoControllerPtz";
    /**
     * Request code given to EditPresetDialog; onActivityResult uses it to tell the dialog's result
     * from other results.
     */
    public static final int REQ_PRESET_TITLE = 0;

    private View mContentView;

    /**
     * Declared as the Slidable interface, so visibility changes cast it to View.
     */
    private Slidable mJoystick;
    private Slidable mZoomSlider;
    private DoubleTapable mPtzTapArea;
    private View mGyroButton;
    private View mPresetButton;
    private CheckButton mEditButton;
    private ListView mPresetList;
    private PresetAdapter mPresetAdapter;
    private Engine mEngine;
    SensorManager mSensorManager;
    Sensor mRotationVectorSensor;
    
    /**
     * mRotationMatrix holds the previous sample's rotation and mTmpMatrix the current one.
     * mTmpAngles gets the raw angle change between them, and mAngles gets that change remapped for
     * the screen orientation.
     */
    final float[] mTmpMatrix = new float[9];
    final float[] mRotationMatrix = new float[9];
    final float[] mTmpAngles = new float[3];
    final float[] mAngles = new float[3];

    /**
     * mStartRotation is set by the gyro button's touch-down and is used up by the next sensor
     * event; mIsRotating stays true from then until release.
     */
    boolean mStartRotation = false;
    boolean mIsRotating = false;
    boolean mIsListVisible = false;
    boolean mIsTabletUI = false;
    /**
     * One of the Surface.ROTATION_* values, read once in onActivityCreated and used to remap
     * sensor angles.
     */
    int mDisplayRotation = 0;

    public VideoControllerPtz() {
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

        // Engine is a per-process instance, so this fragment shares preset and PTZ state with the
        // rest of the app.
        mEngine = Engine.getInstance(getActivity());

        // update presets
        mEngine.updatePTZPresets();
        
        // init the presetAdapter
        mPresetAdapter = new PresetAdapter(
                mEngine,
                getActivity().getResources().getDimensionPixelSize(R.dimen.ptz_item_padding_horizontal),
                getActivity().getResources().getDimensionPixelSize(R.dimen.ptz_item_padding_vertical)
        );

        // mPresetList already exists here because onCreateView runs before onActivityCreated.
        mPresetList.setAdapter(mPresetAdapter);

        // init the sensor manager and the rotation vector sensor
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // get the device orientation
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mDisplayRotation = wm.getDefaultDisplay().getRotation();
        
        if (savedInstanceState != null) {        
	        // check if the preset list is visible
        	mIsListVisible = savedInstanceState.getBoolean(ARG_LIST_VISIBLE, false);	        
	        // The edit state is restored before the list is reopened below, so the code there can
	        // read it back.
	        mEditButton.setChecked(savedInstanceState.getBoolean(ARG_EDITING, false));
        }

        // check if this is a tablet
        mIsTabletUI = getActivity().getResources().getBoolean(R.bool.use_tablet_layout);

        // The views come back as the layout has them, so a list that was open is opened again;
        // the edit state stays as restored.
        if (mIsListVisible) {
            // The preset button's handler flips mIsListVisible and unchecks the edit button. The
            // flag is cleared first so the flip sets it to true and shows the list, and the saved
            // edit state is put back afterwards.
            final boolean editing = mEditButton.isChecked();
            mIsListVisible = false;
            mPresetButton.callOnClick();
            mEditButton.setChecked(editing);
        }

        // get screen dimensions
        Point size = new Point();
        // The screen height becomes the distance the preset container slides.
        wm.getDefaultDisplay().getSize(size);

        LinearLayout ll = (LinearLayout) mContentView.findViewById(R.id.video_ptz_presetlist_container);
        if(ll != null) { // only set a layout transition if the layout has the container
        
			// transition for slide in/out	
	        final int height = size.y;
	        LayoutTransition slideTransition = new LayoutTransition();
	        // Appearing moves the container's y from the screen height to 0 over 1000 ms;
	        // disappearing runs the reverse.
	        slideTransition.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(ll, "y", height, 0).setDuration(1000));
	        slideTransition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(ll, "y", 0, height).setDuration(1000));
	        
	        // A null target is allowed here because LayoutTransition applies its animators to each
	        // child that changes.
	        slideTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, ObjectAnimator.ofFloat(null, "alpha", 0f, 1f).setDuration(1000));
	        slideTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, ObjectAnimator.ofFloat(null, "alpha", 1f, 0f).setDuration(1000));
        
	        ll.setLayoutTransition(slideTransition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.video_controller_ptz, container, false);

        // init the joystick
        mJoystick = (Slidable)mContentView.findViewById(R.id.video_ptz_joystick);
        mJoystick.setOnValueChangedListener(new OnValueChangedListener() {

            @Override
            public void onValueChanged(Slidable slidableRadialView, float valueX, float valueY) {
                
                // Both axes are scaled to 80% and y is negated before it is sent, with zoom at 0.
                // For example, joystick (1, 0.5) sends pan 0.8 and tilt -0.4.
                mEngine.setPTZSpeed(valueX * 0.8f, -valueY * 0.8f, 0, true, true);
            }
        });

        // Double-tap forwarding is wired only when the joystick view also implements
        // DoubleTapable; each double tap goes to the engine as a touch on the video surface.
        if(mJoystick instanceof DoubleTapable) {
            mPtzTapArea = (DoubleTapable)mJoystick;
            mPtzTapArea.setOnDoubleTapListener(new OnDoubleTapListener() {

                @Override
                public boolean onDoubleTap(MotionEvent ev) {

                    return mEngine.touchVideoSurface(ev, true);
                }
            });
        }

        // init the zoom control
        mZoomSlider = (Slidable)mContentView.findViewById(R.id.video_zoom_slider);
        mZoomSlider.setOnValueChangedListener(new OnValueChangedListener() {

            @Override
            public void onValueChanged(Slidable slidableRadialView, float valueX, float valueY) {
                
                // Only the slider's x value is used, as the zoom speed, with pan and tilt held at
                // 0.
                mEngine.setPTZSpeed(0, 0, valueX, true, true);
            }
        });

        // init the sensor button
        mGyroButton = mContentView.findViewById(R.id.video_controls_gyro_button);
        mGyroButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                final int action = MotionEventCompat.getActionMasked(ev);

                // Pressing only sets a flag, and the next sensor event captures the reference
                // orientation. Release or cancel clears both flags and sends zero speed so the
                // camera stops.
                switch (action) {
                    case MotionEvent.ACTION_DOWN: 
                        mStartRotation = true;
                        break;
                    
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mStartRotation = false;
                        mIsRotating = false;
                        mEngine.setPTZSpeed(0, 0, 0, true, true);
                        break;
                }

                // Returning false leaves the touch unconsumed, so the view's normal press handling
                // still runs.
                return false;
            }
        });

        // init the preset button
        mPresetButton = mContentView.findViewById(R.id.video_controls_preset_button);
        mPresetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                
                // Each click flips the visibility, and opening or closing the list both leave edit
                // mode off.
                mIsListVisible = !mIsListVisible;
                if(mIsListVisible) {
                    // show list
                    mEditButton.setVisibility(View.VISIBLE);
                    mEditButton.setChecked(false);
                    mPresetList.setVisibility(View.VISIBLE);
                    
                    // Smartphones swap the controls out for the list, while tablets keep the
                    // controls alongside it.
                    if(!mIsTabletUI) { // on smartphones, hide the sensor button, zoom slider and joystick, to make place for the list.
	                    mGyroButton.setVisibility(View.INVISIBLE);
	                    ((View)mZoomSlider).setVisibility(View.GONE);
	    				((View)mJoystick).setVisibility(View.GONE);
                    }
                    
                    // reset all the compound drawables to not show the edit icon
                    for(int i=0; i<mPresetList.getChildCount(); i++) {
                        ((TextView)mPresetList.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                                        
                } else {
                    // hide list
                    mEditButton.setVisibility(View.INVISIBLE);
                    mEditButton.setChecked(false);
                    
                    // Tablets use INVISIBLE, so the list keeps its space, while phones use GONE
                    // and bring back the hidden controls.
                    if(mIsTabletUI) {// on tablets, just hide the ListView
                    	mPresetList.setVisibility(View.INVISIBLE);
                    	
                    } else { // on smartphones, really hide the ListView and re-enable the other controls.
                    	mPresetList.setVisibility(View.GONE);
                    	mGyroButton.setVisibility(View.VISIBLE);
	                    ((View)mZoomSlider).setVisibility(View.VISIBLE);
	    				((View)mJoystick).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // init the edit button
        mEditButton = (CheckButton)mContentView.findViewById(R.id.video_controls_edit_button);
        // Changing edit mode redraws the rows so getView adds or removes the edit icon.
        mEditButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(Checkable checkableRadialView, boolean isChecked) {
                
                // setChecked can run before onActivityCreated has created the adapter, hence the
                // null check.
                if(mPresetAdapter != null) {
                    mPresetAdapter.notifyDataSetChanged();
                }
            }
        });

        // init the preset list
        mPresetList = (ListView)mContentView.findViewById(R.id.video_ptz_presetlist);
        mPresetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode the tapped row opens the dialog, with this fragment as the target
                // and the row position as the preset index; otherwise that preset is loaded.
                if(mEditButton.isChecked()) {
                    
                    EditPresetDialog.newInstance(
                                                    VideoControllerPtz.this, 
                                                    REQ_PRESET_TITLE, 
                                                    position, 
                                                    mEngine.getPTZPreset(position)
                                                )
                                                .show(getFragmentManager(), "fragment_edit_preset");
                    
                } else {
                    // take PTZ preset
                    mEngine.loadPTZfromPreset(position);
                }
            }
        });

        setHasOptionsMenu(false);

        return mContentView;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if(requestCode == REQ_PRESET_TITLE) {
            
            // -1 means the dialog sent back no index, and then nothing is saved. Otherwise the
            // title is stored for any result code.
            int idx = data.getIntExtra(EditPresetDialog.ARG_ID, -1);
            if(idx != -1) {
            
                // save new PTZ (if save was clicked)
                if(resultCode == EditPresetDialog.RES_OKAY) {
                    // RES_OKAY is taken as a request to also store the current PTZ
                    // position in this preset.
                    mEngine.savePTZtoPreset(idx);
                }
                
                // save preset name
                mEngine.changePTZPresetTitle(idx, data.getStringExtra(EditPresetDialog.ARG_TITLE));
            }
            
        } else {        
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ok;

        // action_edit is reported as handled without any further action.
        switch (item.getItemId()) {
            case R.id.action_edit:
                ok = true;
                break;

            default:
                ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // notify the main activity about our current video control layer
        final Activity activity = getActivity();
        if (activity != null && activity instanceof VideoActivity) {
            ((VideoActivity)activity).setVideoSubController(Engine.EVideoSubController.PTZ);
        }
        // The sampling period is in microseconds: 1000000 / 10 = 100000 µs, which asks for about
        // 10 readings per second.
        mSensorManager.registerListener(this, mRotationVectorSensor, 1000000 / 10);
        
        // register an update listener for the PTZ presets
        mEngine.addOnPTZPresetUpdateListener(this);
        
        // initialize PTZ values and settings
        mEngine.ptzInit();
    }
    
    @Override
    public void onPause() {
        
        super.onPause();
                
        // stop listening to the sensor and the preset updates, and clean up PTZ
        mSensorManager.unregisterListener(this);
        // Reverses the listener registration and PTZ setup done in onResume.
        mEngine.removeOnPTZPresetUpdateListener(this);
        mEngine.ptzCleanup();
    }

    @Override
    public void onStop() {
        
        super.onStop();
        mEngine.removeOnPTZPresetUpdateListener(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle out) {
    	super.onSaveInstanceState(out);
    	
    	// These keys are read back in onActivityCreated to reopen the list and restore edit mode.
    	out.putBoolean(ARG_LIST_VISIBLE, mIsListVisible);
    	out.putBoolean(ARG_EDITING, mEditButton.isChecked());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	
    	// The first event after a press only records the reference matrix and sends no speed.
    	if (mStartRotation) {
    		SensorManager.getRotationMatrixFromVector(mRotationMatrix , event.values);
            mStartRotation = false;
            mIsRotating = true;
    		
    	} else if (mIsRotating) {
    		SensorManager.getRotationMatrixFromVector(mTmpMatrix, event.values);

            // getAngleChange gives the rotation between the current and previous matrices in
            // radians, ordered z, x, y. Copying the current matrix into mRotationMatrix afterwards
            // makes each event measure the change since the last sample, not since the press.
            SensorManager.getAngleChange(mTmpAngles, mTmpMatrix , mRotationMatrix );

            for(int i=0; i<9; i++) {
                mRotationMatrix[i] = mTmpMatrix[i];
            }

            // Remaps the x and y changes so they follow the screen axes. For example, under
            // ROTATION_90 mAngles[1] takes the y change and mAngles[2] the negated x change, while
            // the z change is copied unchanged in every case.
            switch(mDisplayRotation) {
            
                case Surface.ROTATION_90:
                    mAngles[0] = mTmpAngles[0];
                    mAngles[1] = mTmpAngles[2];
                    mAngles[2] = -mTmpAngles[1];
                    break;

                case Surface.ROTATION_180:
                    mAngles[0] = mTmpAngles[0];
                    mAngles[1] = -mTmpAngles[1];
                    mAngles[2] = -mTmpAngles[2];
                    break;

                case Surface.ROTATION_270:
                    mAngles[0] = mTmpAngles[0];
                    mAngles[1] = -mTmpAngles[2];
                    mAngles[2] = mTmpAngles[1];
                    break;

                case Surface.ROTATION_0:
                default:
                    mAngles[0] = mTmpAngles[0];
                    mAngles[1] = mTmpAngles[1];
                    mAngles[2] = mTmpAngles[2];
                    break;
            }
            
            // Pan comes from mAngles[2] and tilt from mAngles[1], each times -10, and mAngles[0]
            // is not used. For example, an mAngles[2] change of 0.05 rad gives a pan speed of
            // -0.5.
            mEngine.setPTZSpeed(
                    -10.0f * mAngles[2],
                    -10.0f * mAngles[1],
                    0,
                    true,
                    true
            );
    	}
    }

	@Override
	public void onPTZPresetUpdated() {
		
		// The Engine callback can arrive on another thread, so the refresh is posted to the UI
		// thread. The activity is checked again inside because the fragment may detach before the
		// Runnable runs.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
				if(getActivity() != null) {
					mPresetAdapter.notifyDataSetChanged();
				}
				}
			});
		}
	}

    /**
     * Reads the row count and titles straight from the Engine by index, keeping no copy, so
     * notifyDataSetChanged always shows the engine's current presets.
     */
    public class PresetAdapter extends BaseAdapter {

        Engine mEngine = null;

        public PresetAdapter(Engine engine, int paddingH, int paddingV) {

            mEngine = engine;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            TextView entry = null;
            
            // Without an activity, no view is built and null is returned.
            if(getActivity() == null) {
                Log.e(TAG, "getActivity returned null in Adapter getView! This should never happen!");
                
            } else {
            
                // get width of list
                int w = parent.getWidth();
    
                // A recycled row is reused as a TextView and fully reconfigured below, so no
                // setting carries over from its old position.
                if(convertView == null) {
    
                    entry = new TextView(getActivity());
    
                } else {
                    entry = (TextView)convertView;
                }
    
                String sTitle = mEngine.getPTZPreset(position);
    
                entry.setText(sTitle);
                entry.setMaxLines(1);
                entry.setEllipsize(TextUtils.TruncateAt.END);
                // The width is fixed to the list's current width, and long titles are cut to one
                // line ending in an ellipsis.
                entry.setWidth(w);
                entry.setGravity(Gravity.CENTER_VERTICAL);
                entry.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large_Inverse);
                
                // The right-hand arrow icon marks rows as editable while edit mode is on.
                if(mEditButton.isChecked()) {
                    entry.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_right, 0);
                    
                } else {
                    entry.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // A clickable row would take the tap itself, so it is kept non-clickable and the
                // ListView's item click listener receives it.
                entry.setClickable(false);  // make sure it's not clickable
    
                // Every row gets the full list width and the fixed ptz_item_height.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        parent.getResources().getDimensionPixelSize(R.dimen.ptz_item_height)
                );
                
                entry.setLayoutParams(lp);
            }
            
            return entry;
        }

        public final int getCount() {

            return mEngine.numPTZPresets();
        }

        public final Object getItem(int position) {

            return mEngine.getPTZPreset(position);
        }

        public final long getItemId(int position) {

            // The position doubles as the id, matching the preset index the Engine uses.
            return position;
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onActivityCreated.
     */
    public static final String ARG_LIST_VISIBLE = "list";
    public static final String ARG_EDITING = "editing";
}
