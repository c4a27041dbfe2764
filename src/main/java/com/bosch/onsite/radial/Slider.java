/*
 * Draws a one-axis slider whose value runs from -1 to 1, and turns touches on it into value
 * changes. onMeasure sizes the view from the track length, icons, bar or scale, and thumb.
 * onLayout turns that size into bounds for every drawable, a travel rectangle for the thumb and a
 * shared tick path. onDraw maps the value to a point in that rectangle, and onTouchEvent maps
 * touch points back to a value. The steps run DOWN (onStartMoving, onMove), then MOVE (onMove),
 * then UP or CANCEL (onStopMoving). The last step may animate the value back to 0 through the
 * "valueX" property and tells the listener the value is 0.
 */
package com.bosch.onsite.radial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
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

/**
 * A slider view like a thumbstick of a radial joystick.
 * 
 * Touching the background area will directly behave like touching the thumb 
 * slider in a MOVE action. This makes it possible to move the slider to any position
 * by clicking anywhere on the screen.
 * 
 * For auto reset set setResetAnimation(...)
 * 
 */
public class Slider extends View implements Slidable {

	public final static String TAG = "Slider";
	
	/**
	 * Orientation codes read from the sliderOrientation attribute; any value other than HORIZONTAL
	 * is laid out and handled as vertical.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	int mOrientation = HORIZONTAL;
	int mMinWidth = 24, mMaxWidth = 48, mMinHeight = 24, mMaxHeight = 48;
	/**
	 * mLength is the track length used only when measuring; the laid-out track takes whatever size
	 * the parent grants.
	 */
	int mLength = 200, mScaleWidth = 60, mBarWidth = 20, mTickLength = 40,
			mTickPadding = 5, mIconPadding = 15;
	float mTickWidth = 1;
	int mTickColor = Color.rgb(150, 150, 150);
	/**
	 * Number of intervals between ticks; the tick path holds mTickNumber + 1 lines, so both ends
	 * of the range get a tick.
	 */
	int mTickNumber = 8;
	boolean mTickStart = false, mTickEnd = false;
	boolean mDrawTicks = true;

	final Path mTickPath = new Path();

	Drawable mThumb, mThumbIcon, mScale, mBar, mStartDrawable, mEndDrawable;

	final Paint mTickPaint = new Paint();
	final Paint mThumbPaint = new Paint();
	final Rect mBounds = new Rect(), mInnerBounds = new Rect(),
			mThumbBounds = new Rect(), mTickBounds1 = new Rect(), 
			mTickBounds2 = new Rect();
	final RectF mSliderBounds = new RectF();
	final Rect mBarBounds = new Rect(), mStartBounds = new Rect(),
			mEndBounds = new Rect();

	final Rect mTmpBounds = new Rect();

	/**
	 * point where the press started
	 */
	final PointF mTouchStart = new PointF();

	/**
	 * indicates that thumb slider moves to the touch position just like dragging
	 * it when the main area below the slider is touched
	 */
	boolean mMoveToTouch = true;

	/**
	 * current slider value
	 */
	float mValue = 0;
	
	/**
	 * listener being notified when the slider position changed 
	 */
	private OnValueChangedListener mOnValueChangedListener;

	/**
	 * Scratch point reused by onDraw and isHit so that neither allocates an object per call.
	 */
	final PointF mPos = new PointF();
	boolean mResetToCenter = true;
	AnimatorSet mResetAnimation;
	/**
	 * the one animator that mResetAnimation plays, given the value at release as its start each time
	 */
	final ObjectAnimator mResetValue = ObjectAnimator.ofFloat(this, "valueX", 0f);
	/**
	 * True from a hit DOWN until UP or CANCEL; onMove only changes the value while it is set.
	 */
	boolean mIsMoving = false;

	/**
	 * Codes accepted by setResetAnimation and the resetInterpolator attribute; INTERPOLATOR_NONE
	 * (0) turns the reset animation off.
	 */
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

	public Slider(Context context) {
		this(context, null);
	}

