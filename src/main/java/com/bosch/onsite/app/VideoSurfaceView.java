/*
 * Video output view that hands its drawing surface to the engine whenever the surface has a
 * non-zero size, and withdraws it when the surface is destroyed. Touches that the standard view
 * handling does not consume go to a double-tap detector and then to the engine; an optional
 * listener is told about double taps.
 */
package com.bosch.onsite.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.radial.DoubleTapListener;
import com.bosch.onsite.radial.DoubleTapable;
import com.bosch.onsite.radial.OnDoubleTapListener;

public class VideoSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback, DoubleTapable
{

    private static final String TAG = "VideoSurfaceView";

    Engine mEngine = null;
    GestureDetector mDoubleTapDetector;
    OnDoubleTapListener mOnDoubleTapListener;

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the engine and detector stay null and no surface callback is
        // registered.
        if (!isInEditMode()) {
            mEngine = Engine.getInstance(context);
            SurfaceHolder holder = getHolder();
            holder.addCallback(this);

            mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mEngine.setVideoSurface(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A zero width or height keeps whatever surface the engine already has.
        if (w > 0 && h > 0) {
            mEngine.setVideoSurface(holder.getSurface());
        }
    }

	@Override
	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		mOnDoubleTapListener = listener;		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent mev){
		
		boolean handled = false;
		
		// The view's own handling takes precedence. Only unhandled events reach the double-tap
		// detector, the double-tap listener on a double tap, and the engine, which gets the
		// detector's result with each event.
		if (super.onTouchEvent(mev)) {
			
			handled = true;
			
		} else {
			
		    boolean dtap = mDoubleTapDetector.onTouchEvent(mev);
		    if (dtap && mOnDoubleTapListener != null) {
		        mOnDoubleTapListener.onDoubleTap(mev);
		    }
		    
		    // The engine's answer becomes the return value. Returning false for ACTION_DOWN means
		    // the platform sends no further events of that gesture to this view.
		    handled = mEngine.touchVideoSurface(mev, dtap); 
		}
		return handled;
	}	

}
