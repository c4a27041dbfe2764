/*
 * Gesture listener that consumes each double tap by returning true and does nothing else.
 */
package com.bosch.onsite.radial;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
  @Override
  public boolean onDoubleTap(MotionEvent ev) {
    return true;
  }
}
