/*
 * Splits its area between a drawer, which is always the last child and sits against one edge, and
 * a center region that holds every other child, with a divider between them; mDividerPos is the
 * divider's distance from the drawer's edge. The constructor reads layout attributes, builds the
 * list of snap positions and picks the starting one, which the hosting context may supply.
 * onMeasure and onLayout size the children from that distance. updateBounds turns it into the
 * drawer, center, divider and handle rects that layout, drawing and touch handling share, and
 * onLayout reports them to the context's listener. In the resizable state, dragging the handle
 * moves the divider live through invalidate and onDraw, release snaps it to the nearest preset,
 * and a tap steps to the previous preset.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.onsite.R;

import java.util.ArrayList;

public class ResizableDrawerLayout extends ViewGroup {

    public static final String TAG = "ResizableLayout";

    /**
     * state collapsed: no handles are visible and the full container space is
     * available for the center view.
     * state fixed: the preset drawer position is shown without handles.
     * state resizable: handles are visible and drawer position can be changed
     * via drag and drop.
     */
    public static final int DRAWER_STATE_COLLAPSED = 0;
    public static final int DRAWER_STATE_FIXED = 1;
    public static final int DRAWER_STATE_RESIZABLE = 2;

    /**
     * Edge of the container the drawer sits on; the value is also used as the handle drawable's
     * level.
     */
    public static final int DRAWER_LEFT = 0;
    public static final int DRAWER_TOP = 1;
    public static final int DRAWER_RIGHT = 2;
    public static final int DRAWER_BOTTOM = 3;

    int mDrawerPosition = DRAWER_RIGHT;
    int mDrawerState = DRAWER_STATE_RESIZABLE;
    /**
     * Drawer thickness in pixels, measured from the drawer's edge of the container to the divider;
     * updateBounds clamps it between mHandleWidth and the opposite limit.
     */
    int mDividerPos = 200;
    int mHandleWidth = 32;
    int mDividerWidth = 3;
    /**
     * When true, the center region keeps the whole container and the drawer is placed over it
     * instead of beside it.
     */
    boolean mDividerOverlays = false;

    final Rect mContainerRect = new Rect();
    final Rect mDrawerRect = new Rect();
    final Rect mCenterRect = new Rect();
    final Rect mDividerRect = new Rect();
    final Rect mHandleRect = new Rect();
    final Rect mTmpChildRect = new Rect();

    /**
     * Window position of this view, filled by updateBounds and passed to the listener together
     * with the local rects.
     */
    final int[] mGlobalLocation = new int[2];
    final Rect mGlobalDrawerRect = new Rect();
    final Rect mGlobalCenterRect = new Rect();

    OnVideoAreaChangeListener mOnVideoAreaChangeListener;
    /**
     * Set while the listener is being called, so a nested onLayout does not notify it again.
     */
    boolean mBroadcasting = false;

    boolean mSnap = true;
    /**
     * Index into mSnapPositions of the current preset. The default 2 is the third entry; in the
     * fixed state that index is out of range, and the constructor resets it to 0.
     */
    int mSnapPosId = 2;

    /**
     * mIsTouched is set by a down on the handle; mIsResizing is set once that touch has moved or
     * been held long enough to count as a drag.
     */
    boolean mIsResizing = false;
    boolean mIsTouched = false;
    /**
     * Down position, used only to decide when a touch becomes a drag.
     */
    float mStartX, mStartY;
    int mOldDividerPos = mDividerPos;

    Drawable mHandle;

    LinearGradient mEdgeShader;

    int mDividerColor = Color.argb(255, 255, 100, 100);
    int mDrawerBgColor = Color.argb(100, 100, 100, 100);

    final Paint mTmpPaint = new Paint();

    Matrix mEdgeMatrix = new Matrix();

    /**
     * Preset drawer thicknesses in pixels, built once in the constructor; the order matters
     * because taps step through them by index.
     */
    final ArrayList<SnapPos> mSnapPositions = new ArrayList<SnapPos>();

    public ResizableDrawerLayout(Context context) {
        this(context, null);
    }

    public ResizableDrawerLayout(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    /**
     * Reads the layout attributes, then builds the snap positions in pixels and picks the starting
     * preset; any attribute that is not set keeps the field default.
     */
    public ResizableDrawerLayout(Context context, AttributeSet set,
            int defStyle) {
        super(context, set, defStyle);

        Drawable handle = null;
        boolean dividerWidthSet = false;
        boolean dividerColorSet = false;
        if (set != null) {
            TypedArray a = context.obtainStyledAttributes(set,
                    R.styleable.ResizableDrawerLayout);
            mDrawerPosition = a.getInt(R.styleable.ResizableDrawerLayout_drawerPosition, mDrawerPosition);
            mDrawerState = a.getInt(R.styleable.ResizableDrawerLayout_drawerState, mDrawerState);
            mSnap = a.getBoolean(R.styleable.ResizableDrawerLayout_snap, mSnap);
            mSnapPosId = a.getInt(R.styleable.ResizableDrawerLayout_snapPosition, mSnapPosId);
            handle = a.getDrawable(R.styleable.ResizableDrawerLayout_drawerHandle);
            mDividerWidth = a.getDimensionPixelOffset(R.styleable.ResizableDrawerLayout_dividerWidth, mDividerWidth);
            // hasValue is checked separately so that a width given in the layout is not rescaled
            // below and a color given there is not replaced by the resource default.
            dividerWidthSet = a.hasValue(R.styleable.ResizableDrawerLayout_dividerWidth);
            mDividerColor = a.getColor(R.styleable.ResizableDrawerLayout_dividerColor, mDividerColor);
            dividerColorSet = a.hasValue(R.styleable.ResizableDrawerLayout_dividerColor);
            a.recycle();
        }

        // Only the resizable state draws anything itself, so only then is the view flagged as
        // drawing.
        if (mDrawerState == DRAWER_STATE_RESIZABLE) {
            setWillNotDraw(false);
        }
        else {
            setWillNotDraw(true);
        }

        // isInEditMode is true in the layout preview tool, where fixed pixel presets are used
        // instead of resource lookups.
        if (!isInEditMode()) {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final Configuration config = getResources().getConfiguration();

            // The fixed state has a single preset: 266 dp without overlay.
            if (mDrawerState == DRAWER_STATE_FIXED) {
                mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 266, metrics), false));
            }
            else {
                // For top and bottom drawers the largest preset is the screen height, which
                // updateBounds clamps to the container height, so with overlay the drawer covers
                // the whole area. At density 2 the other presets are 282 and 152 pixels.
                if (mDrawerPosition == DRAWER_BOTTOM || mDrawerPosition == DRAWER_TOP) {
                    mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics), true));
                    mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 141, metrics), false));
                    mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 76, metrics), false));
                }
                else {
                    // Side drawers get 266, 176 and 76 dp, the first one overlaying the center; at
                    // density 2 that is 532, 352 and 152 pixels.
                    mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 266, metrics), true));
                    mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 176, metrics), false));
                    mSnapPositions.add(new SnapPos((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 76, metrics), false));
                }
            }

            // The handle and divider width defaults are taken as dp and scaled to pixels here; in
            // edit mode they stay in raw pixels. A divider width from the layout is already in
            // pixels.
            mHandleWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, mHandleWidth, metrics);
            if (!dividerWidthSet) {
                mDividerWidth = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDividerWidth,
                                metrics);
            }

            if (handle == null) {
                mHandle = getResources().getDrawable(R.drawable.drawer_handle);
            }
            else {
                mHandle = handle;
            }

            // The level, 0 to 3, follows the drawer side, so a level-aware drawable can show a
            // different image per side.
            mHandle.setLevel(mDrawerPosition);

            if (!dividerColorSet) {
                mDividerColor = getResources().getColor(R.color.Resizer);
            }
            mDrawerBgColor = getResources().getColor(R.color.Gray50A5);
        }
        else {
            // In the preview the presets are raw pixels in ascending order, with the overlaying
            // one last.
            mSnapPositions.add(new SnapPos(76, false));
            mSnapPositions.add(new SnapPos(176, false));
            mSnapPositions.add(new SnapPos(206, true));
        }

        // Vertical gradient from half-transparent black to transparent over one divider width,
        // repeated; updateBounds rotates and moves it for each side through mEdgeMatrix.
        mEdgeShader = new LinearGradient(0.0f, 0.0f, 0.0f,
                mDividerWidth, Color.argb(128, 0, 0, 0), Color.argb(0, 0, 0,
                        0), Shader.TileMode.REPEAT);

        // A hosting context that implements the listener receives layout updates and may supply
        // the last used preset index; a negative index keeps the default.
        if (context instanceof OnVideoAreaChangeListener) {
            mOnVideoAreaChangeListener = (OnVideoAreaChangeListener) context;

            int snapPos = mOnVideoAreaChangeListener.getLastSnapPos();
            if (snapPos >= 0) {
                mSnapPosId = snapPos;
            }
        }

        // An out-of-range index falls back to the first preset; with snapping off, the divider
        // keeps its default of 200 pixels and no overlay.
        if (mSnap && !mSnapPositions.isEmpty()) {
            if (mSnapPosId >= mSnapPositions.size()) {
                mSnapPosId = 0;
            }

            SnapPos s = mSnapPositions.get(mSnapPosId);
            mDividerPos = s.mPos;
            mDividerOverlays = s.mOverlay;
        }
    }

    /**
     * Returning true while resizable makes children delay their pressed state, since a touch here
     * may turn into a drag.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return (mDrawerState == DRAWER_STATE_RESIZABLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        final int widthMaxSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMaxSize = MeasureSpec.getSize(heightMeasureSpec);

        // The last child is measured against the drawer size and the others against the remainder
        // minus the divider. Example: width 1280, divider 532, divider width 6 gives the drawer
        // 532 and the center 742, both AT_MOST. An overlaid center keeps the full size, as it is
        // laid out.
        int w0 = widthMaxSize;
        int w1 = widthMaxSize;
        int h0 = heightMaxSize;
        int h1 = heightMaxSize;
        switch (mDrawerPosition) {
            case DRAWER_LEFT:
            case DRAWER_RIGHT:
                w0 = mDividerPos;
                if (!mDividerOverlays) {
                    w1 = widthMaxSize - mDividerPos - mDividerWidth;
                }
                break;
            case DRAWER_TOP:
            case DRAWER_BOTTOM:
                // Capped at the height, as updateBounds caps it (the widest entry is the screen's).
                h0 = Math.min(mDividerPos, heightMaxSize);
                if (!mDividerOverlays) {
                    h1 = heightMaxSize - h0 - mDividerWidth;
                }
                break;
        }

        int maxWidth = 0;
        int maxHeight = 0;
        int childState = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            int widthMeasureSpecSize = MeasureSpec.makeMeasureSpec(w1,
                    MeasureSpec.AT_MOST);
            int heightMeasureSpecSize = MeasureSpec.makeMeasureSpec(h1,
                    MeasureSpec.AT_MOST);
            if (i == count - 1) {
                widthMeasureSpecSize = MeasureSpec.makeMeasureSpec(w0,
                        MeasureSpec.AT_MOST);
                heightMeasureSpecSize = MeasureSpec.makeMeasureSpec(h0,
                        MeasureSpec.AT_MOST);

            }

            // Let the child view measure.
            measureChild(child, widthMeasureSpecSize, heightMeasureSpecSize);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());

            childState = combineMeasuredStates(childState,
                    child.getMeasuredState());
        }

        // The view takes the full size its specs allow, because resolveSizeAndState is given the
        // spec size itself, whatever the children measured. Only the children's too-small flags
        // are merged, with the height flags shifted into the height bits.
        setMeasuredDimension(
                resolveSizeAndState(widthMaxSize, widthMeasureSpec,
                        childState),
                resolveSizeAndState(heightMaxSize, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Turns mContainerRect and mDividerPos into the drawer, center, divider and handle rects.
     * onLayout must set mContainerRect first, and onDraw calls this again so that a drag shown by
     * invalidate alone is reflected.
     */
    private void updateBounds() {
        getLocationInWindow(mGlobalLocation);

        mDrawerRect.set(mContainerRect);
        mCenterRect.set(mContainerRect);
        mDividerRect.set(mContainerRect);

        // Example with width 1280 and a 64-pixel handle width: side drawers stay within 64..1216,
        // while top and bottom drawers may reach the full height, so a screen-height preset fills
        // the container.
        int maxDividerPos = mContainerRect.width() - mHandleWidth;
        if (mDrawerPosition == DRAWER_TOP || mDrawerPosition == DRAWER_BOTTOM) {
            maxDividerPos = mContainerRect.height();
        }
        mDividerPos = Math.min(mDividerPos, maxDividerPos);
        mDividerPos = Math.max(mDividerPos, mHandleWidth);

        // In the collapsed state all three rects stay equal to the container, so the drawer child
        // and the center children each get the full area.
        if (mDrawerState != DRAWER_STATE_COLLAPSED) {
            switch (mDrawerPosition) {
                case DRAWER_LEFT:
                    // The divider lies inside the drawer's last mDividerWidth pixels, and the
                    // center starts one divider width past the drawer. Example for a left drawer
                    // with pos 532 and width 6: drawer 0..532, divider 526..532, center from 538.
                    mDrawerRect.right = mContainerRect.left + mDividerPos;
                    mDividerRect.left = mContainerRect.left + mDividerPos - mDividerWidth;
                    mDividerRect.right = mContainerRect.left + mDividerPos;
                    if (!mDividerOverlays) {
                        mCenterRect.left = mContainerRect.left + mDividerPos + mDividerWidth;
                    }

                    // Rotates the gradient so it runs across the divider for this side and moves
                    // its origin onto the divider.
                    mEdgeMatrix.setRotate(90.0f);
                    mEdgeMatrix.postTranslate(mDividerRect.left, 0.0f);
                    break;
                case DRAWER_TOP:
                    mDrawerRect.bottom = mContainerRect.top + mDividerPos;
                    mDividerRect.top = mContainerRect.top + mDividerPos - mDividerWidth;
                    mDividerRect.bottom = mContainerRect.top + mDividerPos;
                    if (!mDividerOverlays) {
                        mCenterRect.top = mContainerRect.top + mDividerPos + mDividerWidth;
                    }

                    mEdgeMatrix.setRotate(180.0f);
                    mEdgeMatrix.postTranslate(0.0f, mDividerRect.bottom);
                    break;
                case DRAWER_RIGHT:
                    // Example with container 0..1280, pos 532 and width 6: drawer 748..1280,
                    // divider 748..754 inside the drawer, center 0..742.
                    mDrawerRect.left = mContainerRect.right - mDividerPos;
                    mDividerRect.right = mContainerRect.right - mDividerPos + mDividerWidth;
                    mDividerRect.left = mContainerRect.right - mDividerPos;
                    if (!mDividerOverlays) {
                        mCenterRect.right = mContainerRect.right - mDividerPos - mDividerWidth;
                    }

                    mEdgeMatrix.setRotate(-90.0f);
                    mEdgeMatrix.postTranslate(mDividerRect.left, 0.0f);
                    break;
                case DRAWER_BOTTOM:
                    mDrawerRect.top = mContainerRect.bottom - mDividerPos;
                    mDividerRect.bottom = mContainerRect.bottom - mDividerPos + mDividerWidth;
                    mDividerRect.top = mContainerRect.bottom - mDividerPos;
                    if (!mDividerOverlays) {
                        mCenterRect.bottom = mContainerRect.bottom - mDividerPos - mDividerWidth;
                    }

                    mEdgeMatrix.setRotate(0.0f);
                    mEdgeMatrix.postTranslate(0.0f, mDividerRect.top);
                    break;
            }

            if (mDrawerState == DRAWER_STATE_RESIZABLE && mHandle != null) {
                // These are halves of the intrinsic size, so an odd size loses a pixel; for
                // example, 33 gives hw 16 and a 32-pixel box.
                int hw = mHandle.getIntrinsicWidth() / 2;
                int hh = mHandle.getIntrinsicHeight() / 2;
                // The handle sits on the drawer side of the divider and is one handle tall. It
                // ends half a handle above the divider's bottom for side drawers, or half a handle
                // before its right end for top and bottom drawers. While touched it shifts one
                // divider width further into the drawer.
                switch (mDrawerPosition) {
                    case DRAWER_LEFT:
                        mHandleRect.left = mDividerRect.right - hw * 2;
                        mHandleRect.right = mDividerRect.right;
                        mHandleRect.top = mDividerRect.bottom - hh * 3;
                        mHandleRect.bottom = mDividerRect.bottom - hh;

                        if (mIsTouched) {
                            mHandleRect.offset(-mDividerWidth, 0);
                        }
                        break;
                    case DRAWER_TOP:
                        mHandleRect.left = mDividerRect.right - hw * 3;
                        mHandleRect.right = mDividerRect.right - hw;
                        mHandleRect.top = mDividerRect.bottom - hh * 2;
                        mHandleRect.bottom = mDividerRect.bottom;

                        if (mIsTouched) {
                            mHandleRect.offset(0, -mDividerWidth);
                        }
                        break;
                    case DRAWER_RIGHT:
                        mHandleRect.left = mDividerRect.left;
                        mHandleRect.right = mDividerRect.left + hw * 2;
                        mHandleRect.top = mDividerRect.bottom - hh * 3;
                        mHandleRect.bottom = mDividerRect.bottom - hh;

                        if (mIsTouched) {
                            mHandleRect.offset(mDividerWidth, 0);
                        }
                        break;
                    case DRAWER_BOTTOM:
                        mHandleRect.left = mDividerRect.right - hw * 3;
                        mHandleRect.right = mDividerRect.right - hw;
                        mHandleRect.top = mDividerRect.top;
                        mHandleRect.bottom = mDividerRect.top + hh * 2;

                        if (mIsTouched) {
                            mHandleRect.offset(0, mDividerWidth);
                        }
                        break;
                }

                // mHandleRect is only filled here; in other states or without a handle it stays
                // empty, so hit tests on it never match.
                mHandle.setBounds(mHandleRect);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int width = r - l;
        final int height = b - t;

        // The container is the view's own area minus padding, in local coordinates, and
        // updateBounds splits it.
        mContainerRect.set(getPaddingLeft(), getPaddingTop(), width -
                getPaddingRight(), height - getPaddingBottom());

        updateBounds();

        // The listener gets the window offset, the preset index and the drawer and center rect
        // objects themselves, so their contents change on the next layout.
        if (mOnVideoAreaChangeListener != null && !mBroadcasting) {
            mBroadcasting = true;
            mOnVideoAreaChangeListener.onVideoAreaChanged(
                    mGlobalLocation[0], mGlobalLocation[1], mSnapPosId,
                    mDrawerRect, mCenterRect);
            mBroadcasting = false;
        }

        // Place all the child views.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // The last child always takes the drawer rect and every other child the center rect,
            // so center children overlap. A GONE last child leaves the drawer area empty instead
            // of passing its rect on.
            if (i == count - 1) {
                mTmpChildRect.set(mDrawerRect);
            }
            else {
                mTmpChildRect.set(mCenterRect);
            }

            if (child.getVisibility() != View.GONE) {
                child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right,
                        mTmpChildRect.bottom);
            }
        }
    }

    /**
     * A preset: drawer thickness in pixels, and whether the center is overlaid at that size.
     */
    class SnapPos {
        int mPos;
        boolean mOverlay;

        public SnapPos(int pos, boolean overlay) {
            mPos = pos;
            mOverlay = overlay;
        }
    }

    /**
     * Applies preset posId and wraps out-of-range ids: past the end goes to 0, negative goes to
     * the last entry, so with three presets -1 becomes 2. The click plays when posId differs from
     * the current index before wrapping.
     */
    protected void snapToPos(int posId) {
        if (mSnapPositions.isEmpty()) {
            return;
        }

        if (posId != mSnapPosId) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        mSnapPosId = posId;

        if (mSnapPosId >= mSnapPositions.size()) {
            mSnapPosId = 0;
        }
        if (mSnapPosId < 0) {
            mSnapPosId = mSnapPositions.size() - 1;
        }

        SnapPos nextPos = mSnapPositions.get(mSnapPosId);
        mDividerPos = nextPos.mPos;
        mDividerOverlays = nextPos.mOverlay;
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        // Takes the gesture from the children when a down lands on the handle, and for every event
        // while a handle touch is active, so children never see the drag.
        return (mIsTouched || mIsResizing || (action == MotionEvent.ACTION_DOWN && mHandleRect
                .contains((int) ev.getX(), (int) ev.getY())));
    }

    public boolean onTouchEvent(MotionEvent e) {
        // Only the resizable state handles touches itself.
        if (mDrawerState != DRAWER_STATE_RESIZABLE) {
            return super.onTouchEvent(e);
        }

        final int action = MotionEventCompat.getActionMasked(e);
        final float x = e.getX();
        final float y = e.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mIsResizing = false;
                mIsTouched = false;

                // A down outside the handle falls through to default handling; on the handle, the
                // parent is told not to intercept so it cannot take over the drag.
                if (mHandleRect.contains((int) x, (int) y)) {
                    requestDisallowInterceptTouchEvent(true);

                    mIsTouched = true;
                    mStartX = x;
                    mStartY = y;
                    mOldDividerPos = mDividerPos;
                    invalidate();
                    return true;
                }
            }
                break;
            // Cancel is handled like up, so a cancelled gesture still snaps or steps.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (mIsTouched) {
                    requestDisallowInterceptTouchEvent(false);

                    if (mIsResizing) {
                        if (mSnap) {
                            // Picks the nearest preset by absolute distance, ties keeping the
                            // earlier one. Presets 532, 352 and 152 with a drop at 300 give
                            // distances 232, 52 and 148, so index 1.
                            int best = 100000;
                            int bestId = 0;
                            for (int i = 0; i < mSnapPositions.size(); i++) {
                                SnapPos s = mSnapPositions.get(i);
                                int diff = Math.abs(s.mPos - mDividerPos);
                                if (diff < best) {
                                    best = diff;
                                    bestId = i;
                                }
                            }

                            // snap to nearest pos.
                            snapToPos(bestId);
                        }
                        else {
                            // Without snapping, the dragged position stays and a fresh layout
                            // applies it.
                            requestLayout();
                            invalidate();
                        }
                    }
                    else {
                        // A touch that never became a drag counts as a click and steps to the
                        // previous preset index, wrapping from 0 to the last; with three presets
                        // that runs 2, 1, 0, 2.
                        performClick();
                        // snap to next pos.
                        snapToPos(mSnapPosId - 1);
                    }

                    mIsResizing = false;
                    if (mIsTouched) {
                        mIsTouched = false;
                        invalidate();
                    }

                    return true;
                }
            }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mIsTouched) {
                    if (!mIsResizing) {
                        float dx = x - mStartX;
                        float dy = y - mStartY;
                        final long dt = e.getEventTime() - e.getDownTime();
                        // The touch becomes a drag after moving more than 10 pixels (squared
                        // distance over 100) or 1.5 seconds after the down.
                        if ((dx * dx + dy * dy) > 100L || dt > 1500L) {
                            mIsResizing = true;
                        }
                    }

                    if (mIsResizing) {
                        // The divider follows the touch, measured from the drawer's edge of the
                        // whole view without subtracting padding; for a right drawer, width 1280
                        // and x 900 give 380.
                        switch (mDrawerPosition) {
                            case DRAWER_LEFT:
                                mDividerPos = (int) x;
                                break;
                            case DRAWER_TOP:
                                mDividerPos = (int) y;
                                break;
                            case DRAWER_RIGHT:
                                mDividerPos = getWidth() - (int) x;
                                break;
                            case DRAWER_BOTTOM:
                                mDividerPos = getHeight() - (int) y;
                                break;
                        }
                        // Only a redraw here: onDraw recomputes the rects, so the handle, divider
                        // and drawer shading follow the finger while the children keep their
                        // layout until release.
                        invalidate();
                    }
                    return true;
                }
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * Runs before the children are drawn, so children over these areas paint on top; only the
     * resizable state draws anything.
     */
    public void onDraw(Canvas c) {
        super.onDraw(c);

        if (mDrawerState == DRAWER_STATE_RESIZABLE) {
            updateBounds();

            // While dragging, the target drawer area is shaded with the translucent background
            // color.
            if (mIsResizing) {
                mTmpPaint.setColor(mDrawerBgColor);
                c.drawRect(mDrawerRect, mTmpPaint);
            }

            if (mDrawerState == DRAWER_STATE_RESIZABLE && mHandle != null) {
                mHandle.draw(c);
            }

            // A touched divider is filled solid; otherwise the rotated shadow gradient is drawn.
            // The shader is cleared afterwards because the same paint is reused for solid fills.
            if (mIsTouched) {
                mTmpPaint.setColor(mDividerColor);
                c.drawRect(mDividerRect, mTmpPaint);
            }
            else {
                mTmpPaint.setShader(mEdgeShader);
                mEdgeShader.setLocalMatrix(mEdgeMatrix);

                c.drawRect(mDividerRect, mTmpPaint);

                mTmpPaint.setShader(null);
            }
        }
    }
}
