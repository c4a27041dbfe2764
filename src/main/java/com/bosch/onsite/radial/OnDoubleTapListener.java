/*
 * Double-tap callback; JoystickOverlay returns its result as whether the event was handled.
 */
package com.bosch.onsite.radial;

import android.view.MotionEvent;

public interface OnDoubleTapListener {
	public boolean onDoubleTap(MotionEvent event);
}
