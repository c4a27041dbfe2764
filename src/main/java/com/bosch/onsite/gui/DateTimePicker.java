/*
 * Edits one Calendar through a CalendarView and a TimePicker, tagged with a request code that
 * tells the host which time is being chosen. setInitialTime stores the request code and start time
 * before the fragment is shown; onSaveInstanceState writes both and onCreate restores them. While
 * resumed, every date or time change updates mDate and reports RES_ONGOING. The accept button
 * reports RES_OKAY, and a touch outside the picker area reports RES_CANCEL; either then pops the
 * back stack through the entry named TAG. Reports go only to a hosting activity that implements
 * OnDateTimePickListener.
 */
package com.bosch.onsite.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TimePicker;

import com.bosch.onsite.R;

import java.util.Calendar;

public class DateTimePicker extends Fragment
{
	public static final String TAG = "DateTimePicker";
	public static final String ARG_REQUEST = "request";
	public static final String ARG_MAX_DATE = "maxdate";
	public static final String ARG_DATE = "date";
	
	/**
	 * Sent from onDestroyView to say the picker is gone, whatever request it served.
	 */
	public static final int REQ_HIDE 		       	= 0;
	public static final int REQ_REPLAY_TIME         = 1; 
	public static final int REQ_SEARCH_START_TIME   = 2; 
	public static final int REQ_SEARCH_END_TIME     = 3;
	public static final int REQ_EXPORT_START_TIME	= 4;
	public static final int REQ_EXPORT_END_TIME		= 5;
	

	
	public static final int	RES_OKAY 		= 0;
	public static final int	RES_CANCEL 	    = 1;
	public static final int RES_ONGOING 	= 2;
	
	public interface OnDateTimePickListener
	{
		public void onDateTimePicked( int request, int result, Calendar datetime );
	}
	
	/**
	 * Re-entry guard: a listener that changes the pickers from inside onDateTimePicked would fire
	 * another change callback, and the flag drops that nested report.
	 */
	volatile boolean mBroadcasting = false;
	OnDateTimePickListener	mListener;
	Calendar 				mDate = Calendar.getInstance();
	CalendarView			mCalendar;
	TimePicker				mTimepicker;
	View					mOverlayArea;
	View					mDateTimePickerArea;
	Button					mAcceptButton;
	String					mTitle;
	int						mStartEnd;
	long					mTimestamp;
	int						mRequestCode = REQ_HIDE;
	
	public void setInitialTime( long timeMs, int request )
	{
		mRequestCode = request;
		mDate.setTimeInMillis(timeMs);
        // Stores the request code as the target request code, with no target fragment.
        setTargetFragment( null, request );
	}
	
