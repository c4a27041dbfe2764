/*
 * A touch joystick view. On press it fades in a circular scale centred at the touch point, maps
 * the finger's offset from that centre to X and Y values clamped to [-1, 1], and draws a thumb at
 * the matching spot. onTouchEvent drives showAt, pointToValue and fadeout in turn. onLayout must
 * run before drawing, because it sizes the radii, paths and drawable bounds that onDraw draws
 * around the origin. The values and the fade level have setters named for the "valueX", "valueY"
 * and "fadeState" properties, so the ObjectAnimators in two optional AnimatorSets can ease the
 * values back to zero and fade the overlay out.
 */
package com.bosch.onsite.radial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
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

public class JoystickOverlay extends View implements Slidable, DoubleTapable {
	
	public static final String TAG = "JoystickOverlay";
	
	// Animations
	public static final int RESET_ANIMATION = 0;
	/**
	 * Indexes into mAnimation: RESET_ANIMATION is 0 and this is 1, matching the array's two slots
	 * and the first argument of setAnimation.
	 */
	public static final int FADE_ANIMATION = 1;
	
	// Border icons
	public static final int DRAWABLE_LEFT = 0;
	public static final int DRAWABLE_TOP = 1;
	public static final int DRAWABLE_RIGHT = 2;
	public static final int DRAWABLE_BOTTOM = 3;
	
	/**
	 * Indexed by the DRAWABLE_* constants; layout, state updates and drawing all skip null slots.
	 */
	Drawable[] mBorderDrawables = new Drawable[4];
	
	/**
	 * Pixel gap between each border icon and the scale's edge, applied inward in onLayout.
	 */
	int mIconPadding = 10;
	
	// Interpolators
	public static final int INTERPOLATOR_NONE = 0;
	/**
	 * Codes for setAnimation. INTERPOLATOR_NONE (0) or any negative code clears the animation
	 * slot. Codes above 9 keep the set but leave its interpolator unchanged, since the switch has
	 * no default.
	 */
	public static final int INTERPOLATOR_LINEAR = 1;
	public static final int INTERPOLATOR_ACCELERATE = 2;
	public static final int INTERPOLATOR_DECELERATE = 3;
	public static final int INTERPOLATOR_ACCELERATE_DECELERATE = 4;
	public static final int INTERPOLATOR_ANTICIPATE = 5;
	public static final int INTERPOLATOR_OVERSHOOT = 6;
	public static final int INTERPOLATOR_ANTICIPATE_OVERSHOOT = 7;
	public static final int INTERPOLATOR_BOUNCE = 8;
	public static final int INTERPOLATOR_CYCLE = 9;
	
	/**
	 * Set in onLayout from the layout edges minus padding; only its width and height are read, to
	 * cap mRadius.
	 */
	final Rect mBounds = new Rect();
	
	final Rect mScaleBounds = new Rect();
	final Rect mThumbBounds = new Rect();
	/**
	 * Circles centred on the origin; onDraw translates the canvas to the centre or the thumb
	 * position before stroking or filling them.
	 */
	final Path mScalePath = new Path();
	final Path mThumbPath = new Path();
	
	Drawable mScale;
	Drawable mThumb;
	
	boolean mDrawOutline = true;
	float mLineWidth = 1f;
	int mOutlineColor = Color.argb(200, 255, 255, 255);
	int mFillColor = Color.argb(100, 255, 255, 255);
	
	final Paint mOutlinePaint = new Paint();
	final Paint mThumbPaint = new Paint();
	
	/**
	 * Joystick position per axis, 0 meaning centred; every setter clamps it to [-1, 1].
	 */
	float mValueX;
	float mValueY;
	
	/**
	 * Requested sizes; onLayout shrinks mRadius to fit the view and scales mThumbRadius by the
	 * same ratio.
	 */
	float mPreferredRadius = 200f;
	float mPreferredThumbRadius = 25f;
	
	/**
	 * Touch point of the last ACTION_DOWN; the scale is drawn around it and finger offsets are
	 * measured from it.
	 */
	final PointF mCenter = new PointF();
	
	float mRadius;
	float mThumbRadius;
	
