/*
 * Callback that reports the new checked state of a Checkable.
 */
package com.bosch.onsite.radial;

import android.widget.Checkable;

public interface OnCheckedChangeListener {
	void onCheckedChanged(Checkable checkable, boolean isChecked);
}
