package com.bosch.onsite.radial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bosch.onsite.R;

/**
 * RadialElement that draws a radial widget element.
 * 
 * The element can be used in 2 modes:
 * - center (position = 0), which then needs no other parameters
 * - border (position = 1, default), which then additionally needs sweepangle, startangle
 * 
 * It holds a path background that defines its geometric shape and supports colored fill 
 * as well as colored border using hardcoded gradient fill algorithms
 * 
 * Colors and line width are read from the RadialElement styleable;
 * placement is taken from RadialLayout.LayoutParams.
 */
public class RadialElement extends ImageView {
    public static final String TAG = "RadialElement";

    /// The background color or start color
    protected int           mClrGrad1 = Color.argb(0xff, 0x62, 0x8c, 0xb2);
    /// The end color for a gradient background
    protected int           mClrGrad2 = Color.argb(0xff, 0, 0x3b, 0x6a);
    /// The line color
    protected int           mClrLine  = Color.argb(0xff, 0xc3, 0xc3, 0xc4);
    /// The line width
    protected float         mLineWidth = 1.f; 
    
    /// The paint for the segment border
    protected Paint         mLinePaint;    
    /// The paint for the background
    protected Paint         mFillPaint;
    
    /// the center, in coordinates local to this view
    protected PointF        mCenter = new PointF();
    /// the bounds, in coordinates local to the parent layout
    protected RectF         mBounds = new RectF();
    /// the inner and outer arc bounds, in coordinates local to this view
    protected RectF         mInnerBounds = new RectF(), mOuterBounds = new RectF();
    /// the bounds before insetting (center element only)
    protected RectF         mParentBounds = new RectF();
    /// the bounding rect for the visible content
    protected RectF         mVisibleBounds = new RectF();

    /// the path object
    protected Path          mPath = new Path();
    
    /// geometry parameters (if this is a center bubble or a segment)
    protected float         mR0 = 50.f, mR1 = 100.f;
    /// the start and sweep angle of the sector, in degrees
    protected float         mStartAngle = 0, mSweepAngle = 30;

    /// unit vector pointing from the middle of the segment towards the center
    protected PointF        mToCenter = new PointF();

    /// bounds to display the Drawable (if available)
    protected Rect          mIconBounds = new Rect();
    
    /// flag if this is a segment or a center bubble
    protected boolean   mIsCenter = false;

    /// the padding angle in degrees
    protected float     mPaddingStart = 0, mPaddingEnd = 0;
    /// indicates if colored fill or border shall be drawn
    protected boolean   mDrawFill = false, mDrawBorder = false;

    /// gradient stops and colors for the segment fill
    private float[]     mGradientKnots = { 0.f, 0.5f, 1.f };
    /**
     * Overwritten in initPaint outside edit mode as Grad2, Grad1, Grad2, matching the three knots.
     */
    private int[]       mGradientColors = { 0, 1, 2 };
    
    //default constructor 
    public RadialElement (Context context) {
        this(context, null);
    }
    
    public RadialElement(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }    

