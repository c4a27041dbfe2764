package com.bosch.onsite.radial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Checkable;

import com.bosch.onsite.R;

/**
 * Slider that collapses its track when idle and expands on touch. It also works as a checkable
 * toggle.
 */
public class JogDial extends Slider implements Checkable, CheckNotifier {
  /** Animation type: collapse animation. */
  public static final int COLLAPSE_ANIMATION = 0;
  /** Animation type: expand animation. */
  public static final int EXPAND_ANIMATION = 1;
  /** Animation type: reset animation of the thumb slider. */
  public static final int RESET_ANIMATION = 255;

  public static final String TAG = "JogDial";

  /**
   * Merged into the drawable state while checked, so state selectors can show a checked look.
   */
  private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

  /** If JogDial is checkable. */
  boolean mCheckable = true;

  /** If JogDial is currently in checked state. */
  boolean mChecked = false;

  /** If JogDial should collapse when the user stops touching it. */
  boolean mCollapseOnTouchEnd = true;

  /** If JogDial should expand when the user touches it. */
  boolean mExpandOnTouch = true;

  /**
   * The collapse delay.
   * In milliseconds.
   */
  int mCollapseDelay = 500;

  /**
   * The expand delay.
   * In milliseconds
   */
  int mExpandDelay = 100;

  /**
   * Duration of the collapse animation.
   * In milliseconds
   */
  int mCollapseDuration = 500;

  /**
   * Duration of the expand animation.
   * In milliseconds
   */
  int mExpandDuration = 500;

  /** If the thumb slider is collapsed. */
  boolean mCollapsed = false;

  /**
   * The collapse state of the JogDial. A value between 0 and 1.
   * 0 means fully collapsed
   * 1 means fully expanded
   * 0,5 means half collapsed
   */
  float mCollapseState = 0.6F;

  /** The listener to notify if the checked state changes. */
  private OnCheckedChangeListener mOnCheckedChangeListener;

  /** Whether the checked state listener is currently being notified. */
  private boolean mBroadcasting = false;

  /** Animation set for collapse and expand. */
  final AnimatorSet[] mAnimation = new AnimatorSet[2];

  /** The animator each set plays, given the current collapse state as its start each time. */
  final ObjectAnimator mCollapseAnimator = ObjectAnimator.ofFloat(this, "collapseState", 0f),
      mExpandAnimator = ObjectAnimator.ofFloat(this, "collapseState", 1f);

  /**
   * Sets the size of the lock region.
   * Set to one half of the thumb slider width when the bounds are updated.
   * In pixels.
   */
  float mLockSize = 0;

  /** Temporary variable used to resize the drawables */
  private final Rect mTmpBounds = new Rect();
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  public JogDial(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    if (attrs != null) {
      final TypedArray appearance = context.obtainStyledAttributes(
          attrs, R.styleable.JogDial);

      // The collapsed attribute overrides the 0.6 default state.
      mCollapsed = appearance.getBoolean(R.styleable.JogDial_dialCollapsed, mCollapsed);

      if (mCollapsed)
        mCollapseState = 0; // collapsed
      else
        mCollapseState = 1; // expanded

      mCheckable = appearance.getBoolean(R.styleable.JogDial_dialCheckable, mCheckable);
      mChecked = appearance.getBoolean(R.styleable.JogDial_dialChecked, mChecked);

      // A checked dial is always made checkable.
      if (mChecked) {
        mCheckable = true;
      }

      mCollapseOnTouchEnd = appearance.getBoolean(R.styleable.JogDial_collapseOnTouchEnd, mCollapseOnTouchEnd);
      mExpandOnTouch = appearance.getBoolean(R.styleable.JogDial_expandOnTouch, mExpandOnTouch);

      mCollapseDelay = appearance.getInteger(R.styleable.JogDial_collapseDelay, mCollapseDelay);
      mExpandDelay = appearance.getInteger(R.styleable.JogDial_expandDelay, mExpandDelay);

      long duration = appearance.getInteger(R.styleable.JogDial_collapseDuration, mCollapseDuration);
      // Interpolator type 1 (linear) is the default. Type 0 or a duration of 0 disables the
      // animation.
      int interpolatorType = appearance.getInteger(R.styleable.JogDial_collapseInterpolator, INTERPOLATOR_LINEAR);
      setAnimation(COLLAPSE_ANIMATION, interpolatorType, duration);

      duration = appearance.getInteger(R.styleable.JogDial_expandDuration, mExpandDuration);
      interpolatorType = appearance.getInteger(R.styleable.JogDial_expandInterpolator, INTERPOLATOR_LINEAR);
      setAnimation(EXPAND_ANIMATION, interpolatorType, duration);

      appearance.recycle();
    }

    mMoveToTouch = false;

    setFocusable(true);
    setClickable(true);

    // This collapses even when the attributes asked for an expanded start. With a collapse
    // animation it animates from the current state.
    if (mCollapseOnTouchEnd)
      collapse();
  }

