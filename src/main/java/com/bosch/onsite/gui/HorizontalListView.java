/*
 * Lays out adapter views left to right along a scroll offset. The position is kept in three
 * values: mOffset, plus mFirstPosition and mFirstLeft for the first child's adapter index and
 * content x. Drags change mOffset directly; a fling moves it through the Scroller by reposting
 * mFling each frame. Both request a layout, and layoutChildren then recycles children out of view
 * into mRecycled, adds new ones from the adapter, clamps the offset and places everything. A data
 * change first recycles all children.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that shows its adapter's views side by side and scrolls them horizontally by drag and
 * fling. Only the views in sight are kept; views that scroll out are handed back to the adapter as
 * convertView. A click on an item view is reported as an item click, so items that consume their
 * own touches only need to call performClick().
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position of the first child. */
	private int mFirstPosition = 0;
	/** Left edge of the first child, in pixels from the start of the content. */
	private int mFirstLeft = 0;
	/** How far the content is scrolled, in pixels. */
	private int mOffset = 0;
	/**
	 * Set by the observer; the next layout binds every child again from the adapter.
	 */
	private boolean mDataChanged = false;
	/**
	 * Views taken out of the list, handed to the adapter again as convertView whatever their item
	 * type.
	 */
	private final LinkedList<View> mRecycled = new LinkedList<View>();

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * How far a finger must move sideways, in pixels, before a drag starts.
	 */
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	/**
	 * Velocities in pixels per second: below the minimum no fling starts, and higher velocities
	 * are capped at the maximum.
	 */
	private final int mMaxFlingVelocity;
	private float mLastX;
	/**
	 * True while the finger drags the content; onInterceptTouchEvent and onTouchEvent both read
	 * and set it.
	 */
	private boolean mDragging = false;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The children are left alone here; onLayout rebuilds them during the next layout
			// pass.
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidated adapter is handled the same way as a changed one.
			onChanged();
		}
	};

	private final OnClickListener mChildClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The child's index plus mFirstPosition is its adapter position: for example, the
			// third child (index 2) with mFirstPosition 5 is position 7.
			int index = indexOfChild(v);
			// Guards against positions past the adapter's end, which can occur if the data shrank
			// before the next layout.
			if (mAdapter != null && index >= 0 && mFirstPosition + index < mAdapter.getCount()) {
				performItemClick(v, mFirstPosition + index, mAdapter.getItemId(mFirstPosition + index));
			}
		}
	};

	private final Runnable mFling = new Runnable() {
		@Override
		public void run() {
			// Returns false once the fling is over, which ends the chain of reposts.
			if (mScroller.computeScrollOffset()) {
				mOffset = mScroller.getCurrX();
				requestLayout();
				postOnAnimation(this);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mScroller = new Scroller(context);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Old children and recycled views belong to the previous adapter, so they are dropped
		// rather than reused.
		removeAllViewsInLayout();
		mRecycled.clear();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mOffset = 0;
		requestLayout();
	}

	/** The list has no selection. */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			// Every child goes back to the recycle list so the adapter binds it again with fresh
			// data.
			while (getChildCount() > 0) {
				recycle(0);
			}
			// If the first position no longer exists, the list goes back to the start; otherwise
			// the current offset is kept.
			if (mFirstPosition >= mAdapter.getCount()) {
				mFirstPosition = 0;
				mFirstLeft = 0;
				mOffset = 0;
			}
		}
		layoutChildren();
	}

	/**
	 * Drops the children scrolled out of sight, adds those scrolled in and places them all. The
	 * offset stops where the first item starts or the last one ends.
	 */
	private void layoutChildren() {
		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		final int count = mAdapter.getCount();
		// A negative offset comes from dragging or flinging past the start; it is clamped to 0 and
		// any fling is stopped.
		if (mOffset < 0) {
			mOffset = 0;
			mScroller.forceFinished(true);
		}
		// Drops leading children whose right edge is at or left of the offset. For example, with
		// children 100 wide, mFirstLeft 0 and offset 250, two children go, mFirstLeft becomes 200
		// and mFirstPosition grows by 2.
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mOffset) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			mFirstPosition++;
			recycle(0);
		}
		// right becomes the content x of the last child's right edge.
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		// Drops trailing children that start at or past the visible end, mOffset + width.
		while (getChildCount() > 0
				&& right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mOffset + width) {
			right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
		int position = mFirstPosition + getChildCount();
		// Appends items until the right edge reaches the visible end or the adapter runs out.
		while (right < mOffset + width && position < count) {
			View child = obtainView(position++, getChildCount());
			if (child == null) {
				break;
			}
			right += child.getMeasuredWidth();
		}
		// Prepends items while the first child starts right of the offset, as after scrolling
		// back.
		while (mFirstLeft > mOffset && mFirstPosition > 0) {
			View child = obtainView(mFirstPosition - 1, 0);
			if (child == null) {
				break;
			}
			mFirstPosition--;
			mFirstLeft -= child.getMeasuredWidth();
		}
		// All items are shown, the last one ends before the right edge, and the list is scrolled.
		// The offset is pulled back so the last item ends at the edge, or to 0 if the content is
		// narrower, and the layout runs again. For example, right 1000, width 400 and offset 700
		// give an offset of 600, after which the condition is false.
		if (mFirstPosition + getChildCount() >= count && right - mOffset < width && mOffset > 0) {
			mOffset = Math.max(0, right - width);
			mScroller.forceFinished(true);
			layoutChildren();
			return;
		}
		// Each child's left edge is the padding plus its content x minus the offset.
		int x = getPaddingLeft() + mFirstLeft - mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}

	private View obtainView(int position, int index) {
		// The adapter gets the oldest recycled view, or null when none is left.
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		if (child == null) {
			return null;
		}
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			// Default size: width from the child's own measurement, height filling the list.
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// Adds the child without requesting another layout pass during this one.
		addViewInLayout(child, index, lp, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Width is unconstrained so each child takes its own width. Height comes from the list's
		// inner height, combined with the child's layout height.
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
		// Set on every bind, replacing any click listener the adapter put on the view.
		child.setOnClickListener(mChildClick);
		return child;
	}

	private void recycle(int index) {
		// Queued before removal; the view keeps its old content until the adapter binds it again.
		mRecycled.offer(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	/** Takes the gesture from the item under the finger once it moves sideways. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			// A down during a running fling stops it and starts a drag at once, so the touch takes
			// hold of the content instead of reaching a child.
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Past the slop the gesture becomes a drag. Returning true then makes the framework
			// cancel the child's touch and send the rest of the gesture to onTouchEvent.
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
				// Resetting the last x here keeps the slop distance from being added as a jump in
				// the scroll.
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Covers touches that land on empty space, where no child took the down event.
			if (!mDragging && Math.abs(ev.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
			}
			if (mDragging) {
				// A finger moving left raises the offset: going from x 300 to x 280 scrolls 20
				// pixels further.
				mOffset += (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					// The velocity is negated because the offset moves against the finger. The
					// scroller may run up to Integer.MAX_VALUE, and layoutChildren stops the fling
					// at the content's end.
					mScroller.fling(mOffset, 0, -velocity, 0, 0, Integer.MAX_VALUE, 0, 0);
					postOnAnimation(mFling);
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// Released at the end of each gesture; trackVelocity obtains a new tracker on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Always consumes the event, so the list keeps receiving the gesture after a down on empty
		// space.
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}
}
