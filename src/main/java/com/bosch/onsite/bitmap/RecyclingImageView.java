/*
 * An ImageView subclass that adds only the two standard constructors: one for use from code and
 * one that the layout inflater calls with XML attributes.
 */
package com.bosch.onsite.bitmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the thumbnails that ImageResizer loads into recycled list items. An item that is
 * bound to another entry releases its bitmap with setImageBitmap(null) before the next one loads.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from XML, as the lobby item's thumbnail is.
     */
    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