	boolean mShow = false;
	/**
	 * Overlay opacity from 0 (nothing drawn) to 1, multiplied into every alpha in onDraw.
	 */
	float mFadeState = 0f;
	boolean mMoveToTouch = false;
	
	/**
	 * Reused output of valueToPoint, holding the thumb centre in view coordinates.
	 */
	final PointF mPos = new PointF();
	
	OnDoubleTapListener mOnDoubleTapListener;
	
	boolean mResetToCenter = true;
	
	/**
	 * A null slot means the matching change is applied at once instead of animated.
	 */
	final AnimatorSet[] mAnimation = new AnimatorSet[2];
	
	/** The animators the sets play, given new start values each time: the value reset and the fade. */
	final ObjectAnimator mResetX = ObjectAnimator.ofFloat(this, "valueX", 0f),
			mResetY = ObjectAnimator.ofFloat(this, "valueY", 0f), mFade = ObjectAnimator.ofFloat(this, "fadeState", 0f);

	/**
	 * Gets each event before the joystick logic; a true result sends the event to
	 * mOnDoubleTapListener instead.
	 */
	GestureDetector mDoubleTapDetector;
	boolean mIsMoving = false;
	
	private OnValueChangedListener mOnValueChangedListener;
    	
	public JoystickOverlay(Context context) {
		this(context, null);
	}

	public JoystickOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Without attrs both animation slots stay null, so reset and fade are instant, and the thumb,
	 * scale and border icons stay unset.
	 */
	public JoystickOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        if (attrs != null) {
        	final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.JoystickOverlay);
        	setThumb(styled.getDrawable(R.styleable.JoystickOverlay_thumb));
        	setScale(styled.getDrawable(R.styleable.JoystickOverlay_scale));
        	
        	// Both the preferred and the current radius take the attribute; onLayout later
        	// recomputes the current ones from the view size.
        	mPreferredRadius = mRadius = styled.getDimension(R.styleable.JoystickOverlay_joystickRadius, mPreferredRadius);
        	mPreferredThumbRadius = mThumbRadius = styled.getDimension(R.styleable.JoystickOverlay_thumbRadius, mPreferredThumbRadius);
        	
        	mDrawOutline = styled.getBoolean(R.styleable.JoystickOverlay_drawOutline, mDrawOutline);
        	mOutlineColor = styled.getColor(R.styleable.JoystickOverlay_outlineColor, mOutlineColor);
        	mFillColor = styled.getColor(R.styleable.JoystickOverlay_fillColor, mFillColor);
        	mLineWidth = styled.getDimension(R.styleable.JoystickOverlay_outlineWidth, mLineWidth);
        	
        	mResetToCenter = styled.getBoolean(R.styleable.JoystickOverlay_resetToCenter, mResetToCenter);
        	
			// The default is 500 ms, but the default INTERPOLATOR_NONE makes setAnimation clear
			// the reset slot, so the reset is instant unless an interpolator is configured.
			long duration = styled.getInt(R.styleable.JoystickOverlay_resetDuration, 500);
			int interpolator = styled.getInt(R.styleable.JoystickOverlay_resetInterpolator, INTERPOLATOR_NONE);
			setAnimation(RESET_ANIMATION, interpolator, duration);
        	
			// The configured fade interpolator is read but the fade always runs linearly
			interpolator = styled.getInt(R.styleable.JoystickOverlay_fadeInterpolator, INTERPOLATOR_NONE);
			
			duration = styled.getInt(R.styleable.JoystickOverlay_fadeDuration, 500);
			// Linear with a positive duration keeps the fade set; a duration of 0 or less clears
			// the slot and the fade becomes instant.
			setAnimation(FADE_ANIMATION, INTERPOLATOR_LINEAR, duration);
			
        	mIconPadding = styled.getDimensionPixelOffset(R.styleable.JoystickOverlay_iconPadding, mIconPadding);
        	setBorderDrawable(DRAWABLE_LEFT, styled.getDrawable(R.styleable.JoystickOverlay_borderLeft));
        	setBorderDrawable(DRAWABLE_TOP, styled.getDrawable(R.styleable.JoystickOverlay_borderTop));
        	setBorderDrawable(DRAWABLE_RIGHT, styled.getDrawable(R.styleable.JoystickOverlay_borderRight));
        	setBorderDrawable(DRAWABLE_BOTTOM, styled.getDrawable(R.styleable.JoystickOverlay_borderBottom));
        	
