package com.bosch.onsite.radial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.bosch.onsite.R;

/**
 * Implementation of a slider element.
 * 
 * Slider elements might have an optional animation for reseting
 * to their centered position. When {@link #mResetToCenter} is false,
 * the slider element will hold it's current position.
 * 
 * The slider element can be placed anywhere on the touch-sensitive screen.
 * 
 */
public class RadialSlider extends RadialElement implements Slidable {

    public static final String TAG = "RadialSlider";
    /// possible interpolation modes
    public static final int INTERPOLATOR_NONE = 0;
    public static final int INTERPOLATOR_LINEAR = 1;
    public static final int INTERPOLATOR_ACCELERATE = 2;
    public static final int INTERPOLATOR_DECELERATE = 3;
    public static final int INTERPOLATOR_ACCELERATE_DECELERATE = 4;
    public static final int INTERPOLATOR_ANTICIPATE = 5;
    public static final int INTERPOLATOR_OVERSHOOT = 6;
    public static final int INTERPOLATOR_ANTICIPATE_OVERSHOOT = 7;
    public static final int INTERPOLATOR_BOUNCE = 8;
    public static final int INTERPOLATOR_CYCLE = 9;
    
    /// Radius of the path on which the slider moves
    float mRadius;
    
    /// custom relative radius (only used in slider mode)
    float mRelativeRadius = 0.5f;
    /// range for this element
    float mRange = 1.0f;
    /// if false then nothing is drawn
    boolean mDrawCenter = true;
    /// center offset relative (normalized 2D vector) or absolute?
    boolean mCenterRelative = true;
    final PointF mCenterOffset = new PointF();
    
    /// slider center position
    final PointF mSliderCenter = new PointF();
    /// range in which the slider can be moved
    final RectF mSliderRange = new RectF();
    /// path were the slider state is shown
    final Path mSliderPath = new Path();
    /// slider shape
    final Path mSliderHandle = new Path();
    
    /**
     * Multiplies by white and adds 50 to each channel, which brightens the pressed handle.
     */
    final ColorFilter mGlowFilter = new LightingColorFilter(Color.WHITE, Color.rgb(50, 50, 50));
    
    /// radius of the radial slider handle
    int mSliderRadius = 20;
    /**
     * Stays true while a drag that began on the element continues, even outside its hit area.
     */
    boolean mIsPressed = false;
    
    /**
     * Each component stays in [-1, 1]; in arc mode both components hold the same value.
     */
    final PointF mSliderValue = new PointF();
    private final PointF mSliderPos = new PointF();
    
    /// should the slider reset back to a center position?
    boolean mResetToCenter = true;
    /// defines the animation for reseting to the center position
    AnimatorSet mResetAnimation = null;
    /// the animators the reset plays, given the value at release as their start each time
    final ObjectAnimator mResetX = ObjectAnimator.ofFloat(this, "valueX", 0f), mResetY = ObjectAnimator.ofFloat(this, "valueY", 0f);

    final Paint mLinePaint1;
    final Paint mLinePaint2;
    final Paint mGlowLinePaint1;
    final Paint mGlowLinePaint2;
    final Paint mGlowPaint;
    
    private OnValueChangedListener mOnValueChangedListener;
    
    public RadialSlider(final Context context) {
        this(context, null);
    }