	public int getRequestCode()
	{
		return mRequestCode;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if( savedInstanceState != null )
		{
			// Falls back to the value from setInitialTime when the bundle lacks the key.
			mRequestCode = savedInstanceState.getInt(ARG_REQUEST, mRequestCode);
			if( savedInstanceState.containsKey(ARG_DATE) )
			{
				mDate.setTimeInMillis( savedInstanceState.getLong(ARG_DATE) );
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		final View view = inflater.inflate( R.layout.picker_date_time, container, false );
		mCalendar = (CalendarView) view.findViewById( R.id.datepicker_calendarview );
		try
		{
			final long nowMs = Calendar.getInstance().getTimeInMillis();
			long ms = mDate.getTimeInMillis();
			
			// A time of 0 or earlier is replaced by now for the calendar only; mDate is unchanged,
			// so the time picker below still shows mDate's hour and minute.
			if( ms <= 0 )
				ms = nowMs;
			mCalendar.setDate( ms );
		}
		catch( Exception ex )
		{
			// Exceptions from setDate are logged and ignored so the view still inflates.
			Log.w( TAG, "unable to setDate on this Systems CalendarView: "+ex.toString() );
		}

		
		mTimepicker = (TimePicker) view.findViewById( R.id.datepicker_timepicker );
		// Blocking descendant focus keeps the time picker's inner fields from taking focus.
		mTimepicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		mTimepicker.setIs24HourView( DateFormat.is24HourFormat(mTimepicker.getContext() ) );
		mTimepicker.setCurrentHour( mDate.get(Calendar.HOUR_OF_DAY) );
		mTimepicker.setCurrentMinute( mDate.get(Calendar.MINUTE) );

		mAcceptButton = (Button) view.findViewById( R.id.datepicker_acceptbutton );
		mAcceptButton.setOnClickListener( new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				dismiss( true );
			}
		});
        
        mOverlayArea = view;
        mDateTimePickerArea = view.findViewById(R.id.datepicker_layout);
        // Touch handling is installed only when the layout has the inner area; without it, outside
        // touches do not dismiss.
        if( mDateTimePickerArea != null )
        {
        	mDateTimePickerArea.setOnTouchListener( new View.OnTouchListener()
        	{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Consumes every touch on the picker area so it never reaches the root handler
					// and never counts as an outside touch.
					return true;
				}
        	});
        	
        	view.setOnTouchListener( new View.OnTouchListener()
        	{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Only touches landing on the root view itself, outside the picker area,
					// cancel.
					if( v == mOverlayArea )
					{
						dismiss(false);
					}
					return true;
				}
        	});
        }
                
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// Listeners are cleared first so callbacks fired during teardown neither change mDate nor
		// report.
		mCalendar.setOnDateChangeListener( null );
		mTimepicker.setOnTimeChangedListener( null );
		if( getActivity() != null )
			broadcast( REQ_HIDE, RES_ONGOING, null );
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// onCreate reads both values back when the fragment is recreated.
		outState.putLong(ARG_DATE, mDate.getTimeInMillis() );
		outState.putInt(ARG_REQUEST, mRequestCode );
	}
	
	@Override
	public void onResume()
	{
		try
		{
			final long nowMs = Calendar.getInstance().getTimeInMillis();
			long ms = mDate.getTimeInMillis();
			
			if( ms <= 0 )
				ms = nowMs;
			mCalendar.setDate( ms );
		}
		catch( Exception ex )
		{
			Log.w( TAG, "unable to setDate on this Systems CalendarView: "+ex.toString() );
		}

		mTimepicker.setCurrentHour( mDate.get(Calendar.HOUR_OF_DAY) );
		mTimepicker.setCurrentMinute( mDate.get(Calendar.MINUTE) );
		// Listeners are attached only after the pickers are set from mDate, and super.onResume
		// runs last, so isResumed is false while this setup runs and its callbacks report nothing.
		mTimepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				if( isResumed() )
				{
					mDate.set( Calendar.HOUR_OF_DAY, hourOfDay );
					mDate.set( Calendar.MINUTE, minute );
					broadcast( mRequestCode, RES_ONGOING, mDate );
				}
			}
		});
		
		mCalendar.setOnDateChangeListener( new CalendarView.OnDateChangeListener()
		{
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
			{
				if( isResumed() )
				{
					mDate.set( Calendar.YEAR, year );
					// CalendarView's month is zero-based like Calendar.MONTH, so it is stored
					// unchanged.
					mDate.set( Calendar.MONTH, month );
					mDate.set( Calendar.DAY_OF_MONTH, dayOfMonth );
					broadcast( mRequestCode, RES_ONGOING, mDate );
				}
			}
		});
	
		
		super.onResume();
	}
	
	private void dismiss( boolean result )
	{
		// The result is reported only while resumed, but the back stack is popped in every case.
		if( isResumed() )
			broadcast( mRequestCode, result?RES_OKAY:RES_CANCEL, mDate );
		// Pops every entry down to and including the one named TAG, so the picker must be added to
		// the back stack under TAG.
		getFragmentManager().popBackStack( TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE );
	}
	
	private void broadcast( int request, int result, Calendar datetime )
	{
		if( !mBroadcasting )
		{
			mBroadcasting = true;
			Activity target = getActivity();
			// Nothing is delivered to a finishing activity or to one that does not implement the
			// interface.
			if( target != null && !target.isFinishing() && target instanceof OnDateTimePickListener )
				((OnDateTimePickListener)target).onDateTimePicked( request, result, datetime );
			mBroadcasting = false;
		}
	}
}
