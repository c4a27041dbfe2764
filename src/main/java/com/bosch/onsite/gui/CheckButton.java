/*
 * An ImageButton with a checked flag. performClick toggles it, and setChecked stores it, refreshes
 * the drawable state and notifies the listener once. onCreateDrawableState adds state_checked
 * while the flag is set, so selector drawables can show it.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.bosch.onsite.radial.CheckNotifier;
import com.bosch.onsite.radial.OnCheckedChangeListener;

/**
 * Image button that a tap checks and unchecks. The checked state is part of the drawable state, so
 * state lists can show it, and each change is reported to the OnCheckedChangeListener.
 */
public class CheckButton extends ImageButton implements Checkable, CheckNotifier {

	/**
	 * The one state added to the drawable state while the button is checked.
	 */
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean mChecked = false;
	private OnCheckedChangeListener mOnCheckedChangeListener;
	/** Whether the listener is being notified; a setChecked from inside it notifies no one. */
	private boolean mBroadcasting = false;

	public CheckButton(Context context) {
		this(context, null);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public CheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		// The state flips first, so click listeners see the new value.
		toggle();
		return super.performClick();
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value again does nothing and notifies no one.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();

			// A change made from inside the listener still updates the state and the drawables;
			// only its callback is skipped, so the listener cannot recurse.
			if (mBroadcasting) {
				return;
			}
			mBroadcasting = true;
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
			}
			mBroadcasting = false;
		}
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// extraSpace + 1 reserves the slot that mergeDrawableStates fills with state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
