/*
 * Renames the preset at a given position, starting from its current title. newInstance packs the
 * position and title into the arguments and sets the target fragment; onCreate reads them back.
 * Every dismissal, whether by the done key, the set-view button or the system, ends in onDismiss.
 * There the typed text goes to the target fragment through onActivityResult, or else to the
 * hosting activity through EditPresetDialogListener, and RES_OKAY or changedId=true is sent only
 * after the set-view button. onDestroyView clears the dismiss listener, so a teardown dismissal
 * delivers nothing.
 */
package com.bosch.onsite.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.onsite.R;

public class EditPresetDialog extends DialogFragment
{
	
	public static final String ARG_ID = "PresetId";
	public static final String ARG_TITLE = "PresetTitle";
	
	public static final String TAG = "EditPresetDialog";
	
	public static final int RES_OKAY 		= 0;
	public static final int RES_CANCEL 	    = 1;

	public interface EditPresetDialogListener
	{
        void onFinishEditDialog(int id, String title, boolean changedId);
    }

    private EditText mEditText = null;
    private Button mSetView = null;
    private int mCurIdx = 0;
    private String mCurTitle = "";
    
    /**
     * Only the set-view button sets this; the done key dismisses with it false, giving RES_CANCEL
     * and changedId=false.
     */
    private boolean mSaveView = false;
    
    /**
     * The caller's requestCode comes back as the request code of onActivityResult.
     */
    static EditPresetDialog newInstance(Fragment target, int requestCode, int position, String title)
    {
        EditPresetDialog f = new EditPresetDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, position);
        args.putString(ARG_TITLE, title);
        f.setArguments(args);
        f.setTargetFragment( target, requestCode );
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mCurIdx = getArguments().getInt(ARG_ID);
        mCurTitle = getArguments().getString(ARG_TITLE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate this Fragment Layout from XML
        View view = inflater.inflate(R.layout.ptz_edit_preset, container);
        mEditText = (EditText) view.findViewById(R.id.preset_edit_name);
        mEditText.setText( mCurTitle );
        mEditText.setOnEditorActionListener( new EditText.OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled;
                if (EditorInfo.IME_ACTION_DONE == actionId) 
                {
                    dismiss();
                    handled = true;
                }
                else 
                {
                    handled = false;
                }
                return handled;
            }
        });
        
        mSetView = (Button) view.findViewById(R.id.preset_set_view);
        mSetView.setOnClickListener( new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	mSaveView = true;
            	dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dlg = super.onCreateDialog(savedInstanceState);    
        // onCreate has already run, so the title carries the preset's original name, not the
        // edited one.
        dlg.setTitle(getResources().getString(R.string.key_ptz_preset_edit_view_controller_title)+" "+mCurTitle);
        return dlg;
    }
    
    public EditPresetDialog setPreset( int idx, String sName )
    {
    	return this;
    }
    
    @Override
    public void onDestroyView()
    {
    	// View teardown (e.g. a rotation) dismisses the dialog although the user did not close
    	// it, so no result is delivered for that dismissal.
    	if( getDialog() != null )
    		getDialog().setOnDismissListener( null );
    	super.onDestroyView();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
    	// The result Intent reuses the argument keys for the position and the typed text.
    	final Intent i = new Intent();
    	i.putExtra(ARG_ID, mCurIdx );
    	i.putExtra(ARG_TITLE, mEditText.getText().toString() );
    	
    	if( getTargetFragment() != null )
    		getTargetFragment().onActivityResult(getTargetRequestCode(), mSaveView?RES_OKAY:RES_CANCEL, i );
    	else if( getActivity() != null )
    	{		
    		// When no target fragment is set, the host activity must implement
    		// EditPresetDialogListener or this cast throws.
    		EditPresetDialogListener listener = (EditPresetDialogListener) getActivity();
    		listener.onFinishEditDialog(mCurIdx, mEditText.getText().toString(), mSaveView );
    	}
    	super.onDismiss(dialog);
    }
}