	public Slider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes are read only when inflated from XML. The default reset duration is 1000 ms and
	 * the default interpolator is NONE, so by default the slider jumps straight back to 0 with no
	 * animation.
	 */
	public Slider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Slider);
			mOrientation = a.getInt(R.styleable.Slider_sliderOrientation, mOrientation);

			setThumb(a.getDrawable(R.styleable.Slider_thumb));
			setScale(a.getDrawable(R.styleable.Slider_scale));
			setBar(a.getDrawable(R.styleable.Slider_bar));
			setThumbIcon(a.getDrawable(R.styleable.Slider_thumbIcon));
			setStartIcon(a.getDrawable(R.styleable.Slider_startIcon));
			setEndIcon(a.getDrawable(R.styleable.Slider_endIcon));

			mResetToCenter = a.getBoolean(R.styleable.Slider_resetToCenter, mResetToCenter);
			final long duration = a.getInt(R.styleable.Slider_resetDuration, 1000);
			final int interp = a.getInt(R.styleable.Slider_resetInterpolator, INTERPOLATOR_NONE);
			// Called once every drawable has been set. A duration or interpolator of 0 or less
			// leaves mResetAnimation null.
			setResetAnimation(interp, duration);

			mIconPadding = a.getDimensionPixelOffset(R.styleable.Slider_iconPadding, mIconPadding);
			mTickPadding = a.getDimensionPixelOffset(R.styleable.Slider_tickPadding, mTickPadding);
			mScaleWidth = a.getDimensionPixelOffset(R.styleable.Slider_scaleWidth, mScaleWidth);
			mBarWidth = a.getDimensionPixelOffset(R.styleable.Slider_barWidth, mBarWidth);
			mTickLength = a.getDimensionPixelOffset(R.styleable.Slider_tickLength, mTickLength);

			a.recycle();
		}
		// This paint fills the plain rectangle that stands in for the thumb when no thumb drawable
		// is set.
		mThumbPaint.setColor(Color.rgb(0xff, 1100, 100));
		mThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		mTickPaint.setColor(mTickColor);
		mTickPaint.setStyle(Paint.Style.STROKE);
		mTickPaint.setAntiAlias(true);
	}

	// -----------------------------//
	// drawables ... //
	// -----------------------------//

	/**
	 * icon drawn on top of the thumb. can be <code>null</code>
	 * @param drawable
	 */
	public void setThumbIcon(Drawable drawable) {
		// Registering this view as callback lets an animated or changing drawable ask it to
		// redraw; verifyDrawable must accept the drawable for that to work.
		if (drawable != null)
			drawable.setCallback(this);
		mThumbIcon = drawable;
		invalidate();
	}
	
	/**
	 * drawable of the thumb, drawn at the current value position. can be <code>null</code>
	 * @param drawable
	 */
	public void setThumb(Drawable drawable) {
		if (drawable != null)
			drawable.setCallback(this);
		mThumb = drawable;
		invalidate();
	}

	/**
	 * draws a scale in the background. can be <code>null</code>
	 * @param drawable
	 */
	public void setScale(Drawable drawable) {
		if (drawable != null)
			drawable.setCallback(this);
		mScale = drawable;
		invalidate();
	}

	/**
	 * drawable in the background drawn on top of the scale and ticks. can be <code>null</code>
	 * @param drawable
	 */
	public void setBar(Drawable drawable) {
		if (drawable != null)
			drawable.setCallback(this);
		mBar = drawable;
		invalidate();
	}

	/**
	 * drawable at the start of the value range. can be <code>null</code>
	 * @param drawable
	 */
	public void setStartIcon(Drawable drawable) {
		if (drawable != null)
			drawable.setCallback(this);
		mStartDrawable = drawable;
		invalidate();
	}

	/**
	 * drawable at the end of the value range. can be <code>null</code>
	 * @param drawable
	 */
	public void setEndIcon(Drawable drawable) {
		if (drawable != null)
			drawable.setCallback(this);
		mEndDrawable = drawable;
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepts each of the six drawables this view may hold, so their invalidate and scheduling
		// requests are honoured.
		return who == mThumb || who == mThumbIcon || who == mScale
				|| who == mBar || who == mStartDrawable || who == mEndDrawable || super.verifyDrawable(who);
	}
	
	@Override
    protected void drawableStateChanged() {
        // Pushes the view's state, such as the pressed state set during a touch, to each stateful
        // drawable so it can show a pressed look.
        super.drawableStateChanged();
        int[] state = getDrawableState();
        if (mThumb != null && mThumb.isStateful())
            mThumb.setState(state);
        if (mScale != null && mScale.isStateful())
        	mScale.setState(state);
        if (mBar != null && mBar.isStateful())
        	mBar.setState(state);
        if (mThumbIcon != null && mThumbIcon.isStateful())
        	mThumbIcon.setState(state);
        if (mStartDrawable != null && mStartDrawable.isStateful())
        	mStartDrawable.setState(state);
        if (mEndDrawable != null && mEndDrawable.isStateful())
        	mEndDrawable.setState(state);
    }

	// -----------------------------//
	// Slidable Implementation ... //
	// -----------------------------//
	
	@Override
	public float getValueX() {
		return mValue;
	}

	@Override
	public float getValueY() {
		// The slider has one axis, so Y is always 0 and the Y setters do nothing.
		return 0;
	}

	@Override
	public void setValueX(float valueX) {
        // Clamps to [-1, 1]; for example, 1.4 becomes 1. The listener is not told here, so the
        // reset animation's frames reach only the drawing.
        if (valueX > 1f)
        	valueX = 1f;
        else if (valueX < -1f)
        	valueX = -1f;
		mValue = valueX;
		// postInvalidate rather than invalidate, so the call is also valid when the value is set
		// from a thread other than the UI thread.
		postInvalidate();
	}

	@Override
	public void setValueY(float valueY) {
	}

	@Override
	public void setValue(float valueX, float valueY) {
		setValueX(valueX);
	}

	@Override
	public void setOnValueChangedListener(OnValueChangedListener listener) {
		mOnValueChangedListener = listener;
	}
	
	// -----------------------------//
	// Slider Specific ... //
	// -----------------------------//

	/**
	 * set the animation with which the slider will performed when resetting.
	 * The slider automatically retrieves the initial position from the current position.
	 * 
	 * @param interpolatorType one of: 
	 * INTERPOLATOR_NONE, INTERPOLATOR_LINEAR, INTERPOLATOR_ACCELERATE, 
	 * INTERPOLATOR_DECELERATE, INTERPOLATOR_ACCELERATE_DECELERATE, INTERPOLATOR_ANTICIPATE, 
	 * INTERPOLATOR_OVERSHOOT, INTERPOLATOR_ANTICIPATE_OVERSHOOT, INTERPOLATOR_BOUNCE, 
	 * INTERPOLATOR_CYCLE
	 * @param duration
	 */
	public void setResetAnimation(int interpolatorType, long duration) {
		// Both duration and type must be positive, or the animation is dropped and a reset jumps
		// straight to 0. An existing set is reused, so a type above 9 keeps whatever interpolator
		// the set already had.
		if (duration > 0 && interpolatorType > 0) {
			if (mResetAnimation == null)
				mResetAnimation = new AnimatorSet();
			mResetAnimation.setDuration(duration);
			switch (interpolatorType) {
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
			case INTERPOLATOR_OVERSHOOT:
				mResetAnimation.setInterpolator(new OvershootInterpolator());
				break;
			case INTERPOLATOR_ANTICIPATE:
				mResetAnimation.setInterpolator(new AnticipateInterpolator());
				break;
			case INTERPOLATOR_ANTICIPATE_OVERSHOOT:
				mResetAnimation.setInterpolator(new AnticipateOvershootInterpolator());
				break;
			case INTERPOLATOR_BOUNCE:
				mResetAnimation.setInterpolator(new BounceInterpolator());
				break;
			case INTERPOLATOR_CYCLE:
				// A cycle of 1 makes the value swing out and back once over the duration, rather
				// than settling at the end point.
				mResetAnimation.setInterpolator(new CycleInterpolator(1f));
				break;
			}
		}
		else {
			mResetAnimation = null;
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {

		int width, height;
		// Along the axis the size is the track length plus each icon's width and padding. Across
		// the axis it is the scale width, or the bar plus two tick rows. With the defaults and no
		// scale: 20 + 2 * (5 + 40) = 110, raised to any taller icon or thumb.
		if (mOrientation == HORIZONTAL) {
			width = mLength + (mStartDrawable == null ? 0 : mStartDrawable.getIntrinsicWidth()+mIconPadding) 
							+ (mEndDrawable == null ? 0 : mEndDrawable.getIntrinsicWidth()+mIconPadding);
			height = mScale != null ? mScaleWidth : mBarWidth + 2 * (mTickPadding + mTickLength);
			if (mStartDrawable != null)
				height = Math.max(height, mStartDrawable.getIntrinsicHeight());
			if (mEndDrawable != null)
				height = Math.max(height, mEndDrawable.getIntrinsicHeight());
			if (mThumb != null)
				height = Math.max(height, mThumb.getIntrinsicHeight());
		}
		else {
			height = mLength + (mStartDrawable == null ? 0 : mStartDrawable.getIntrinsicHeight()+mIconPadding) 
							+ (mEndDrawable == null ? 0 : mEndDrawable.getIntrinsicHeight()+mIconPadding);
			width = mScale != null ? mScaleWidth : mBarWidth + 2 * (mTickPadding + mTickLength);
			if (mStartDrawable != null)
				width = Math.max(width, mStartDrawable.getIntrinsicWidth());
			if (mEndDrawable != null)
				width = Math.max(width, mEndDrawable.getIntrinsicWidth());
			if (mThumb != null)
				width = Math.max(width, mThumb.getIntrinsicWidth());
		}
		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or at-most measure spec from the parent override the wanted
		// size.
		setMeasuredDimension(
				resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec)
		);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// mBounds is in parent coordinates. mInnerBounds is in the view's own coordinates minus
		// padding, which is the frame that drawing and touch use.
		mBounds.set(left, top, right, bottom);
		mInnerBounds.set(
				getPaddingLeft(), getPaddingTop(),
				right - left - getPaddingRight(), bottom - top - getPaddingBottom()
		);

		final int centerX = mInnerBounds.centerX(), centerY = mInnerBounds.centerY();
		
		int ww, wh;
		// Thumb bounds are centred on (0,0) because onDraw translates the canvas to the thumb
		// position before drawing it.
		if (mThumb != null && mThumb.getIntrinsicWidth() > 0 && mThumb.getIntrinsicHeight() > 0) {
			ww = mThumb.getIntrinsicWidth() / 2;
			wh = mThumb.getIntrinsicHeight() / 2;
			mThumbBounds.set(-ww, -wh, ww, wh);
			mThumb.setBounds(mThumbBounds);
		}
		else if (mThumbIcon != null && mThumbIcon.getIntrinsicWidth() > 0 && mThumbIcon.getIntrinsicHeight() > 0) {
			ww = mThumbIcon.getIntrinsicWidth() / 2;
			wh = mThumbIcon.getIntrinsicHeight() / 2;
			mThumbBounds.set(-ww, -wh, ww, wh);
		} else {
			// Without a sized thumb or icon, the thumb fills the view's thickness with a 3:4
			// ratio. For example, a horizontal inner height of 100 gives wh = 50 and ww = (int)(3
			// * 50 / 4) = 37.
			wh = mInnerBounds.height() / 2;
			ww = mOrientation == HORIZONTAL ? (int) (3f * wh / 4) : mInnerBounds.width() / 2;
			wh = mOrientation != HORIZONTAL ? (int) (3f * ww / 4) : wh;
			mThumbBounds.set(-ww, -wh, ww, wh);
		}
		if (mThumbIcon != null && mThumbIcon.getIntrinsicWidth() > 0 && mThumbIcon.getIntrinsicHeight() > 0) {
			// The icon is at most half its own size on each side, and shrinks so it stays
			// mIconPadding inside the thumb's half-size. mStartBounds serves only as a temporary
			// rect here before the start icon uses it.
			int iw = Math.min(ww-mIconPadding, mThumbIcon.getIntrinsicWidth() / 2);
			int ih = Math.min(wh-mIconPadding, mThumbIcon.getIntrinsicHeight() / 2);
			mStartBounds.set(-iw, -ih, iw, ih);
			mThumbIcon.setBounds(mStartBounds);
		}
		if (mOrientation == HORIZONTAL) {
			// sr and er start at the track ends and move inward past each icon and its padding.
			// What is left between them is the bar.
			int sr = mInnerBounds.left, er = mInnerBounds.right;
			if (mStartDrawable != null) {
				int sw = mStartDrawable.getIntrinsicWidth(), sh = mStartDrawable.getIntrinsicHeight() / 2;
				mStartBounds.set(sr, centerY - sh, sr + sw, centerY + sh);
				// The inset shrinks the icon by the padding on every side, so the drawn icon is
				// smaller than the space reserved for it.
				mStartBounds.inset(mIconPadding, mIconPadding);
				mStartDrawable.setBounds(mStartBounds);
				sr += mIconPadding + sw;
			}
			if (mEndDrawable != null) {
				int ew = mEndDrawable.getIntrinsicWidth(), eh = mEndDrawable.getIntrinsicHeight() / 2;
				mEndBounds.set(er - ew, centerY - eh, er, centerY + eh);
				mEndBounds.inset(mIconPadding, mIconPadding);
				mEndDrawable.setBounds(mEndBounds);
				er -= mIconPadding + ew;
			}
			
			final int h = mBarWidth / 2;
			mBarBounds.set(sr, centerY - h, er, centerY + h);
			if (mBar != null)
				mBar.setBounds(mBarBounds);
			if (mScale != null)
				mScale.setBounds(mInnerBounds.left, centerY - mScaleWidth / 2, mInnerBounds.right, centerY + mScaleWidth / 2);

			// The thumb centre travels only between sr + ww and er - ww, which keeps the whole
			// thumb inside the bar at values -1 and 1.
			mSliderBounds.set(sr + ww, mInnerBounds.top, er - ww, mInnerBounds.bottom);
			// Upper tick row: from the scale's top edge plus padding (or the view's top) down to
			// just above the bar. The lower row mirrors it below the bar.
			mTickBounds1.set(
					sr + ww, mScale != null ? centerY - mScaleWidth / 2 + mTickPadding : mInnerBounds.top, 
					er - ww, centerY - h - mTickPadding
			);
			mTickBounds2.set(sr + ww, centerY + h + mTickPadding, er - ww, 
								mScale != null ? mScaleWidth / 2 + centerY - mTickPadding : mInnerBounds.bottom);
		}
		else {
			int sr = mInnerBounds.top, er = mInnerBounds.bottom;
			// In vertical mode the end icon sits at the top and the start icon at the bottom,
			// matching the value growing upward (+1 at the top).
			if (mEndDrawable != null) {
				int ew  = mEndDrawable.getIntrinsicWidth()/2, eh = mEndDrawable.getIntrinsicHeight();
				mEndBounds.set(centerX - ew, sr, centerX + ew, sr + eh);
				mEndBounds.inset(mIconPadding, mIconPadding);
				mEndDrawable.setBounds(mEndBounds);
				sr += mIconPadding + eh;
			}
			if (mStartDrawable != null) {
				int sw = mStartDrawable.getIntrinsicWidth()/2, sh = mStartDrawable.getIntrinsicHeight();
				mStartBounds.set(centerX - sw, er - sh, centerX + sw, er);
				mStartBounds.inset(mIconPadding, mIconPadding);
				mStartDrawable.setBounds(mStartBounds);
				er -= mIconPadding + sh;
			}
			
			
			final int w = mBarWidth / 2;
			mBarBounds.set(centerX - w, sr, centerX + w, er);
			if (mBar != null)
				mBar.setBounds(mBarBounds);
			if (mScale != null)
				mScale.setBounds(centerX - mScaleWidth / 2, mInnerBounds.top, centerX + mScaleWidth / 2, mInnerBounds.bottom);
	
			// As in horizontal mode, the thumb centre is kept half a thumb height inside each end
			// of the bar.
			mSliderBounds.set(mInnerBounds.left, sr + wh, mInnerBounds.right, er - wh);
			mTickBounds1.set(
					mScale != null ? centerX - mScaleWidth / 2 + mTickPadding : mInnerBounds.left, sr + wh, 
					centerX - w - mTickPadding, er - wh
			);
			mTickBounds2.set(centerX + w + mTickPadding, sr + wh,
								mScale != null ? mScaleWidth / 2 + centerX - mTickPadding : mInnerBounds.right, er - wh);
		}

		// The path is built in local coordinates starting at (0,0) and is sized from mTickBounds1
		// only. onDraw moves it into each tick rectangle, so both rows share one path. For
		// example, a horizontal row 160 px wide with 8 ticks gives dx = 20 and lines at x = 0, 20,
		// …, 160.
		mTickPath.reset();
		if (mTickNumber > 0) {
			float x = 0, y = 0, dx = 0, dy = 0, w = 0, h = 0;
			if (mOrientation == HORIZONTAL) {
				dx = mTickBounds1.width()/(float)mTickNumber;
				h = mTickBounds1.height();
			}
			else {
				dy = mTickBounds1.height()/(float)mTickNumber;
				w = mTickBounds1.width();
			}
			for (int i=0; i<=mTickNumber; ++i) {
				mTickPath.moveTo(x, y);
				mTickPath.lineTo(x+w, y+h);
				x += dx;
				y += dy;
			}
		}
	}
	
	/**
	 * Maps a value in [-1, 1] into the travel rectangle. For example, left 30 and width 200 give a
	 * centre of 130, so value 0.5 maps to x = 130 + 0.5 * 0.5 * 200 = 180. In vertical mode the
	 * sign is flipped, so positive values lie above the centre.
	 */
	private void valueToPoint(PointF pos) {
		if (mOrientation == HORIZONTAL) {
			pos.y = mSliderBounds.centerY();
			pos.x = mSliderBounds.centerX() + 0.5f * mValue * mSliderBounds.width();
		}
		else {
			pos.y = mSliderBounds.centerY() - 0.5f * mValue * mSliderBounds.height();
			pos.x = mSliderBounds.centerX();
		}
	}
	
	/**
	 * Inverse of valueToPoint: x = 180 in the rectangle above gives 2 * (180 - 130) / 200 = 0.5.
	 * Results are clamped, so a touch past either end pins the value at -1 or 1.
	 */
	private void pointToValue(float x, float y) {
		if (mOrientation == HORIZONTAL) {
			mValue = 2f * (x - mSliderBounds.centerX()) / mSliderBounds.width();
		}
		else {
			mValue = -2f * (y - mSliderBounds.centerY()) / mSliderBounds.height();
		}
		if (mValue > 1f)
			mValue = 1f;
		if (mValue < -1f)
			mValue = -1f;
	}

	/**
	 * override this method with values or drawables handling dynamic resizing of this component
	 * will be called before {@link #onDraw(Canvas)}
	 */
	protected void updateBounds() {
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Subclasses may move bounds here; anything they set is used by the drawing steps below in
		// the same frame.
		updateBounds();
		// Drawing order sets stacking: scale, both tick rows, bar, end icons, then the thumb and
		// its icon on top.
		if (mScale != null)
			mScale.draw(canvas);
		if (mDrawTicks) {
			// Each row translates to its own rectangle's top-left and restores afterwards, so the
			// shared path lands in the right place without being rebuilt.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(mTickBounds1.left, mTickBounds1.top);
			canvas.drawPath(mTickPath, mTickPaint);
			canvas.restore();
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(mTickBounds2.left, mTickBounds2.top);
			canvas.drawPath(mTickPath, mTickPaint);
			canvas.restore();
		}
		if (mBar != null)
			mBar.draw(canvas);
		if (mStartDrawable != null)
			mStartDrawable.draw(canvas);
		if (mEndDrawable != null)
			mEndDrawable.draw(canvas);

		canvas.save(Canvas.MATRIX_SAVE_FLAG);

		// The value is converted to a pixel position on every draw, so any change to mValue shows
		// on the next frame without further bookkeeping.
		valueToPoint(mPos);
		canvas.translate(mPos.x, mPos.y);
		if (mThumb != null)
			mThumb.draw(canvas);
		else
			canvas.drawRect(mThumbBounds, mThumbPaint);
		
		if (mThumbIcon != null)
			mThumbIcon.draw(canvas);
		
		canvas.restore();
	}

	/**
	 * true if touch is inside concrete hotspot
	 * @param x relative to view
	 * @param y relative to view
	 */
	public boolean isHit(float x, float y) {
		// With move-to-touch, any point inside the padded area counts as a hit, so tapping the
		// track jumps the thumb there. Otherwise only the thumb rectangle counts.
		if (mMoveToTouch) {
			return mInnerBounds.contains((int)x, (int)y);
		}
		else {
			valueToPoint(mPos);
			// The point is shifted into thumb-relative coordinates because mThumbBounds is centred
			// on the origin.
			x -= mPos.x;
			y -= mPos.y;
			mTmpBounds.set(mThumbBounds);
			return mThumbBounds.contains((int)x, (int)y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled slider returns false, so it takes no part in the gesture.
		if (!isEnabled())
			return false;
			
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A DOWN that misses returns false, so this view receives none of the gesture's later
			// events.
			if (isHit(event.getX(), event.getY())) {
				setPressed(true);
				// The value comes from the DOWN position at once, so a tap on the track moves the
				// thumb before any MOVE arrives.
				mTouchStart.set(event.getX(), event.getY());
				onStartMoving();
				onMove(event);
				invalidate();
			}
			else {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// keep touch from scrolling parent views
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// onMove returns false when no press was started, and then no redraw is requested.
			if (onMove(event))
				invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			onStopMoving();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			// The release point is applied before the reset, so the listener sees the final drag
			// value and then 0.
			onMove(event);
			if (!mIsMoving)
				performClick();
			onStopMoving();
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * called when the first touch event is down but no movement has been performed yet
	 */
	void onStartMoving() {
		// Stops a reset still running from the previous release, so the new touch is not
		// overwritten by animation frames.
		if (mResetAnimation != null && mResetAnimation.isRunning())
			mResetAnimation.cancel();
		mIsMoving = true;
	}

	/**
	 * called on DOWN, MOVE and UP events; updates the value while moving
	 * @param event
	 * @return true if the value was updated
	 */
	boolean onMove(MotionEvent event) {
		if (mIsMoving) {
			// The value comes from the absolute touch position, not from an offset to mTouchStart,
			// so the thumb centre jumps under the finger.
			pointToValue(event.getX(), event.getY());
				
			if (mOnValueChangedListener != null) 
				mOnValueChangedListener.onValueChanged(this, getValueX(), getValueY());

			return true;
		} else {
			return false;
		}
	}

	/**
	 * called when an UP or CANCEL event occurs after a DOWN event
	 */
	void onStopMoving() {
		if (mResetAnimation != null && mResetAnimation.isRunning())
			mResetAnimation.cancel();
		if (mResetToCenter) {
			if (mResetAnimation != null) {
				// The animator is given the current value as its start each time, so the reset
				// runs from where the thumb was released toward 0.
				mResetValue.setFloatValues(mValue, 0f);
				mResetAnimation.playTogether(mResetValue);
				mResetAnimation.start();
			}
			else
		        setValueX(0f);

	        // The listener receives 0 right away, even while the animation is still moving the
	        // thumb there, and gets no calls for the frames in between.
	        if (mOnValueChangedListener != null) 
	        	mOnValueChangedListener.onValueChanged(this, 0f, 0f);
		}
		// Cleared last, so MOVE events after the gesture, or a listener call made during the
		// reset, do not change the value.
		mIsMoving = false;
	}
	
}
