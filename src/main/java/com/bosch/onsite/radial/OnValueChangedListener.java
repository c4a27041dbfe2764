package com.bosch.onsite.radial;

/** Listener for value changes of a Slidable. */
public interface OnValueChangedListener {
	/** Notifies that the value has changed. */
	void onValueChanged(Slidable slidable, float valueX, float valueY);
}
