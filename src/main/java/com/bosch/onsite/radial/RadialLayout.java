package com.bosch.onsite.radial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.onsite.R;

/**
 * RadialLayout that handles several RadialElements in an circular arrangement.
 * 
 * A child RadialElement can be used in 2 modes:
 * - center (position = 0), which then needs no other parameters
 * - border (position = 1, default), which then additionally needs sweepangle, startangle
 * 
 * Layout attributes (RadialLayout styleable):
 *      inner radius - fraction of the radius where child elements start
 *      outer radius - fraction of the radius where child elements end
 *      center angle - start angle of the first segment in deg
 *      span angle   - default sweep of a segment in deg
 *      pad angle    - the default padding angle between segments (start,end) in deg
 *      pad radius   - radial padding between element and center hole
 *      center hole  - flag whether center shall be left free or drawn behind child view
 * Child Layout Params = LayoutParams
 *      position - CENTER or BORDER
 *      sweepangle - specifies the angle sweep in degrees for the segment 
 *      startangle - specifies the start angle for the segment, default is running sum of sweepangle
 *      padding_start - start angle padding in degree
 *      padding_end - end angle padding in degree
 * 
 */
public class RadialLayout extends ViewGroup {
    /** Element is on border */
    public static final int BORDER = 1;
    /** Element is in center */
    public static final int CENTER = 0;
    public static final String TAG = "RadialLayout"; 
    
    private static final float fPI = (float) Math.PI;
    
    // the path for the background
    private final Path      mBackgroundPath  = new Path();
    private Paint           mBgPaint, mBorderPaint, mLinePaint;
    
    /**
     * Capped in onMeasure and recomputed from the actual size in onLayout.
     */
    private float mRadius = 250.f;          // the layout radius, as measured, not in parent coordinates
    private float mPreferredRadius = 250.f; // the radius the layout asks for, before any cap
    private float mInnerRadius = 0.5f;      // innerRadius as fraction of the radius
    private float mOuterRadius = 1.0f;      // outerRadius as fraction of the radius
    private float mCenterAngle = -90;       // centerAngle in deg
    private float mSpanAngle   = 60;        // default span angle
    private float mPadAngle    = 1.7f;      // default padding angle
    private float mPadRadius   = 20.f;        // radial padding for center hole    
    private boolean mCenterHole = false;    // false: no center
    
    private int mClrGrad1 = Color.argb(0xff, 0x62, 0x8c, 0xb2);
    private int mClrGrad2 = Color.argb(0xff, 0, 0x3b, 0x6a);
    private int mClrLine  = Color.argb(0xff, 0x80, 0x82, 0x85);
    private int mClrBg    = Color.argb(0x88, 0x80, 0x82, 0x85);

    private final Rect     mCenterRect = new Rect();
    private final Rect     mBorderRect = new Rect();
    private final RectF    mBgBounds = new RectF();

    public RadialLayout(Context context) {
        super(context);
        init();
    }

