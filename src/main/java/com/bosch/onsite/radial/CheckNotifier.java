package com.bosch.onsite.radial;

/**
 * Interface definition for a notification that the checked state has changed.
 * Classes implementing this interface will notify a listener when the state of the checked object
 * has changed as a result of user interaction.
 */
public interface CheckNotifier {
  /**
   * Register a callback to be invoked when the checked state of this object changes.
   *
   * @param listener the callback to call on checked state change
   */
  public void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
