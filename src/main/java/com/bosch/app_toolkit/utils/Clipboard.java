/*
 * Reads and writes plain text on the system clipboard through the ClipboardManager taken from the
 * app context: hasContentPlainText checks the primary clip's MIME type, getContentPlainText
 * returns the first item's text or null, and setContentPlainText replaces the primary clip.
 */
package com.bosch.app_toolkit.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.bosch.app_toolkit.MainActivity;

public class Clipboard
{
    /**
     * Looked up once when the object is built, so MainActivity's context must already be set;
     * onDestroy nulls it, so onDestroy must be the last call because every other method
     * dereferences this field.
     */
    private ClipboardManager    clipboard_ = (ClipboardManager)MainActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

    public Clipboard(final long nativeInstance)
    {
    }

    public void onDestroy()
    {
        this.clipboard_ = null;
    }

    public boolean hasContentPlainText()
    {
        return this.clipboard_.hasPrimaryClip() && this.clipboard_.getPrimaryClipDescription().hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN );
    }

    public String getContentPlainText()
    {
        if ( this.clipboard_.hasPrimaryClip() )
        {
            final ClipData data = this.clipboard_.getPrimaryClip();
            if ( data.getItemCount() > 0 && data.getItemAt( 0 ).getText() != null )
                return data.getItemAt( 0 ).getText().toString();
        }
        // Also returned when a primary clip exists but holds no items, or its first item no text.
        return null;
    }

    public void setContentPlainText( final String value )
    {
        // The new clip has a null label, and it replaces whatever primary clip was there before.
        this.clipboard_.setPrimaryClip( ClipData.newPlainText( null, value ) );
    }
}
