/*
 * Receives the video size, snap position, and old and new video area on change.
 */
package com.bosch.onsite.gui;

import android.graphics.Rect;

public interface OnVideoAreaChangeListener {
	int getLastSnapPos();
	void onVideoAreaChanged(int videoW, int videoH, int snapPos, final Rect oldVideoArea, final Rect newVideoArea);	
}
