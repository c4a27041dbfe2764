/*
 * Lays out its children as a normal frame, then reports its padded area and window position to the
 * hosting context when that context implements OnVideoAreaChangeListener.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoAreaLayout extends FrameLayout {
    public static final String TAG = "VideoAreaLayout";

    final int[] mGlobalLocation = new int[2];
    final Rect mContainerRect = new Rect();
    
    OnVideoAreaChangeListener mOnVideoAreaChangeListener;
    boolean mBroadcasting = false;
    
    public VideoAreaLayout(Context context) {
        this(context, null);
    }

    public VideoAreaLayout(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public VideoAreaLayout(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        
        if (context instanceof OnVideoAreaChangeListener) {
            mOnVideoAreaChangeListener = (OnVideoAreaChangeListener) context;
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed first, then the area is reported.
        super.onLayout(changed, l, t, r, b);
        
        final int width = r - l;
        final int height = b - t;

        // The padded area is in this view's local coordinates, and the window offset is sent
        // alongside it.
        mContainerRect.set(getPaddingLeft(), getPaddingTop(), width -
                getPaddingRight(), height - getPaddingBottom());
        getLocationInWindow(mGlobalLocation);

        // There is no drawer here, so the listener gets preset index 0 and a null drawer rect;
        // mBroadcasting stops a nested layout from notifying again while the listener runs.
        if (mOnVideoAreaChangeListener != null && !mBroadcasting) {
            mBroadcasting = true;
            mOnVideoAreaChangeListener.onVideoAreaChanged(
                    mGlobalLocation[0], mGlobalLocation[1], 0,
                    null, mContainerRect);
            mBroadcasting = false;
        }
    }
}
