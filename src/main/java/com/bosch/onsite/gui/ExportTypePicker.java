/*
 * Offers export choices in a dialog whose export-video section is shown or hidden through
 * setExportVideoEnabled. The flag can be set at any time but reaches the view only while resumed,
 * and onResume reapplies it, so a call made before the dialog shows takes effect once it resumes.
 * A touch on the root content view cancels: a VideoActivity host handles it as its export_cancel
 * button, and any other host just sees the dialog dismiss.
 */
package com.bosch.onsite.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.onsite.R;
import com.bosch.onsite.app.VideoActivity;

public class ExportTypePicker extends DialogFragment
{
	public static final String TAG = "ExportTypePicker";
	
    public static final int RES_CANCEL 	 = 0;
    public static final int RES_GALLERY  = 1;
    public static final int RES_MAIL 	 = 2;
    public static final int RES_EXPORT	 = 3;

    View mContentView;
    View mExportVideoLayout;
    boolean mExportVideoEnabled = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.picker_export_type, container, false);
		mExportVideoLayout = mContentView.findViewById(R.id.export_video_layout);
		return mContentView;
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle( R.string.key_export_tab_controller_title );
        return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Applies a flag set before resume, when the view could not yet be changed.
		setExportVideoEnabled( mExportVideoEnabled );
		mContentView.setOnTouchListener( new View.OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touches handled by child views never reach here; only touches on the root itself
				// cancel.
				if( v == mContentView )
				{
					if( getActivity() != null && getActivity() instanceof VideoActivity )
						((VideoActivity) getActivity()).onButtonClick( R.id.export_cancel );
					else
						dismiss();
					return true;
				}
				return false;
			}
    	});
	}
	
	public void setExportVideoEnabled( boolean bEnableExportVideo )
	{
		mExportVideoEnabled = bEnableExportVideo;
		// Before resume only the flag is stored, as the layout may not exist yet.
		if( isResumed() )
		{
			if( bEnableExportVideo )
				mExportVideoLayout.setVisibility( View.VISIBLE );
			else
				mExportVideoLayout.setVisibility( View.GONE );
		}
	}
}
