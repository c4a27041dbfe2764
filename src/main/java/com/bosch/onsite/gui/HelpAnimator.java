/*
 * Zooms a help panel out of a tapped view to the centre of a parent, and zooms the previous panel
 * back into the view it came from, using two overlay views that swap roles on each call. The
 * caller fills the overlay from getNextView, which also brings it to the front, then calls animate
 * with the source view. animate swaps the two overlays, so the panel shown last becomes the
 * outgoing one. Each source view is made transparent while its panel covers it and is restored
 * when that panel leaves; reset cancels any run, restores both alphas and hides both overlays.
 */
package com.bosch.onsite.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class HelpAnimator
{
	public static final String TAG = "HelpAnimator";
	
	private View mParent;
	private View mHiddenIn;
	private View mHiddenOut;
	private View mViewIn;
	private View mViewOut;
	/**
	 * The running set; animate and reset cancel it first so its listener restores alpha and hides
	 * the old outgoing overlay.
	 */
	private Animator mCurrentAnimator = null;
	
	public HelpAnimator( View parent, View viewIn, View viewOut )
	{
		mParent = parent;
		mViewIn = viewIn;
		mViewOut = viewOut;
		mViewIn.setVisibility(View.GONE);
		mViewOut.setVisibility(View.GONE);
	}
	
	public void reset()
	{
		if( mCurrentAnimator != null )
			mCurrentAnimator.cancel();
		mCurrentAnimator = null;
		if( mHiddenIn != null )
			mHiddenIn.setAlpha(1);
		mHiddenIn = null;
		if( mHiddenOut != null )
			mHiddenOut.setAlpha(1);
		mHiddenOut = null;
		mViewIn.setVisibility(View.GONE);
		mViewOut.setVisibility(View.GONE);
	}
	
	public View getNextView()
	{
		mViewIn.bringToFront();
		return mViewIn;
	}
	
	public void animate( View view )
	{
		if( mCurrentAnimator != null )
			mCurrentAnimator.cancel();
		
		// Captured before the swap: vin is the overlay filled via getNextView, vout the one shown
		// previously.
		final View vin = mViewIn;
		final View vout = mViewOut;
		
	    mViewIn = vout;
	    mViewOut = vin;
	    
	    // The previous source view becomes the target the outgoing panel shrinks into; passing
	    // null means nothing grows, so only the outgoing motion runs.
	    mHiddenOut = null;
	    if( mHiddenIn != null )
	    	mHiddenOut = mHiddenIn;

	    mHiddenIn = view;
	    
		final AnimatorSet set =  new AnimatorSet();
		AnimatorSet.Builder builder = null;
		
		Rect rcParent = new Rect();
		mParent.getGlobalVisibleRect(rcParent);
		
		if( mHiddenIn != null )
		{
			final Rect rcSrc = new Rect();
			mHiddenIn.getGlobalVisibleRect(rcSrc);
			// Measuring AT_MOST the parent size gives the panel its natural size, capped by the
			// parent, for centring.
			vin.measure(
					View.MeasureSpec.makeMeasureSpec( rcParent.width(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec( rcParent.height(), View.MeasureSpec.AT_MOST) );
			// E.g. a parent at (0,0)-(400,800) and a measured 200×100 panel give a destination of
			// (100,350)-(300,450).
			final Rect rcDst = new Rect(   rcParent.centerX() - vin.getMeasuredWidth()/2,
										   rcParent.centerY() - vin.getMeasuredHeight()/2,
										   rcParent.centerX() + vin.getMeasuredWidth()/2,
										   rcParent.centerY() + vin.getMeasuredHeight()/2 );
			
			// The start scale is source over destination size, e.g. a 50 px wide source and 200 px
			// panel give 0.25; with the pivot at 0,0 and X starting at rcSrc.left, the panel
			// begins exactly over the source.
			float startScaleX = ( (float)rcSrc.width() )/rcDst.width();
		    float startScaleY = ( (float)rcSrc.height() )/rcDst.height();
			vin.setVisibility(View.VISIBLE);
			// The source goes transparent so the panel seems to lift out of it.
			mHiddenIn.setAlpha(0);
			vin.setPivotX(0);
			vin.setPivotY(0);
			
			builder = set.play( ObjectAnimator.ofFloat(vin, View.X, rcSrc.left, rcDst.left ));
			builder.with( ObjectAnimator.ofFloat(vin, View.Y, rcSrc.top, rcDst.top) )
					.with( ObjectAnimator.ofFloat(vin, View.SCALE_X, startScaleX, 1f) )
					.with( ObjectAnimator.ofFloat(vin, View.SCALE_Y, startScaleY, 1f) );
		}
		
		if( mHiddenOut != null )
		{
			final Rect rcSrc = new Rect();
			mHiddenOut.getGlobalVisibleRect(rcSrc);
			vout.measure(
					View.MeasureSpec.makeMeasureSpec( rcParent.width(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec( rcParent.height(), View.MeasureSpec.AT_MOST) );
			final Rect rcDst = new Rect(   rcParent.centerX() - vout.getMeasuredWidth()/2,
										   rcParent.centerY() - vout.getMeasuredHeight()/2,
										   rcParent.centerX() + vout.getMeasuredWidth()/2,
										   rcParent.centerY() + vout.getMeasuredHeight()/2 );
			
			float startScaleX = ( (float)rcSrc.width() )/rcDst.width();
		    float startScaleY = ( (float)rcSrc.height() )/rcDst.height();
			vout.setPivotX(0);
			vout.setPivotY(0);
			
			// With nothing growing, the outgoing motion anchors the set.
			if( builder == null )
				builder = set.play( ObjectAnimator.ofFloat(vout, View.X, rcDst.left, rcSrc.left ));
			else
				builder.with( ObjectAnimator.ofFloat(vout, View.X, rcDst.left, rcSrc.left ));
			// The reverse of the incoming motion: from centred full size back down onto the source
			// rectangle.
			builder.with( ObjectAnimator.ofFloat(vout, View.Y, rcDst.top, rcSrc.top) )
					.with( ObjectAnimator.ofFloat(vout, View.SCALE_X, 1f, startScaleX) )
					.with( ObjectAnimator.ofFloat(vout, View.SCALE_Y, 1f, startScaleY) );
		}
		
		set.setDuration( 250 );
		set.setInterpolator( new DecelerateInterpolator() );
		
		set.addListener( new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Reads mHiddenOut when the callback runs; the incoming source stays transparent
				// until the next animate or reset.
				if( mHiddenOut != null )
					mHiddenOut.setAlpha(1f);
				vout.setVisibility( View.GONE );
				mCurrentAnimator = null;
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
				if( mHiddenOut != null )
					mHiddenOut.setAlpha(1f);
				vout.setVisibility( View.GONE );
				mCurrentAnimator = null;
			}
		});
		
		set.start();
		mCurrentAnimator = set;
	}
}
