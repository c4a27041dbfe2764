/*
 * Lets an object register an OnDoubleTapListener.
 */
package com.bosch.onsite.radial;

public interface DoubleTapable {
  public void setOnDoubleTapListener(OnDoubleTapListener l);
}