    public RadialElement (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        //parse attrs
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadialElement);
            // Setting either color enables the fill; a color that is not given keeps its default.
            if (a.hasValue(R.styleable.RadialElement_gradientColor1) || a.hasValue(R.styleable.RadialElement_gradientColor2)) {
                mClrGrad1 = a.getColor(R.styleable.RadialElement_gradientColor1, mClrGrad1);
                mClrGrad2 = a.getColor(R.styleable.RadialElement_gradientColor2, mClrGrad2);
                mDrawFill = true;
            }
            // Setting either the line color or the width enables the border.
            if (a.hasValue(R.styleable.RadialElement_lineColor) || a.hasValue(R.styleable.RadialElement_lineWidth)) {
                mClrLine   = a.getColor(R.styleable.RadialElement_lineColor, mClrLine);
                mLineWidth = a.getFloat(R.styleable.RadialElement_lineWidth, mLineWidth);
                mDrawBorder = true;
            }
            a.recycle();
        }
        
        initPaint();            
    }

    /**
     * Copies the current colors and width into the paints, so it must run after the attributes are
     * parsed. Later field changes do not reach the paints.
     */
    protected void initPaint(){
        // we draw our own content
        setWillNotDraw(false);

        // handle edit mode settings
        if(!isInEditMode()) {
            mGradientColors[0] = mClrGrad2;
            mGradientColors[1] = mClrGrad1;
            mGradientColors[2] = mClrGrad2;
        }
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        
        mLinePaint = new Paint();
        mLinePaint.setColor(mClrLine);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineWidth);        
        
    }
    
    // wrap a radian angle by full turns around -pi (Java remainder keeps the sign)
    protected static float clampRad(float angle) {
        return (float) (((angle + Math.PI) % (Math.PI*2))-Math.PI);
    }

    // wrap a degree angle by full turns around -180 (Java remainder keeps the sign)
    protected static float clampDeg(float angle) {
        return (float) (((angle + 180.0) % 360.0)-180.0);
    }

    // convert a degree angle to radian and wrap it
    protected static float rad(float angle) {
        return clampRad((float)Math.toRadians(angle));
    }
    
    // convert a radian angle to degree and wrap it
    protected static float deg(float angle) {
        return clampDeg((float)Math.toDegrees(angle));
    }
    
    
    /**
     * Rebuilds the path, radii, icon bounds and hit geometry on every layout. Without
     * RadialLayout.LayoutParams the path stays empty and the radii and angles keep their previous
     * values.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // mBounds is in parent coordinates, while the path is built around the local center cx,
        // cy.
        mBounds.set(left, top , right, bottom);
        mPath.reset();
        
        int w = right-left;
        int h = bottom-top;
        
        int cx = w/2;
        int cy = h/2;
        
        mCenter.set(cx, cy);
        
        ViewGroup.LayoutParams params = getLayoutParams();
        if (null != params && params instanceof RadialLayout.LayoutParams) {
            RadialLayout.LayoutParams lp = (RadialLayout.LayoutParams) params;
            if (RadialLayout.CENTER == lp.position) { // CENTER
                // must be squared
                mParentBounds.set(mBounds);
                float r = (Math.min(right-left, bottom-top)/2);
                // Example: a 400 px square with innerRadius 0.5 and padRadius 20 gives r = 200 and
                // an inset of 120 per side, so the bubble is 160 wide and mR0 = 80.
                mBounds.inset((int)(lp.padRadius + (1.f-lp.innerRadius)*r), (int)(lp.padRadius + (1.f-lp.innerRadius)*r));
                
                mIsCenter = true;
                mR0 = mBounds.width()/2;
                mR1 = mBounds.width()/2;
                // Shrinking by the line width keeps the stroke inside the bubble.
                mPath.addCircle(cx, cy, mR0-mLineWidth, Path.Direction.CCW);
                final int halfsqrt2 = (int) (FloatMath.sqrt(mR0*mR0)*0.5f);
                mIconBounds.set(cx-halfsqrt2, cy-halfsqrt2, cx+halfsqrt2, cy+halfsqrt2);
                mFillPaint.setShader(new LinearGradient(0.f, cy-mR0, 0.f, cy+mR0, mClrGrad1, mClrGrad2, Shader.TileMode.REPEAT));
                mVisibleBounds.set(mBounds);    // for the center, we use the full set of visible bounds
                mVisibleBounds.offset(-left, -top);    // made local to this view, as a segment's are
            } else { // all others, lets treat as segment with certain sweep and start angle
                // Both radii scale with half the view width.
                mR0 = lp.innerRadius * cx;
                mR1 = lp.outerRadius * cx;
                
                mGradientKnots[0] = 0.f;
                // Stops are fractions of the gradient radius cx, so mClrGrad1 peaks at the inner
                // radius. Keep innerRadius <= outerRadius so the stops ascend.
                mGradientKnots[1] = lp.innerRadius;
                mGradientKnots[2] = lp.outerRadius;
                if(isInEditMode()) {
                    mFillPaint.setShader(new RadialGradient(cx, cy, cx, mClrGrad1, mClrGrad2, Shader.TileMode.REPEAT));
                }else
                {
                    mFillPaint.setShader(new RadialGradient(cx, cy, cx, mGradientColors, mGradientKnots, Shader.TileMode.REPEAT));
                }
                
                // modify sweepangle and starting angle to account for padding                
                mSweepAngle = lp.sweepangle - lp.padding_start - lp.padding_end;
                mStartAngle = lp.startangle + lp.padding_start;

                mPaddingStart = lp.padding_start;
                mPaddingEnd = lp.padding_end;
                
                final float r0 = mR0;
                final float r1 = mR1;
                final float r1x = cx-r1;
                final float r0x = cx-r0;
                final float al0 = mStartAngle;                                                 // angle at r0
                // Outer corner angle. Example: startangle 10, padding 2, r0 50, r1 100 gives al0 =
                // 12 and al1 = 12 - 2*0.5 = 11.
                final float al1 = mStartAngle - lp.padding_start * r0 / r1;                    // angle at r1 including start padding

                final float sw0 = mSweepAngle;
                // Continuing that example with sweepangle 30: sw0 = 26 and sw1 = 26 + 4*0.5 = 28,
                // so the outer arc runs 11..39 and the inner arc runs 12..38.
                final float sw1 = mSweepAngle + (lp.padding_start + lp.padding_end)*r0 / r1;    // sweep at r1 including padding               
                
                // 1. move to inner arc start
                mPath.moveTo(cx + FloatMath.cos(rad(al0)) * r0, cy + FloatMath.sin(rad(al0)) * r0);
                
                // 2. straight line to upper
                mPath.lineTo(cx + FloatMath.cos(rad(al1)) * r1, cy + FloatMath.sin(rad(al1)) * r1);
                
                // 3. outer arc
                mOuterBounds.set(r1x, cy-r1, 2*r1 + r1x, cy+r1);
                // The current point already sits at the outer start, so arcTo adds no visible
                // connecting line.
                mPath.arcTo(mOuterBounds, al1, sw1);
                
                // 4. straight line to lower
                mPath.lineTo(cx + FloatMath.cos(rad(al0+sw0)) * r0, cy + FloatMath.sin(rad(al0+sw0)) * r0);
                
                // 5. inner arc back
                mInnerBounds.set(r0x, cy-r0, 2*r0 + r0x, cy+r0);
                // The negative sweep traces the inner arc back to the start, closing the outline
                // in one direction.
                mPath.arcTo(mInnerBounds, al0+sw0, -sw0);
                
                // 6. close
                mPath.close();
                
                // compute the visible bounds
                mPath.computeBounds(mVisibleBounds, true);
                
                // A square of side r1-r0 centered at the mid radius on the mid angle. With r0 50
                // and r1 100, the side is 50, centered 75 from the middle.
                final int hsqr2 = (int) ((r1-r0)*0.5f);
                final int cxi = cx + (int) (FloatMath.cos(rad(al0 + 0.5f*sw0)) * (r0+(r1-r0)*0.5f));
                final int cyi = cy + (int) (FloatMath.sin(rad(al0 + 0.5f*sw0)) * (r0+(r1-r0)*0.5f));
                mIconBounds.set(cxi-hsqr2, cyi-hsqr2, cxi+hsqr2, cyi+hsqr2);
                
                // Angles grow clockwise on screen because y points down, the same convention arcTo
                // uses.
                mToCenter.set(   
                    -FloatMath.cos(rad(mStartAngle + (mSweepAngle/2))), 
                    -FloatMath.sin(rad(mStartAngle + (mSweepAngle/2)))
                );
            }
        }
        
        // adjust the drawable bounds        
        Drawable d = getDrawable();
        if (null != d) {                    
            // center the drawable within the icon bounds
            int wd = mIconBounds.width();
            int hd = mIconBounds.height();
            
            // Centers the intrinsic size, capped to the icon box minus padding. Example: a box 50
            // wide with a 32 px icon and no padding gives dw = 18, so the inset is 9 per side.
            int dw = (wd - Math.min(d.getIntrinsicWidth(), wd - getPaddingLeft() - getPaddingRight()));
            int dh = (hd - Math.min(d.getIntrinsicHeight(), hd - getPaddingTop() - getPaddingBottom()));
            
            mIconBounds.inset(dw/2, dh/2);
            
            d.setBounds(mIconBounds);
        }
    }

    /**
     * Returns, in the parameter, the global visible rect of this view.
     */
    @Override
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
        // The return value is still the one from the superclass; only the rectangle is narrowed to
        // mVisibleBounds.
        boolean bRes = super.getGlobalVisibleRect(r, globalOffset);

        // Right and bottom are computed before left and top are shifted, because they need the
        // original left and top.
        r.right = r.left + (int) mVisibleBounds.right;
        r.bottom = r.top + (int) mVisibleBounds.bottom;
        r.left += (int) mVisibleBounds.left;
        r.top  += (int) mVisibleBounds.top;
        
        return bRes;
    }        
    
    /**
     * Tests the touch against the drawn geometry. For the center, that is the distance from the
     * middle; for a segment, it is the ring between the radii and the padded angular range.
     */
    protected boolean isHit(MotionEvent event) {       
        float dx = event.getX()-(getWidth()/2);
        float dy = event.getY()-(getHeight()/2);
        
        float l = FloatMath.sqrt(dx*dx + dy*dy);
        
        if (mIsCenter) {
            return l < mR0;
        }
        
        if (l > mR0 && l < mR1) {
            float nx = dx/l;
            float ny = dy/l;
            // Angle relative to the segment start, folded into [0, 360). Example: start -90 and a
            // touch straight right (0) gives (0 + 720 + 90) % 360 = 90.
            float angle = (deg((float) Math.atan2(ny, nx))+720-mStartAngle)%360;
            // Both angular edges and both radii are exclusive, so a touch exactly on a border
            // misses.
            if(angle > 0 && angle < mSweepAngle) {
                return true;
            }
        } 
        return false;
    }       
    
    /**
     * Does not call super, so the drawable is drawn only here, using the bounds set in onLayout.
     */
    @Override
    protected void onDraw(Canvas c) {
        // handle the background path, ensure to draw fill first
        if (mDrawFill) {
            c.drawPath(mPath, mFillPaint);
        }
        //draw border
        if(mDrawBorder) {
        	c.drawPath(mPath, mLinePaint);
        }
                
        // handle the drawable
        Drawable d = getDrawable();
        if (null != d) {
            d.draw(c);
        }
    }
}