    public RadialLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadialLayout);
        mInnerRadius = a.getFloat(R.styleable.RadialLayout_innerRadius, mInnerRadius);
        mOuterRadius = a.getFloat(R.styleable.RadialLayout_outerRadius, mOuterRadius);
        mCenterAngle = a.getFloat(R.styleable.RadialLayout_centerAngle, mCenterAngle);
        mSpanAngle   = a.getFloat(R.styleable.RadialLayout_spanAngle, mSpanAngle);
        mPadAngle    = a.getFloat(R.styleable.RadialLayout_padAngle, mPadAngle);
        mPadRadius    = a.getFloat(R.styleable.RadialLayout_padRadius, mPadRadius);
        mCenterHole = a.getBoolean(R.styleable.RadialLayout_centerHole, mCenterHole);
        a.recycle();        
        
        init();         
    }
    
    public RadialLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    private void init(){
        setWillNotDraw(false);          // we're drawing the background path
        if(!isInEditMode()) {
            // the radius of the layout, in pixels
            mPreferredRadius = mRadius = (int ) (getResources().getDisplayMetrics().xdpi/2.54f*4.f*0.5f);
            // pull color resource
            mClrGrad1 = getResources().getColor(R.color.Blue50);
            mClrGrad2 = getResources().getColor(R.color.Blue100);
            mClrLine  = getResources().getColor(R.color.Gray100);
            mClrBg    = getResources().getColor(R.color.Gray100A5);
        }
        
        mBorderPaint = new Paint();
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setShader(new RadialGradient(mRadius, mRadius, mRadius*0.5f, mClrGrad1, mClrGrad2, Shader.TileMode.REPEAT));
        
        mLinePaint = new Paint();
        mLinePaint.setColor(mClrLine);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(1.f);        
        
        mBgPaint = new Paint();
        mBgPaint.setStrokeWidth(0);
        mBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(mClrBg);

    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // The layout does not scroll, so children show the pressed state at once.
        return false;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int parentWidth  = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // The preferred radius capped by the parent's size; onLayout resets it from the assigned size.
        mRadius = Math.min(mPreferredRadius, Math.min(parentWidth/2, parentHeight/2));
        
        int childState = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // Children are measured, but the layout is always a 2*mRadius square regardless of their
        // sizes.
        setMeasuredDimension((int)(2*mRadius), (int) (2*mRadius));        
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // update the geometry (for onDraw)
        mRadius = Math.min(right-left , bottom-top)/2;
        // Local coordinates inside the padding; every child is given this rectangle.
        mBorderRect.set(getPaddingLeft(), getPaddingTop(), right - left - getPaddingRight() , bottom - top - getPaddingBottom());
        mCenterRect.set(mBorderRect);
        // Same inset formula as the center element. Example: radius 200, mInnerRadius 0.5 and
        // mPadRadius 20 give an inset of 120 per side.
        mCenterRect.inset((int)(mPadRadius+mRadius*(1.f-mInnerRadius)), (int)(mPadRadius+mRadius*(1.f-mInnerRadius)));
        
        //------------------------------------------------------------------
        // handle child layouts and default params
        //------------------------------------------------------------------
        int count = getChildCount();
	    
	    // Running start angle; each border segment begins where the previous sweep ended.
	    float curAngle = mCenterAngle;
	    
	    for (int i = 0; i < count; i++) {
	        View child = getChildAt(i);
	        if (child.getVisibility() != GONE) {
	            // apply default angles and padding to the segment
	            if (child.getLayoutParams() instanceof RadialLayout.LayoutParams) {
	                LayoutParams lp = (RadialLayout.LayoutParams) child.getLayoutParams();
	                // An explicit start angle moves the running sum, so following segments
	                // continue from it.
	                if (! lp.overridesStart) {
	                	lp.startangle = curAngle;
	                } else {
	                	curAngle = lp.startangle;                	
	                }
	                
	                if (! lp.overridesSweep) {
	                    lp.sweepangle = mSpanAngle;
	                }
	                
	                if (! lp.overridesPadding) {
	                    lp.padding_start = mPadAngle;
	                    lp.padding_end   = mPadAngle;
	                }
	                
	                // pass on the local radii
	                lp.innerRadius = mInnerRadius;
	                lp.outerRadius = mOuterRadius;
	                lp.padRadius   = mPadRadius;
                    
	                // assign child
                    if (CENTER == lp.position) {
                        // The center element insets itself in its own onLayout.
                        child.layout(mBorderRect.left, mBorderRect.top, mBorderRect.right, mBorderRect.bottom);
                    } else {
                        child.layout(mBorderRect.left, mBorderRect.top, mBorderRect.right, mBorderRect.bottom);
                        // Only border segments advance the running angle; center elements take no
                        // angular space.
                        curAngle += lp.sweepangle;
                    }	                	                
	            }
            }
    	}
	    
        // build the background path
        mBackgroundPath.reset();
        
        // paint the border ring
        mBgBounds.set(mBorderRect);
        mBackgroundPath.addArc(mBgBounds, 0.f, 360.f);
        mBackgroundPath.close();
        
        // and paint the center hole (if any)
        if (mCenterHole) {
            mBgBounds.set(mCenterRect);
            // The negative sweep runs opposite to the outer circle, so with WINDING the hole's
            // winding cancels to zero.
            mBackgroundPath.addArc(mBgBounds, 360.f, -360.f);
            mBackgroundPath.close();
        }
        
        // the reversed inner arc leaves the center hole unfilled
        mBackgroundPath.setFillType(Path.FillType.WINDING);               
    }

    @Override
    protected void onDraw(Canvas c) {
        // The background is drawn in the layout's own onDraw, which runs before the children are
        // drawn, so it sits behind them.
        super.onDraw(c);
        
        // you must draw first, because otherwise this blocks the border
        c.drawPath(mBackgroundPath, mBgPaint);
    }    
    
    @Override 
    public LayoutParams generateLayoutParams (AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);        
    }
    
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(
            android.view.ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
    
    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Returning false makes addView convert foreign params through generateLayoutParams(p).
        return (p instanceof RadialLayout.LayoutParams);
    }    
    
    /** 
     * Per-child layout information associated with RadialLayout.
     *
     * Specify various parameters for each element of the overall radial layout, i.e.
     * if it is a center or a surrounding element, and in case of the surrounding elements,
     * which segment does it use
     */    
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** CENTER or BORDER placement */
        public int position = BORDER;
        
        /** angle for the sweep of this segment  */
        public float sweepangle = 30;
        
        /** angle for the start of this segment */
        public float startangle = 0;
        
        /** start angular padding in degree */
        public float padding_start = 0;

        /** end angular padding in degree */
        public float padding_end = 0;

        /** indicator to override the sweep angle for this segment */
        public boolean overridesSweep = false;
        
        /** indicator to override the hardcoded starting angle for this segment */
        public boolean overridesStart = false;
        
        /** indicator to override the padding angle for this segment */
        public boolean overridesPadding = false;
        
        /** radius to inner part of segment */
        float innerRadius = 0.f;
        
        /** radius to outer part of segment */
        float outerRadius = 0.f;
        
        /** radial padding of segment */
        float padRadius   = 0.f;
        
        //default constructor
        public LayoutParams(final int pos) {
            super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            position = pos;
        }
        
        //copy constructor for builtin LayoutParams
        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }
        
        public LayoutParams(int width, int height) {
            super(width, height);
        }       
        
        //constructor fetching all local xml attributes
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.RadialLayoutLP);
            // Raw integer: 0 means CENTER and 1 means BORDER; other values lay out as BORDER.
            position = a.getInt(R.styleable.RadialLayoutLP_layout_radialPosition, position);
            if (a.hasValue(R.styleable.RadialLayoutLP_layout_startAngle)) {
                startangle = a.getFloat(R.styleable.RadialLayoutLP_layout_startAngle, startangle);
                overridesStart = true;
            }
            if (a.hasValue(R.styleable.RadialLayoutLP_layout_sweepAngle)) {
                sweepangle = a.getFloat(R.styleable.RadialLayoutLP_layout_sweepAngle, sweepangle);
                overridesSweep = true;
            }
            // Either padding attribute marks an override. The side that is not given stays 0
            // rather than taking the layout's pad angle.
            if (a.hasValue(R.styleable.RadialLayoutLP_layout_padStart) || a.hasValue(R.styleable.RadialLayoutLP_layout_padEnd)) {
                padding_start = a.getFloat(R.styleable.RadialLayoutLP_layout_padStart, padding_start);
                padding_end = a.getFloat(R.styleable.RadialLayoutLP_layout_padEnd, padding_end);
                overridesPadding = true;
            }
            a.recycle();
        }

        //combined constructor
        public LayoutParams(int pos,  float sweepangle) {
            this(pos);
            this.sweepangle = sweepangle;
            overridesSweep = true;
        }
        
        //combined constructor
        public LayoutParams(int pos, float sweepangle, float startangle) {
            // Fixes both start and sweep, so layout defaults replace neither.
            this(pos, sweepangle);
            this.startangle = startangle;
            overridesStart = true;
        }
    }
}