        	// Returns the TypedArray to the framework; it must not be read after this.
        	styled.recycle();
        }
				
		mOutlinePaint.setColor(mOutlineColor);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(mLineWidth);
		mOutlinePaint.setAntiAlias(true);
		// Both circles' outlines are stroked in 30 px dashes with 15 px gaps.
		mOutlinePaint.setPathEffect(new DashPathEffect(new float[] { 30, 15 }, 0));
		
		mThumbPaint.setColor(mFillColor);
		mThumbPaint.setStyle(Paint.Style.FILL);
		
		mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener());
	}
	
	/**
	 * Registering this view as the callback lets the drawable ask for redraws, which
	 * verifyDrawable must accept. Bounds are only set in onLayout, so a thumb set after layout
	 * keeps its old bounds until the next layout.
	 */
	public void setThumb(Drawable thumb) {
		if (thumb != null) {
			thumb.setCallback(this);
		}
		mThumb = thumb;
		
		invalidate();
	}
	
	public void setScale(Drawable scale) {
		if (scale != null) {
			scale.setCallback(this);
		}
		mScale = scale;
		
		invalidate();
	}
	
	/**
	 * side must be a DRAWABLE_* constant (0 to 3); any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setBorderDrawable(int side, Drawable drawable) {
		if (drawable != null) {
			drawable.setCallback(this);
		}
		mBorderDrawables[side] = drawable;
		
		invalidate();
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting its own drawables here lets their invalidation and scheduling callbacks reach
		// this view.
		return (who == mThumb || who == mScale) || who == mBorderDrawables[DRAWABLE_LEFT] || who == mBorderDrawables[DRAWABLE_TOP]
				|| who == mBorderDrawables[DRAWABLE_RIGHT] || who == mBorderDrawables[DRAWABLE_BOTTOM] || super.verifyDrawable(who);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		// Pushes the view's drawable state into each stateful drawable, so setPressed in
		// onTouchEvent can change how they look.
		int[] state = getDrawableState();
		if (mThumb != null && mThumb.isStateful()) {
			mThumb.setState(state);
		}
		if (mScale != null && mScale.isStateful()) {
			mScale.setState(state);
		}
		for (int i = 0; i < 4; i++) {
			if (mBorderDrawables[i] != null && mBorderDrawables[i].isStateful()) {
				mBorderDrawables[i].setState(state);
			}
		}
	}

	/** Return the current X value of Joystick. */
	@Override
	public float getValueX() {
		return mValueX;
	}

	/** Sets the X value of Joystick. */
	@Override
	public void setValueX(float value) {
		// Clamps to [-1, 1], so 1.7 becomes 1. postInvalidate schedules a redraw and may be called
		// from any thread.
		if (value > 1f) {
			value = 1f;
		} else if (value < -1f) {
			value = -1f;
		}
		mValueX = value;
		postInvalidate();
	}
	
	/** Return the current Y value of Joystick. */
	@Override
	public float getValueY() {
		return mValueY;
	}

	/** Sets the Y value of Joystick. */
	@Override
	public void setValueY(float value) {
		if (value > 1f) {
			value = 1f;
		} else if (value < -1f) {
			value = -1f;
		}
		mValueY = value;
		postInvalidate();
	}
	
	@Override
	public void setValue(float valueX, float valueY) {
		// Clamps each axis on its own, so (1.5, -0.3) becomes (1, -0.3); no listener is told here,
		// as onTouchEvent does that.
		if (valueX > 1f) {
			valueX = 1f;
		} else if (valueX < -1f) {
			valueX = -1f;
		}
		mValueX = valueX;
		
		if (valueY > 1f) {
			valueY = 1f;
		} else if (valueY < -1f) {
			valueY = -1f;
		}
		mValueY = valueY;
		
		postInvalidate();
	}
	
	/** Sets a listener to receive notifications of changes to the Joystick's value. */
	@Override
	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mOnValueChangedListener = listener;
	}
	
	public void setResetAnimation(int interpolator, long duration) {
		setAnimation(RESET_ANIMATION, interpolator, duration);
	}
	
	public void setFadeAnimation(int interpolator, long duration) {
		setAnimation(FADE_ANIMATION, interpolator, duration);
	}
	
	/**
	 * A positive duration and interpolator code create or update the set; otherwise the slot is
	 * nulled and showAt and fadeout apply their changes at once. For example,
	 * (INTERPOLATOR_BOUNCE, 300) gives a 300 ms set with a BounceInterpolator.
	 */
	public void setAnimation(int animation, int interpolator, long duration) {
		if (duration > 0 && interpolator > 0) {
			if (mAnimation[animation] == null) {
				mAnimation[animation] = new AnimatorSet();
			}
			
			mAnimation[animation].setDuration(duration);
			
			switch (interpolator) {
				case INTERPOLATOR_LINEAR: mAnimation[animation].setInterpolator(new LinearInterpolator());  break;
				case INTERPOLATOR_ACCELERATE: mAnimation[animation].setInterpolator(new AccelerateInterpolator());  break;
				case INTERPOLATOR_DECELERATE: mAnimation[animation].setInterpolator(new DecelerateInterpolator());  break;
				case INTERPOLATOR_ACCELERATE_DECELERATE: mAnimation[animation].setInterpolator(new AccelerateDecelerateInterpolator());  break;
				case INTERPOLATOR_ANTICIPATE: mAnimation[animation].setInterpolator(new AnticipateInterpolator());  break;
				case INTERPOLATOR_OVERSHOOT: mAnimation[animation].setInterpolator(new OvershootInterpolator());  break;
				case INTERPOLATOR_ANTICIPATE_OVERSHOOT: mAnimation[animation].setInterpolator(new AnticipateOvershootInterpolator());  break;
				case INTERPOLATOR_BOUNCE: mAnimation[animation].setInterpolator(new BounceInterpolator());  break;
				case INTERPOLATOR_CYCLE: mAnimation[animation].setInterpolator(new CycleInterpolator(1f));  break;
			}
		} else {
			mAnimation[animation] = null;
		}
	}
	
	/**
	 * Stops both sets, so a new showAt or fadeout does not compete with a running animation for
	 * the same properties.
	 */
	public void cancelAnimation() {
		for (int i = 0; i < 2; i++) {
			if (mAnimation[i] != null && mAnimation[i].isRunning()) {
				mAnimation[i].cancel();
			}
		}
	}
	
	public float getFadeState() {
		return mFadeState;
	}
	
	/**
	 * Clamps to [0, 1], which also cuts off overshooting interpolators chosen through
	 * setFadeAnimation.
	 */
	public void setFadeState(float state) {
		if (state > 1f) {
			state = 1f;
		} else if (state < 0f) {
			state = 0f;
		}
		mFadeState = state;
		postInvalidate();
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requests a square of twice the preferred radius plus padding; radius 200 asks for 400 x
		// 400 before padding, which resolveSize then limits by the parent's spec.
		int d = (int)(2 * mPreferredRadius);
		setMeasuredDimension(resolveSize(getPaddingLeft() + d + getPaddingRight(), widthMeasureSpec), resolveSize(getPaddingTop() + d + getPaddingBottom(), heightMeasureSpec));
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		mBounds.set(getPaddingLeft() + l, getPaddingTop() + t, r - getPaddingRight(), b - getPaddingBottom());
		
		// With a 300 x 500 content area and preferred radius 200, mRadius = min(200, 150, 250) =
		// 150. A preferred thumb radius of 25 then becomes min(25, 150 * 25 / 200) = 18.75.
		mRadius = Math.min(Math.min(mPreferredRadius, 0.5f*mBounds.width()), 0.5f*mBounds.height());
		float thumbToBackgroundRadius = mPreferredThumbRadius / mPreferredRadius;
		mThumbRadius = Math.min(mPreferredThumbRadius, mRadius * thumbToBackgroundRadius);
		
		mScalePath.reset();
		// Paths and bounds are centred on the origin because onDraw translates the canvas before
		// drawing them.
		mScalePath.addCircle(0, 0, mRadius, Path.Direction.CCW);
		
		// Truncated to whole pixels for the drawable bounds, so a radius of 18.75 gives bounds
		// from -18 to 18.
		int intRadius = (int)(mRadius);
		if (mScale != null) {
			mScale.setBounds(-intRadius, -intRadius, intRadius, intRadius);
		}
		
		mThumbPath.reset();
		mThumbPath.addCircle(0, 0, mThumbRadius, Path.Direction.CCW);
		
		int intThumbRadius = (int)(mThumbRadius);
		if (mThumb != null) {
			mThumb.setBounds(-intThumbRadius, -intThumbRadius, intThumbRadius, intThumbRadius);
		}
		
		// Each icon keeps its intrinsic size and sits inside the circle, mIconPadding in from the
		// edge. With radius 150, padding 10 and width 24, the left icon spans x from -140 to -116
		// and is centred vertically.
		for (int i = 0; i < 4; i++) {
			if (mBorderDrawables[i] != null) {
				int width = mBorderDrawables[i].getIntrinsicWidth();
				int height = mBorderDrawables[i].getIntrinsicHeight();
				switch (i) {
					case DRAWABLE_LEFT:
						mBorderDrawables[i].setBounds(-intRadius + mIconPadding, -height/2, -intRadius + mIconPadding + width, height/2);
						break;
					case DRAWABLE_RIGHT:
						mBorderDrawables[i].setBounds(intRadius - mIconPadding - width, -height/2, intRadius - mIconPadding, height/2);
						break;
					case DRAWABLE_TOP:
						mBorderDrawables[i].setBounds(-width/2, -intRadius + mIconPadding, width/2, -intRadius + mIconPadding + height);
						break;
					case DRAWABLE_BOTTOM:
						mBorderDrawables[i].setBounds(-width/2, intRadius - mIconPadding - height, width/2, intRadius - mIconPadding);
						break;
				}
			}
		}
	}
	
	private void pointToValue(float x, float y) {
		// Divides the offset by its own length or by the thumb's travel range, whichever is
		// larger. Inside that range the value is proportional; outside it the direction is kept at
		// length 1. With range 100, offset (50, 0) gives (0.5, 0) and (300, 400) gives (0.6, 0.8).
		float dist = Math.max( FloatMath.sqrt( x*x + y*y ), mRadius - mThumbRadius );
		setValue(x / dist, y / dist);
	}

	private void valueToPoint(PointF p) {
		// Works the other way from pointToValue: with range 100 and centre x 300, value 0.5 puts
		// the thumb at x 350, and the range keeps the whole thumb inside the scale.
		float range = mRadius - mThumbRadius;
		p.x = mCenter.x + mValueX * range;
		p.y = mCenter.y + mValueY * range;
	}
	
	public void showAt(float x, float y) {
		// Cancelling first and fading in from the current mFadeState means a touch during a
		// fade-out carries on from its partly faded level instead of jumping.
		cancelAnimation();
		
		mCenter.set(x, y);
		mShow = true;
		
		if (mAnimation[FADE_ANIMATION] != null) {
			mFade.setFloatValues(mFadeState, 1);
			mAnimation[FADE_ANIMATION].playTogether(mFade);
			mAnimation[FADE_ANIMATION].start();
		} else {
			setFadeState(1f);
		}
	}
	
	/**
	 * The reset and fade sets start together, so the thumb glides back to the centre while the
	 * overlay fades; mCenter stays at the last touch point.
	 */
	public void fadeout() {
		cancelAnimation();
		
		mShow = false;
		
		if (mAnimation[RESET_ANIMATION] != null) {
			mResetX.setFloatValues(mValueX, 0);
			mResetY.setFloatValues(mValueY, 0);
			mAnimation[RESET_ANIMATION].playTogether(mResetX, mResetY);
			mAnimation[RESET_ANIMATION].start();
		} else {
			setValue(0, 0);
		}
		
		if (mAnimation[FADE_ANIMATION] != null) {
			mFade.setFloatValues(mFadeState, 0);
			mAnimation[FADE_ANIMATION].playTogether(mFade);
			mAnimation[FADE_ANIMATION].start();
		} else {
			setFadeState(0);
		}
	}

	@Override
	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		mOnDoubleTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		if (isEnabled()) {
			// When the detector returns true, the joystick ignores the event and the double-tap
			// listener alone decides the result; with no listener set, the result is false.
			if (mDoubleTapDetector.onTouchEvent(event)) {
				if (mOnDoubleTapListener != null) {
					handled = mOnDoubleTapListener.onDoubleTap(event);
				}
			} else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// showAt must come before pointToValue because it sets mCenter, so the first
					// value is computed from a zero offset.
					showAt(event.getX(), event.getY());
					setPressed(true);
					
					pointToValue(event.getX() - mCenter.x, event.getY() - mCenter.y);
					
					if (mOnValueChangedListener != null) {
						mOnValueChangedListener.onValueChanged(this, mValueX, mValueY);
					}
					
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					// While the fade-in is still running, the lift-off position is not sampled;
					// fadeout resets the value either way.
					if (mAnimation[FADE_ANIMATION] == null || !mAnimation[FADE_ANIMATION].isRunning()) {
						pointToValue(event.getX() - mCenter.x, event.getY() - mCenter.y);
					}
					setPressed(false);
					
					if (mOnValueChangedListener != null) {
						// Listeners are told (0, 0) at once, even while the thumb animates back
						// more slowly.
						mOnValueChangedListener.onValueChanged(this, 0f, 0f);
					}
					
					fadeout();
					
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					if (getParent() != null) {
						// Once the finger drags, parents are asked to stop intercepting touches,
						// so scrolling containers do not take over the gesture.
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					
					pointToValue(event.getX() - mCenter.x, event.getY() - mCenter.y);
					
					if (mOnValueChangedListener != null) {
						mOnValueChangedListener.onValueChanged(this, mValueX, mValueY);
					}
					
					invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					setPressed(false);
					
					if (mOnValueChangedListener != null) {
						mOnValueChangedListener.onValueChanged(this, 0f, 0f);
					}
					
					fadeout();
					
					invalidate();
					break;
				}
				// An enabled view consumes every event not taken by the double-tap path, so the
				// rest of the gesture keeps arriving here.
				handled = true;
			}
		}
		
		return handled;
	}

	protected void updateBounds() {
        valueToPoint(mPos);
        
        if (mScale != null) {
        	
        }
        if (mThumb != null) {
        	
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Alpha from 0 to 255 taken from the fade level; fade 0.5 gives floor(127.5) = 127, and at
		// 0 nothing is drawn.
		int alpha = (int) FloatMath.floor(mFadeState * 255f);
		if (alpha > 0) {
			// The outline paint's alpha is scaled for this frame and restored at the end, so
			// frames do not compound it: the default 200 at fade 0.5 draws at 100.
			int alphaOutline = mOutlinePaint.getAlpha();
			mOutlinePaint.setAlpha((int) FloatMath.floor(mFadeState * alphaOutline));
			
			// The scale, the icons and the ring are drawn around mCenter, then the canvas is
			// restored and translated again to the thumb position.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(mCenter.x, mCenter.y);
			
			if (mScale != null) {
				mScale.setAlpha(alpha);
				mScale.draw(canvas);
			}
			
			for (int i = 0; i < 4; i++) {
				if (mBorderDrawables[i] != null) {
					mBorderDrawables[i].setAlpha(alpha);
					mBorderDrawables[i].draw(canvas);
				}
			}
			
			if (mDrawOutline) {
				canvas.drawPath(mScalePath, mOutlinePaint);
			}
			
			canvas.restore();
			// Recomputed every frame so that animated values move the thumb.
			valueToPoint(mPos);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(mPos.x, mPos.y);
			
			if (mThumb != null) {
				mThumb.setAlpha(alpha);
				mThumb.draw(canvas);
			} else {
				// Without a thumb drawable a filled circle is drawn instead, with its paint alpha
				// scaled and restored like the outline's.
				int alphaFill = mThumbPaint.getAlpha();
				mThumbPaint.setAlpha((int) FloatMath.floor(mFadeState * alphaFill));
				canvas.drawPath(mThumbPath, mThumbPaint);
				mThumbPaint.setAlpha(alphaFill);
			}
			
			if (mDrawOutline) {
				canvas.drawPath(mThumbPath, mOutlinePaint);
			}
			
			canvas.restore();
			
			mOutlinePaint.setAlpha(alphaOutline);
		}
	}
}