  /**
   * {@inheritDoc}
   */
  public JogDial(Context context) {
    // With null attributes no animation sets exist, so expand and collapse jump straight to their
    // end state.
    this(context, null);
  }

  /**
   * {@inheritDoc}
   */
  public JogDial(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Add animation of specified type
   * @param which COLLAPSE_ANIMATION (0), EXPAND_ANIMATION (1) or RESET_ANIMATION (255)
   * @param interpolatorType interpolator type, 0 means the animation is disabled
   * @param duration animation duration in milisec, 0 means the animation is disabled
   */
  public void setAnimation(int which, int interpolatorType, long duration) {
    // Any value other than RESET_ANIMATION indexes mAnimation, so it must be 0 or 1.
    if (which == RESET_ANIMATION) {
      super.setResetAnimation(interpolatorType, duration);
    } else {
      if (duration > 0 && interpolatorType > 0) {
        if (mAnimation[which] == null) {
          mAnimation[which] = new AnimatorSet();
        }

        switch (interpolatorType) {
          case INTERPOLATOR_LINEAR:
            mAnimation[which].setInterpolator(new LinearInterpolator());
            break;
          case INTERPOLATOR_ACCELERATE:
            mAnimation[which].setInterpolator(new AccelerateInterpolator());
            break;
          case INTERPOLATOR_DECELERATE:
            mAnimation[which].setInterpolator(new DecelerateInterpolator());
            break;
          case INTERPOLATOR_ACCELERATE_DECELERATE:
            mAnimation[which].setInterpolator(new AccelerateDecelerateInterpolator());
            break;
          case INTERPOLATOR_ANTICIPATE:
            mAnimation[which].setInterpolator(new AnticipateInterpolator());
            break;
          case INTERPOLATOR_OVERSHOOT:
            mAnimation[which].setInterpolator(new OvershootInterpolator());
            break;
          case INTERPOLATOR_ANTICIPATE_OVERSHOOT:
            mAnimation[which].setInterpolator(new AnticipateOvershootInterpolator());
            break;
          case INTERPOLATOR_BOUNCE:
            mAnimation[which].setInterpolator(new BounceInterpolator());
            break;
          case INTERPOLATOR_CYCLE:
            mAnimation[which].setInterpolator(new CycleInterpolator(1));
            break;
          // Types above 9 keep whatever interpolator the set already has.
          case INTERPOLATOR_NONE:
          default:
            // none interpolator
            break;
        }
      } else {
        // Dropping the set makes expand() and collapse() set the end state directly.
        mAnimation[which] = null;
      }
    }
  }

  /**
   * Stop current animation (if any is playing)
   */
  public void cancelAnimation() {
    // Only the two slots are cancelled; the reset animation belongs to Slider.
    for (int i = 0; i < 2; i++) {
      if (mAnimation[i] != null && mAnimation[i].isRunning())
        mAnimation[i].cancel();
    }
  }

  /**
   * Gets the collapse state.
   *
   * @return the collapse state
   */
  public float getCollapseState() {
    return mCollapseState;
  }

  /**
   * Sets the collapse state.
   * Change the state of the specified JogDial.
   * from 0 (collapsed) to 1 (expanded)
   *
   * @param v Collapse state
   */
  public void setCollapseState(float v) {
    if (v > 1) v = 1;
    else if (v < 0) v = 0;

    mCollapseState = v;
    postInvalidate();
  }

  /**
   * Expands the JogDial.
   */
  public void expand() {
    mCollapsed = false;

    cancelAnimation();

    if (mAnimation[EXPAND_ANIMATION] != null) {
      // The repeated start value holds the current state for the first half of the duration before
      // moving to 1.
      mExpandAnimator.setFloatValues(mCollapseState, mCollapseState, 1);
      mAnimation[EXPAND_ANIMATION].play(mExpandAnimator);
      mAnimation[EXPAND_ANIMATION].start();
    } else {
      setCollapseState(1);
    }
  }

  /**
   * Collapse the JogDial.
   */
  public void collapse() {
    mCollapsed = true;

    cancelAnimation();

    if (mAnimation[COLLAPSE_ANIMATION] != null) {
      mCollapseAnimator.setFloatValues(mCollapseState, mCollapseState, 0);
      mAnimation[COLLAPSE_ANIMATION].play(mCollapseAnimator);
      mAnimation[COLLAPSE_ANIMATION].start();
    } else {
      setCollapseState(0);
    }
  }

  /**
   * Toogles the collapse state.
   * If is collapsed will expand, or viceversa.
   *
   * @return the State collapsed or not.
   */
  public boolean toogleCollapsed() {
    if (mCollapsed){
      expand();
    }else{
      collapse();
    }
    // Returns the state after toggling.
    return mCollapsed;
  }

  /**
   * Toogles the expanded state.
   * If is expanded will collapse, or viceversa
   *
   * @return the State expanded or not.
   */
  public boolean toogleExpanded(){
    return !toogleCollapsed();
  }

  /**
   * Checks if is JogDial is expanded.
   *
   * @return true, if is expanded
   */
  public boolean isExpanded() {
    return !mCollapsed;
  }

  /**
   * Checks if is JogDial is collapsed.
   *
   * @return true, if is collapsed
   */
  public boolean isCollapsed() {
    return mCollapsed;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean performClick() {
    // A checkable dial's checked state flips before super.performClick(), so click listeners see
    // the new value.
    if (mCheckable)
      toggle();
    playSoundEffect(SoundEffectConstants.CLICK);
    return super.performClick();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void toggle() {
    setChecked(!mChecked);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isChecked() {
    return mChecked;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setChecked(boolean checked) {
    // Setting the same value does nothing and notifies no one.
    if (mChecked != checked) {
      mChecked = checked;
      refreshDrawableState();

      // Avoid infinite recursions if setChecked() is called from a listener
      if (mBroadcasting) {
        return;
      }

      mBroadcasting = true;
      if (mOnCheckedChangeListener != null) {
        mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
      }
      mBroadcasting = false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    mOnCheckedChangeListener = listener;
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is reserved so state_checked fits when merged.
    final int[] drawableState = super.onCreateDrawableState(extraSpace+1);

    if (isChecked()) {
      JogDial.mergeDrawableStates(drawableState, JogDial.CHECKED_STATE_SET);
    }

    return drawableState;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
  }

  @Override
  protected void updateBounds() {
    // Tick alpha rises from 0 at state 0.5 to 255 at state 1, e.g. 127 at 0.75. Ticks are not
    // drawn at or below 0.5.
    mTickPaint.setAlpha((int) ((mCollapseState - 0.5F)*2 * 0xFF));
    if(mCollapseState > 0.5F){
      mDrawTicks = true;
    } else{
      mDrawTicks = false;
    }

    int offX = 0, offY = 0;

    if(mOrientation == HORIZONTAL){
      // Each end shrinks by half the slider length times the collapsed fraction. A 200 px slider
      // at state 0.25 gives 75 px per side.
      offX = (int) (mSliderBounds.width() * 0.5F * (1 - mCollapseState));
    } else{
      offY = (int) (mSliderBounds.height() * 0.5F * (1 - mCollapseState));
    }

    mTmpBounds.set(mInnerBounds);
    // Centers a band mScaleWidth thick across the dial. An inner height of 100 with scale width 40
    // insets 30 on each side.
    mTmpBounds.inset(mOrientation == HORIZONTAL ? 0 : (mInnerBounds.width() - mScaleWidth) / 2, mOrientation == HORIZONTAL ? (mInnerBounds.height() - mScaleWidth) / 2 : 0);
    mTmpBounds.inset(offX, offY);

    if (mScale != null) {
      mScale.setBounds(mTmpBounds);
    }

    // A drag must travel more than half the thumb width before it counts as a move.
    mLockSize = mThumbBounds.width() / 2;

    if (mBar != null) {
      mTmpBounds.set(mBarBounds);
      mTmpBounds.inset(offX, offY);
      mBar.setBounds(mTmpBounds);
    }

    if (mStartDrawable != null){
      mTmpBounds.set(mStartBounds);
      // The start and end drawables shift by the same offset in opposite directions.
      mTmpBounds.offset(offX, -offY);
      mStartDrawable.setBounds(mTmpBounds);
    }

    if (mEndDrawable != null) {
      mTmpBounds.set(mEndBounds);
      mTmpBounds.offset(-offX, offY);
      mEndDrawable.setBounds(mTmpBounds);
    }
  }

  @Override
  void onStartMoving() {
    super.onStartMoving();
    // Moving starts only once the touch leaves the lock region
    mIsMoving = false;

    cancelAnimation();

    if(mExpandOnTouch)
      expand();
  }

  @Override
  boolean onMove(MotionEvent ev) {
    // Once travel along the dial's axis passes the lock region, moving stays set for the rest of
    // the touch. Orientations other than 0 and 1 never set it.
    if( mOrientation == HORIZONTAL && Math.abs(mTouchStart.x - ev.getX()) > mLockSize)
      mIsMoving = true;
    else if (mOrientation == VERTICAL && Math.abs(mTouchStart.y - ev.getY()) > mLockSize)
      mIsMoving = true;

    return super.onMove(ev);
  }

  @Override
  void onStopMoving() {
    super.onStopMoving();

    // Collapses when the touch ends.
    if(mCollapseOnTouchEnd)
      collapse();
  }
}