    public RadialSlider(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public RadialSlider(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        if (attrs != null) {
            // init parameters from layout definitions
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadialSlider);
            mSliderRadius = a.getDimensionPixelSize(R.styleable.RadialSlider_sliderRadius, mSliderRadius);
            mResetToCenter = a.getBoolean(R.styleable.RadialSlider_resetToCenter, true);
            final long duration = a.getInt(R.styleable.RadialSlider_resetDuration, 0);
            final int interpolationMode = a.getInt(R.styleable.RadialSlider_resetInterpolator, INTERPOLATOR_NONE);
            // A duration of 0 or INTERPOLATOR_NONE leaves no reset animation, so the slider jumps
            // back to center.
            setResetAnimation(interpolationMode, duration);
            mDrawCenter = a.getBoolean(R.styleable.RadialSlider_drawCenter, true);
            mCenterRelative = a.getBoolean(R.styleable.RadialSlider_centerRelative, true);
            mCenterOffset.x = a.getFloat(R.styleable.RadialSlider_centerOffsetX, 0f);
            mCenterOffset.y = a.getFloat(R.styleable.RadialSlider_centerOffsetY, 0f);
            a.recycle();
        }
        
        final int darkClr = Color.argb(128, 0, 0, 0);
        final int lightClr = Color.argb(200, 255, 255, 255);
        final int redClr = Color.argb(200, 200, 20, 20);
        
        // initialize paints
        mLinePaint1 = new Paint();
        // Stroke widths are derived from mLineWidth when the object is built; a later change to
        // mLineWidth does not update them.
        mLinePaint1.setStrokeWidth(mLineWidth * 1.5f);
        mLinePaint1.setStyle(Paint.Style.STROKE);
        mLinePaint1.setColor(darkClr);
        mLinePaint1.setAntiAlias(true);
        mLinePaint1.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint2 = new Paint(mLinePaint1);
        mLinePaint2.setStrokeWidth(mLineWidth);
        mLinePaint2.setColor(lightClr);
        mGlowLinePaint1 = new Paint(mLinePaint2);
        mGlowLinePaint1.setStrokeWidth(mLineWidth * 4f);
        mGlowLinePaint2 = new Paint(mLinePaint2);
        mGlowLinePaint2.setColor(redClr);
        mGlowLinePaint2.setStrokeWidth(mLineWidth * 2f);
        
        mGlowPaint = new Paint();
        mGlowPaint.setStrokeWidth(0);
        mGlowPaint.setStyle(Paint.Style.FILL);
        mGlowPaint.setColor(Color.argb(128, 255, 255, 255));
        
        // add shader to paint
        final float[] pos = new float[4];
        final int[] clr = new int[4];
        pos[0] = 0.0f; pos[1] = 0.75f; pos[2] = 0.85f; pos[3] = 1.0f;
        clr[0] = lightClr; clr[1] = darkClr; clr[2] = lightClr; clr[3] = lightClr;
        // The gradient is centered at the origin because the handle is drawn after translating to
        // its position. Its radius is fixed to mSliderRadius as read at construction time.
        mGlowPaint.setShader(new RadialGradient(0f, 0f, mSliderRadius, clr, pos, Shader.TileMode.REPEAT));
        
        setClickable(true);
        
        // calculate initial state
        initPaint();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float getValueX() {
        return mSliderValue.x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getValueY() {
        return mSliderValue.y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueX(final float x) {
        // Values are clamped to [-1, 1] on every path, including animator updates.
        mSliderValue.x = Math.min(1f, Math.max(-1f, x));
        postInvalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueY(final float y) {
        mSliderValue.y = Math.min(1f, Math.max(-1f, y));
        postInvalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(final float x, final float y) {
        mSliderValue.x = Math.min(1f, Math.max(-1f, x));
        mSliderValue.y = Math.min(1f, Math.max(-1f, y));
        postInvalidate();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
    }
    
    /**
     * Define a new reset animation for this slider.
     * 
     * @param interpolator
     *            selected interpolation algorithm
     * @param duration
     *            duration of the animation in milliseconds
     */
    public void setResetAnimation(final int interpolator, final long duration) {
        // Either a non-positive duration or mode drops any existing animation; the set is reused
        // otherwise.
        if (duration > 0 && interpolator > 0) {
            // reset of animation is optional
            if (mResetAnimation == null) {
                mResetAnimation = new AnimatorSet();
            }
            mResetAnimation.setDuration(duration);
            // create interpolator
            switch (interpolator) {
                case INTERPOLATOR_LINEAR:
                    mResetAnimation.setInterpolator(new LinearInterpolator());
                    break;
                case INTERPOLATOR_ACCELERATE:
                    mResetAnimation.setInterpolator(new AccelerateInterpolator());
                    break;
                case INTERPOLATOR_DECELERATE:
                    mResetAnimation.setInterpolator(new DecelerateInterpolator());
                    break;
                case INTERPOLATOR_ACCELERATE_DECELERATE:
                    mResetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    break;
                case INTERPOLATOR_ANTICIPATE:
                    mResetAnimation.setInterpolator(new AnticipateInterpolator());
                    break;
                case INTERPOLATOR_OVERSHOOT:
                    mResetAnimation.setInterpolator(new OvershootInterpolator());
                    break;
                case INTERPOLATOR_ANTICIPATE_OVERSHOOT:
                    mResetAnimation.setInterpolator(new AnticipateOvershootInterpolator());
                    break;
                case INTERPOLATOR_BOUNCE:
                    mResetAnimation.setInterpolator(new BounceInterpolator());
                    break;
                case INTERPOLATOR_CYCLE:
                    mResetAnimation.setInterpolator(new CycleInterpolator(1.0f));
                    break;
                default:
                    // unknown modes keep the current interpolator
            }
        } else {
            // there is no animation
            mResetAnimation = null;
        }
    }
    
    /**
     * Define the center position for slider center and range.
     * 
     * @param posX
     *            horizontal center position
     * @param posY
     *            vertical center position
     * @param relative
     *            if true then the positions are given in a normalized 2D range]
     *            -1.0 1.0[ and offsetted at the normal center position of the
     *            element range (@see RadialElement#mCenter)
     */
    public void setSliderCenter(final float posX, final float posY, final boolean relative) {
        mCenterRelative = relative;
        mCenterOffset.x = posX;
        mCenterOffset.y = posY;
        calculateSliderCenter();
        // The old value referred to the previous center, so it is cleared.
        mSliderValue.set(0f, 0f);
        invalidate();
    }
    
    /**
     * Calculate the position and range of slider center.
     */
    private void calculateSliderCenter() {
        if (mIsCenter) {
            if (mCenterRelative) {
                // A relative offset of 1 moves half the bounds size: with a width of 400, an
                // offset of 0.5 shifts the center by 100 px.
                mSliderCenter.set(mCenter.x + mBounds.width() * mCenterOffset.x * 0.5f,
                        mCenter.y + mBounds.height() * mCenterOffset.y * 0.5f);
            } else {
                mSliderCenter.set(mCenter.x + mCenterOffset.x,
                        mCenter.y + mCenterOffset.y);
            }
            // slider range is full range
            mSliderRange.set(mBounds);
        } else {
            if (mCenterRelative) {
                // A relative offset of -1 maps to mStartAngle, 0 to the middle of the sweep and 1
                // to mStartAngle + mSweepAngle. Only the x component is read later in arc mode.
                mSliderCenter.set(
                        rad(mStartAngle + (mCenterOffset.x * 0.5f + 0.5f) * mSweepAngle),
                        rad(mStartAngle + (mCenterOffset.y * 0.5f + 0.5f) * mSweepAngle)
                        );
            } else {
                mSliderCenter.set(rad(mCenterOffset.x),
                        rad(mCenterOffset.y));
            }
            // Handle size as an angle (arc length over radius). It keeps the handle inside the arc
            // ends: for example, 20 / 100 gives 0.2 on each side.
            final float slidersize = mSliderRadius / mRadius;
            mSliderRange.left = rad(mStartAngle) + slidersize;
            mSliderRange.right = rad(mStartAngle + mSweepAngle) - slidersize;
        }
    }
    
    /**
     * Calculates the internal slider value by using a position as input.
     * 
     * @param px
     *            horizontal position relative to the center position
     * @param py
     *            vertical position relative to the center position
     */
    private void pointToValue(final float px, final float py) {
        if (mIsCenter) {
            // a position dependend slider moves inside a circle
            final float length = Math.max(FloatMath.sqrt(px * px + py * py), mRadius);
            setValue(px / length, py / length);
        } else {
            // slider value depends on the radian angle to the slider center position
            final float length = FloatMath.sqrt(px * px + py * py);
            // The angle is measured from the slider center angle and then scaled by the span to
            // the matching arc end, so either end maps to -1 or 1 and setValue clamps anything
            // beyond. Both components get the same value.
            float angle = clampRad((float) Math.atan2(py / length, px / length) - mSliderCenter.x);
            if (angle >= 0) {
                angle = angle / (mSliderRange.right - mSliderCenter.x);
            } else {
                angle = angle / (mSliderCenter.x - mSliderRange.left);
            }
            setValue(angle, angle);
        }
    }

    /**
     * Calculates the position of the slider handle from the slider value.
     * 
     * @param p
     *            receives the calculated position
     */
    private void valueToPoint(final PointF p) {
        if (mIsCenter) {
            p.x = mSliderCenter.x + mSliderValue.x * mRadius;
            p.y = mSliderCenter.y + mSliderValue.y * mRadius;
        } else {
            float angle = mSliderValue.x;
            if (angle >= 0) {
                angle = angle * (mSliderRange.right - mSliderCenter.x);
            } else {
                angle = angle * (mSliderCenter.x - mSliderRange.left);
            }
            // Arc mode yields a unit-circle direction, not a pixel position; onDraw scales it by
            // mRadius and offsets it by mCenter.
            p.x = FloatMath.cos(mSliderCenter.x + angle);
            p.y = FloatMath.sin(mSliderCenter.x + angle);
        }
    }
    
    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        mR1 = (right - left) / 2;
        if (mIsCenter) {
            // mR0 corresponds to the slider radius
            mR0 = mSliderRadius;
            // radius of the internal slider move area
            mRadius = mR1 - mR0;
            
            // cache slider handle path
            mSliderHandle.reset();
            mSliderHandle.addCircle(0, 0, mR0, Path.Direction.CCW);
            // create a fill gradient
            mFillPaint.setShader(new LinearGradient(0f, -mR0, 0f, mR0, mClrGrad1, mClrGrad2, Shader.TileMode.REPEAT));
            // Center mode draws its center circle with a thin outline instead of the shadow width
            // set in the constructor.
            mLinePaint1.setStrokeWidth(1f);
        } else {
            // slider mode parameters
            mPath.reset();
            mSliderPath.reset();
            mSliderHandle.reset();
            
            // interpolate slider radius by relative radius
            mRadius = mR0 + mRelativeRadius * (mR1 - mR0);
            final float dr = mR1 - mRadius;
            mBounds.inset(dr, dr);
            // add slider path
            mSliderPath.addArc(mBounds, mStartAngle, mSweepAngle);
            // slider handle path depends on slider radius
            mSliderHandle.addCircle(0, 0, mSliderRadius, Path.Direction.CCW);
            // create a fill gradient
            mFillPaint.setShader(new LinearGradient(-mSliderRadius, 0f, mSliderRadius, 0f, mClrGrad2, mClrGrad1, Shader.TileMode.REPEAT));
        }
        // Must run last, because it reads mRadius and mBounds as set above.
        calculateSliderCenter();
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();
        boolean ret = false;
        // check touch area
        boolean pressed = mIsPressed;
        // Once pressed, events keep being processed even when they fall outside the hit area, so a
        // drag can continue past the element's edge.
        if (isHit(event) || pressed) {
            // check action
            if (action == MotionEvent.ACTION_DOWN) {
                pressed = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pressed = false;
            }
            // the slider requires super touch detection (e.g. for onClick)
            ret = super.onTouchEvent(event);
        } else {
            pressed = false;
        }
        
        // Runs while pressed and once more on the transition to released, so the ACTION_UP or
        // ACTION_CANCEL that ends a drag is still handled after mIsPressed was true.
        if (pressed || pressed != mIsPressed) {
            // Cancel a running reset first, otherwise its animators would keep writing valueX and
            // valueY over the position set by the new touch.
            if (mResetAnimation != null && mResetAnimation.isRunning()) {
                mResetAnimation.cancel();
            }
            
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    final float x = event.getX() - mCenter.x;
                    final float y = event.getY() - mCenter.y;
                    pointToValue(x, y);
                    if (mOnValueChangedListener != null) {
                        mOnValueChangedListener.onValueChanged(this, getValueX(), getValueY());
                    }
                    break;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mResetToCenter) {
                        if (mResetAnimation != null) {
                            // ObjectAnimator drives the "valueX" and "valueY" properties through
                            // setValueX and setValueY, so renaming those setters breaks the reset
                            // animation.
                            mResetX.setFloatValues(mSliderValue.x, 0f);
                            mResetY.setFloatValues(mSliderValue.y, 0f);
                            mResetAnimation.playTogether(mResetX, mResetY);
                            mResetAnimation.start();
                        } else {
                            mSliderValue.set(0f, 0f);
                        }
                        // Listeners receive 0,0 at once, even while the animation is still moving
                        // the handle back.
                        if (mOnValueChangedListener != null) {
                            mOnValueChangedListener.onValueChanged(this, 0.0f, 0.0f);
                        }
                    }
                    break;
            }
            
            mIsPressed = pressed;
            invalidate();
        }
        
        return ret;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        if (mDrawCenter) {
            if (mIsCenter) {
                // position-dependent slider
                if (mDrawCenter) {
                    // draw center
                    canvas.drawCircle(mSliderCenter.x, mSliderCenter.y, mSliderRadius, mLinePaint1);
                }
                valueToPoint(mSliderPos);
                canvas.translate(mSliderPos.x, mSliderPos.y);
                canvas.drawPath(mSliderHandle, mFillPaint);
                canvas.drawPath(mSliderHandle, mLinePaint);
            } else {
                // position-independent slider
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // draw the dark shadow shifted by the line width
                canvas.translate(0f, mLineWidth);
                // draw slider path
                canvas.drawPath(mSliderPath, mLinePaint1);
                if (mDrawCenter) {
                    // draw slider center line
                    canvas.drawLine(
                            mCenter.x + FloatMath.cos(mSliderCenter.x) * mRadius,
                            mCenter.y + FloatMath.sin(mSliderCenter.x) * mRadius,
                            mCenter.x + FloatMath.cos(mSliderCenter.x) * mR1,
                            mCenter.y + FloatMath.sin(mSliderCenter.x) * mR1,
                            mLinePaint1);
                }
                canvas.restore();
                canvas.drawPath(mSliderPath, mLinePaint2);
                if (mDrawCenter) {
                    // draw slider center line
                    canvas.drawLine(
                            mCenter.x + FloatMath.cos(mSliderCenter.x) * mRadius,
                            mCenter.y + FloatMath.sin(mSliderCenter.x) * mRadius,
                            mCenter.x + FloatMath.cos(mSliderCenter.x) * mR1,
                            mCenter.y + FloatMath.sin(mSliderCenter.x) * mR1,
                            mLinePaint2);
                }
                // slider
                valueToPoint(mSliderPos);
                final float px = mCenter.x + mSliderPos.x * mRadius;
                final float py = mCenter.y + mSliderPos.y * mRadius;
                canvas.translate(px, py);
                if (mIsPressed) {
                    // draw glow behind pressed handle
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    // The scale applies around the handle origin, so the glow grows evenly around
                    // the handle.
                    canvas.scale(1.5f, 1.5f);
                    canvas.drawPath(mSliderHandle, mGlowPaint);
                    canvas.restore();
                    // The glow line runs outward from the handle along its unit direction, up to
                    // mR1.
                    final float l = mR1 - mRadius;
                    canvas.drawLine(0f, 0f, mSliderPos.x * l, mSliderPos.y * l, mGlowLinePaint1);
                    canvas.drawLine(0f, 0f, mSliderPos.x * l, mSliderPos.y * l, mGlowLinePaint2);
                    // mFillPaint is shared between frames, so the filter must be cleared again
                    // when the handle is not pressed.
                    mFillPaint.setColorFilter(mGlowFilter);
                } else {
                    mFillPaint.setColorFilter(null);
                }
                canvas.drawPath(mSliderHandle, mFillPaint);
                canvas.drawPath(mSliderHandle, mLinePaint);
            }
        }
    }

}
