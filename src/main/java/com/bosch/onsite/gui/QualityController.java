/*
 * A custom Android view that lets the user pick the engine's video quality mode (snapshots, video
 * or automatic) and, where the feed allows it, a manual quality factor through a slider. Panel
 * layout goes through setMode, which compares the requested level, state and factor with the
 * stored ones, toggles bar and button visibility, and then stores the new values. Clicks, engine
 * callbacks, the refresh method and the auto-hide timer all call it. The engine listener is
 * registered in the constructor and removed on detach, and each click or slider change restarts a
 * five-second timer that collapses the panel to CLOSED.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.Engine.EVideoQualityLevel;
import com.bosch.onsite.engine.Engine.OnVideoQualityChangeListener;

public class QualityController extends FrameLayout implements View.OnClickListener, OnVideoQualityChangeListener {

	@SuppressWarnings("unused")
	private static final String TAG = "QualityController";

	/**
	 * CLOSED hides every bar, OPEN shows the current mode's bar with the mode buttons hidden, and
	 * SELECT shows the mode buttons for the levels the feed supports.
	 */
	public enum EState {
		CLOSED,
		OPEN,
		SELECT
	}

	Context mContext = null;
	Engine mEngine = null;
	ImageButton mModeIconButton = null;
	LinearLayout mQualityBar = null;
	LinearLayout mManualBar = null;
	LinearLayout mAutomaticBar = null;
	LinearLayout mModeBar = null;
	TextView mQualityLabel = null;
	SeekBar mQualitySlider = null;
	ImageButton mCheckBandwidthButton = null;
	ProgressBar mCheckBandwithProgress = null;
	ImageButton mOpenCloseButton = null;

	Button mSnapshotModeButton = null;
	Button mVideoModeButton = null;
	Button mAutoModeButton = null;

	/**
	 * These initial values differ from the constructor's setMode(VIDEO, CLOSED, 1) call, so that
	 * first call always passes the change check and sets the icon and bar visibility.
	 */
	EVideoQualityLevel mQualityLevel = EVideoQualityLevel.AUTO;
	float mTweakParam = 0;
	EState mState = EState.SELECT;

	private boolean mbFirstOrientation = true;
	private int mDefaultSliderWidth;

	private String mDefaultSnapshotText;
	private String mDefaultVideoText;
	private String mDefaultAutoText;

	public QualityController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Inflate the specified layout
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_quality, this, true);

		// Save the context for later
		mContext = context;

		// If not in edit mode, hook things up
		if (isInEditMode() == false) {

			mEngine = Engine.getInstance(context);

			mQualityBar = (LinearLayout) findViewById(R.id.quality_bar);
			mQualityBar.setOnClickListener(this);
			mModeIconButton = (ImageButton) findViewById(R.id.quality_bar_mode_imageview);
			mModeIconButton.setOnClickListener(this);

			mManualBar = (LinearLayout) findViewById(R.id.quality_bar_manual_quality);
			mQualityLabel = (TextView) findViewById(R.id.quality_bar_quality_label);
			mQualitySlider = (SeekBar) findViewById(R.id.quality_bar_slider);
			// Slider range 0..1000 maps to a factor of 0.0 to 1.0; for example, progress 750
			// becomes 0.75.
			mQualitySlider.setMax(1000);
			mQualitySlider.setProgress(1000);
			mQualitySlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) { }
				public void onStartTrackingTouch(SeekBar seekBar) { }
				// SeekBar also fires this for programmatic setProgress calls, such as the one in
				// setMode, and fromUser is ignored, so those also send the factor to the engine
				// and restart the hide timer.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mTweakParam = ((float) progress) / 1000.0f;
					mEngine.setVideoQualityFactor(mTweakParam);
					delayedHide(5000);
				}
			});

			mAutomaticBar = (LinearLayout) findViewById(R.id.quality_bar_automatic_quality);
			mCheckBandwidthButton = (ImageButton) findViewById(R.id.quality_bar_bandwidth_button);
			mCheckBandwidthButton.setOnClickListener(this);
			mCheckBandwithProgress = (ProgressBar) findViewById(R.id.quality_bar_bandwidth_progressbar);

			mModeBar = (LinearLayout) findViewById(R.id.quality_bar_selector);
			mOpenCloseButton = (ImageButton) findViewById(R.id.quality_bar_openclose_imagebutton);
			mOpenCloseButton.setOnClickListener(this);
			mSnapshotModeButton = (Button) findViewById(R.id.quality_bar_snapshots_button);
			mSnapshotModeButton.setOnClickListener(this);
			mVideoModeButton = (Button) findViewById(R.id.quality_bar_video_button);
			mVideoModeButton.setOnClickListener(this);
			mAutoModeButton = (Button) findViewById(R.id.quality_bar_auto_button);
			mAutoModeButton.setOnClickListener(this);

			setMode(EVideoQualityLevel.VIDEO, EState.CLOSED, 1);

			// From here on the engine reports quality changes through onVideoQualityChanged.
			mEngine.addOnVideoQualityChangeListener(this);

		}

	}

	public QualityController(Context context) {
		this(context, null);
	}

	public QualityController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * In edit mode mEngine stays null and no listener was added, so the null check is needed.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// The engine outlives this view, e.g. when a rotation recreates the activity.
		if (mEngine != null) {
			mEngine.removeOnVideoQualityChangeListener(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The mode icon toggles between CLOSED and OPEN, while the open/close button toggles between
	 * OPEN and SELECT.
	 */
	public void onClick(View view) {
		if (view == mModeIconButton) {
			if (mState == EState.CLOSED) {
				setMode(mQualityLevel, EState.OPEN, mTweakParam);
			} else {
				setMode(mQualityLevel, EState.CLOSED, mTweakParam);
			}
		} else if (view == mOpenCloseButton) {
			if (mState == EState.SELECT) {
				setMode(mQualityLevel, EState.OPEN, mTweakParam);
			} else {
				setMode(mQualityLevel, EState.SELECT, mTweakParam);
			}
		} else if (view == mSnapshotModeButton) {
			setMode(EVideoQualityLevel.JPEG, EState.OPEN, 1);
			mEngine.setVideoQualityLevel(EVideoQualityLevel.JPEG);
		} else if (view == mVideoModeButton) {
			setMode(EVideoQualityLevel.VIDEO, EState.OPEN, 1);
			mEngine.setVideoQualityLevel(EVideoQualityLevel.VIDEO);
		} else if (view == mAutoModeButton) {
			setMode(EVideoQualityLevel.AUTO, EState.OPEN, 0);
			mEngine.setVideoQualityLevel(EVideoQualityLevel.AUTO);
		} else if (view == mCheckBandwidthButton) {
			// setMode stores a factor of 0 first, so the next line sends 0 to the engine and the
			// OPEN automatic bar shows the progress bar instead of this button.
			setMode(EVideoQualityLevel.AUTO, EState.OPEN, 0);
			mEngine.setVideoQualityFactor(mTweakParam);
		}
		// Every click, including one that closes the panel, re-arms the five-second auto-hide.
		delayedHide(5000);
	}

	/**
	 * Callers pass the target values, and the stored fields still hold the previous ones until the
	 * assignments at the end.
	 */
	public void setMode(EVideoQualityLevel qualityLevel, EState state, float tweakParam) {

		// Set the new icon if the quality level changed
		if (qualityLevel != mQualityLevel) {
			if (qualityLevel == EVideoQualityLevel.VIDEO) {
				mModeIconButton.setImageResource(R.drawable.ic_quality_video);
			} else if (qualityLevel == EVideoQualityLevel.JPEG) {
				mModeIconButton.setImageResource(R.drawable.ic_quality_snapshots);
			} else if (qualityLevel == EVideoQualityLevel.AUTO) {
				mModeIconButton.setImageResource(R.drawable.ic_quality_auto);
			}
		}

		// If the quality level isn't auto, and there's no manual quality
		// available, skip over open and go straight to select or closed
		if (qualityLevel != EVideoQualityLevel.AUTO && mEngine.currentFeedSupportsQualityTweak(qualityLevel) == false
			&& state == EState.OPEN) {
			// If the panel is already OPEN, the state stays OPEN, and the manual bar is shown with
			// its label and slider hidden.
			if (mState == EState.CLOSED) {
				state = EState.SELECT;
			} else if (mState == EState.SELECT) {
				state = EState.CLOSED;
			}
		}

		// When nothing changed, the bar layout is left alone, but whole-view visibility below is
		// still re-evaluated and the fields re-stored.
		if (state != mState || qualityLevel != mQualityLevel || tweakParam != mTweakParam) {
			switch (state) {
				case CLOSED:
					mManualBar.setVisibility(View.GONE);
					mAutomaticBar.setVisibility(View.GONE);
					mModeBar.setVisibility(View.GONE);
					break;
				case OPEN:
					if (qualityLevel == EVideoQualityLevel.AUTO) {
						mAutomaticBar.setVisibility(View.VISIBLE);
						mManualBar.setVisibility(View.GONE);
						// In automatic mode, a factor of exactly 0 swaps the bandwidth button for
						// the progress bar. Any nonzero factor, such as one from an engine
						// callback, brings the button back.
						if (tweakParam == 0.0f) {
							mCheckBandwithProgress.setVisibility(View.VISIBLE);
							mCheckBandwidthButton.setVisibility(View.GONE);
						} else {
							mCheckBandwithProgress.setVisibility(View.GONE);
							mCheckBandwidthButton.setVisibility(View.VISIBLE);
						}
					} else {
						mAutomaticBar.setVisibility(View.GONE);
						mManualBar.setVisibility(View.VISIBLE);
						if (mEngine.currentFeedSupportsQualityTweak(qualityLevel)) {
							mQualityLabel.setVisibility(View.VISIBLE);
							mQualitySlider.setVisibility(View.VISIBLE);
							// Scales the factor back to slider units (0.4 becomes 400), which
							// fires the slider listener and sends the factor back to the engine.
							mQualitySlider.setProgress((int)(tweakParam * 1000.0f));
						} else {
							mQualityLabel.setVisibility(View.GONE);
							mQualitySlider.setVisibility(View.GONE);
						}
					}
					mModeBar.setVisibility(View.VISIBLE);
					mOpenCloseButton.setImageResource(R.drawable.ic_quality_more);
					// While OPEN, only the open/close button remains on the mode bar.
					mSnapshotModeButton.setVisibility(View.GONE);
					mVideoModeButton.setVisibility(View.GONE);
					mAutoModeButton.setVisibility(View.GONE);
					break;
				case SELECT:
					mManualBar.setVisibility(View.GONE);
					mAutomaticBar.setVisibility(View.GONE);
					mModeBar.setVisibility(View.VISIBLE);
					mOpenCloseButton.setImageResource(R.drawable.ic_quality_less);
					// Each mode button is shown only if the current feed supports that level.
					if (mEngine.currentFeedSupportsQualityLevel(EVideoQualityLevel.JPEG)) {
						mSnapshotModeButton.setVisibility(View.VISIBLE);
					} else {
						mSnapshotModeButton.setVisibility(View.GONE);
					}
					if (mEngine.currentFeedSupportsQualityLevel(EVideoQualityLevel.VIDEO)) {
						mVideoModeButton.setVisibility(View.VISIBLE);
					} else {
						mVideoModeButton.setVisibility(View.GONE);
					}
					if (mEngine.currentFeedSupportsQualityLevel(EVideoQualityLevel.AUTO)) {
						mAutoModeButton.setVisibility(View.VISIBLE);
					} else {
						mAutoModeButton.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}

		// INVISIBLE keeps the control's layout space while hiding it whenever the feed allows no
		// quality changes at all.
		if (mEngine.currentFeedSupportsQualityChanges()) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}

		// Stored only after the updates, because the checks above compare against the previous
		// values.
		mState = state;
		mQualityLevel = qualityLevel;
		mTweakParam = tweakParam;
	}

	/**
	 * With unchanged arguments the change check fails, so in practice this re-evaluates only the
	 * whole-view visibility against the current feed.
	 */
	public void updateSupportedQualities() {
		setMode(mQualityLevel, mState, mTweakParam);
	}

	/**
	 * The parameters are copied into finals for the anonymous Runnable. post defers the update to
	 * the view's UI thread, and mState is read when it runs, so the panel state is kept.
	 */
	public void onVideoQualityChanged(EVideoQualityLevel qualityLevel, float tweakParam) {
		final EVideoQualityLevel tempLevel = qualityLevel;
		final float tempTweakParam = tweakParam;
		post(new Runnable() {
			public void run() {
				setMode(tempLevel, mState, tempTweakParam);
				invalidate();
			}
		});
	}

	/**
	 * The first call records a 250dp slider width and the button labels; it must run before
	 * portrait blanks those labels.
	 */
	public void changeOrientation(int orientation) {

		ViewGroup.LayoutParams sliderParams = mQualitySlider.getLayoutParams();

		if (mbFirstOrientation) {
			// Remember the initial width of the slider
			mbFirstOrientation = false;
			mDefaultSliderWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
				getResources().getDisplayMetrics());
			// Remember initial texts of buttons
			mDefaultSnapshotText =  mSnapshotModeButton.getText().toString();
			mDefaultVideoText =  mVideoModeButton.getText().toString();
			mDefaultAutoText =  mAutoModeButton.getText().toString();
		}

		// Portrait halves the slider width (250dp becomes 125dp) and blanks the mode labels, while
		// landscape and any other value restore both.
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// Change the slider's width to make it visible in portrait
				sliderParams.width = mDefaultSliderWidth / 2;
				mSnapshotModeButton.setText("");
				mVideoModeButton.setText("");
				mAutoModeButton.setText("");
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
			default:
				sliderParams.width = mDefaultSliderWidth;
				mSnapshotModeButton.setText(mDefaultSnapshotText);
				mVideoModeButton.setText(mDefaultVideoText);
				mAutoModeButton.setText(mDefaultAutoText);
				break;
		}

		// Reassigning the params is what applies the modified width to the slider.
		mQualitySlider.setLayoutParams(sliderParams);

		// Apply the change immediately
		requestLayout();
	}


	/**
	 * The Handler is created when the view is constructed and runs the hide on that thread's
	 * looper.
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		public void run() {
			setMode(mQualityLevel, EState.CLOSED, mTweakParam);
		}
	};
	/**
	 * Removing the pending runnable first keeps at most one hide queued, so each call pushes the
	 * deadline out by the full delay.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

}
