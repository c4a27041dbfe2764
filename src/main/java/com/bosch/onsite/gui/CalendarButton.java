/*
 * Draws a date as a two-band tile over whatever CheckButton draws: a white top band holds the
 * upper-case short month name in black, and the lower band holds the two-digit day of month in
 * white. setDateTime copies a time into the button's own calendar, and onDateChanged rebuilds both
 * strings from it. onLayout splits the view into the two bands and sizes each text to fill its
 * band's height. onDraw then centres each string vertically in its band using the paint's ascent
 * and descent.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.bosch.onsite.R;

import java.util.Calendar;

public class CalendarButton extends CheckButton
{
	final static public String TAG = "CalendarButton";
	/**
	 * setDateTime copies only the millisecond value into this instance, so later changes to the
	 * caller's Calendar do not reach the button.
	 */
	final Calendar				mCalendar = Calendar.getInstance();
	final Paint					mBgPaint = new Paint();
	final Paint 				mMonthPaint = new Paint();
	final Paint 				mDayPaint = new Paint();
	final Rect					mMonthRect = new Rect();
	final Rect					mDayRect = new Rect();
	String 						mMonthString;
	String						mDayString;
	/**
	 * Pixels taken off the month text size so the letters keep clear of the band edges; it is set
	 * once in the constructor.
	 */
	int							mMonthPadding = 0;
	
	public CalendarButton(Context context)
	{
		this(context,null,0);
	}
	
	public CalendarButton(Context context, AttributeSet attrs)
	{
		this(context,attrs,0);
	}

	public CalendarButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setFocusable(true);
		setClickable(true);
		
		mMonthPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mMonthPaint.setAntiAlias(true);
		mMonthPaint.setColor(Color.rgb(0, 0, 0));
		mMonthPaint.setTextAlign(Paint.Align.CENTER);
		
		mDayPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mDayPaint.setAntiAlias(true);
		mDayPaint.setColor(Color.rgb(255, 255, 255));
		mDayPaint.setTextAlign(Paint.Align.CENTER);
		
		mBgPaint.setColor(Color.rgb(255, 255, 255));
		
		// The layout editor gets a fixed 3 instead of converting 2 dp through the display metrics.
		if(isInEditMode())
		{
			mMonthPadding = 3;
		}
		else
		{
			// Converts 2 dp to pixels and truncates through the int cast, e.g. 2 × 1.5 density
			// gives 3.
			mMonthPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics() );
		}
	}
	
	public void setDateTime(Calendar time)
	{
		mCalendar.setTimeInMillis( time.getTimeInMillis() );
		onDateChanged();
		invalidate();
	}
	
	public void onDateChanged()
	{
		mDayString = String.format( "%02d", mCalendar.get(Calendar.DAY_OF_MONTH) );
		if( isInEditMode() )
		{
			mMonthString = "JAN";
		}
		else
		{
			// Calendar.MONTH is zero-based and indexes the array directly, so January (0) picks
			// the first entry; the array needs at least twelve entries.
			mMonthString = getResources().getTextArray(R.array.month_short_names)[mCalendar.get(Calendar.MONTH)].toString().toUpperCase();
		}
	}
	
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	super.onLayout(changed, l, t, r, b);
    	final int w = r-l;
    	final int h = b-t;
    	// The month band gets a third of the height plus half the top padding, e.g. h=90 and
    	// paddingTop=10 give h1=30+5=35, so the month band spans y 10..35 (height 25) and the day
    	// band starts at 35.
    	final int h1 = (h/3) + (getPaddingTop()/2);
    	mMonthRect.set( getPaddingLeft(), getPaddingTop(), w-getPaddingRight(), h1 );
    	// Text size is the band height minus the padding, e.g. 25 - 3 = 22 px.
    	mMonthPaint.setTextSize( mMonthRect.height() - mMonthPadding );
    	mDayRect.set( getPaddingLeft(), h1, w-getPaddingRight(), h-getPaddingBottom() );
    	mDayPaint.setTextSize( mDayRect.height() );
    	// Rebuilding here gives the strings a value before the first onDraw even if setDateTime
    	// was never called; they then show the time mCalendar got at construction.
    	onDateChanged();
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	// Only the month band gets a painted background; the day band shows what CheckButton drew.
    	canvas.drawRect(mMonthRect, mBgPaint);
    	
    	// Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
    	// down by half the glyph height, e.g. height 25, ascent -20, descent 5: 25/2=12 (integer
    	// division), 12 + 7.5 = 19.5, cast to 19, so the baseline sits at top+19.
    	int yPos = mMonthRect.top + (int) ( mMonthRect.height()/2 - ((mMonthPaint.descent() + mMonthPaint.ascent()) / 2) ); 
    	canvas.drawText( mMonthString, mMonthRect.centerX(), yPos, mMonthPaint);

    	yPos = mDayRect.top + (int) ( mDayRect.height()/2 - ((mDayPaint.descent() + mDayPaint.ascent()) / 2) ); 
    	canvas.drawText( mDayString, mDayRect.centerX(), yPos, mDayPaint);
    }
}
