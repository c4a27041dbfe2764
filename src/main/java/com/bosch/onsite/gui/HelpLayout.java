/*
 * HelpLayout is a full-size overlay that shows help bubbles, as TextViews, next to target areas on
 * screen. Each bubble's LayoutParams carries a HelpTargetResolver, which finds the target's
 * rectangle each time it is needed, and a position constant. onLayout places each bubble beside
 * its target, shifts it into bounds and nudges it away from bubbles placed earlier. onDraw then
 * draws a connecting line from each target to its bubble. Tapping a bubble passes it to
 * HelpAnimator, which owns two extra centered items. A touch that reaches the layout itself hides
 * the overlay.
 */
package com.bosch.onsite.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.onsite.R;

import java.util.ArrayList;

public class HelpLayout extends ViewGroup {
	static public final String TAG = "HelpLayout";
	
	// constants to specify the position of an help item relative to the target area
	public static final int POSITION_RIGHT = 0;
	/**
	 * Position values are used by the switches in onLayout and onDraw; any other value matches no
	 * case there.
	 */
	public static final int POSITION_ABOVE = 1;
	public static final int POSITION_LEFT = 2;
	public static final int POSITION_BELOW = 3;
	public static final int POSITION_ONTOP = 4;

	/**
	 * Both animation items are children from init onward and are re-added by clear(). They are
	 * handed to HelpAnimator and laid out at the center, outside the overlap list.
	 */
	private TextView mAniItem1 = null;
	private TextView mAniItem2 = null;
	private HelpAnimator mAnimator = null;
	/**
	 * Static items keep a null tag (see createHelpItem), so tapping them calls focus with null.
	 */
	private OnClickListener mHelpItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				HelpText help = (HelpText)v.getTag();
				focus((TextView)v, help);
			}
		}
	};
	/**
	 * The horizontal-line paint has its gradient along y, so the colour varies across the stroke's
	 * thickness; the vertical-line paint's gradient runs along x for the same reason.
	 */
	private Paint mLinePaintH;
	private Paint mLinePaintV;
	/**
	 * The initial 100 is replaced in init by a one-line item's height plus a tenth, e.g. 40 + 4 =
	 * 44. Half of it is the gap to the target, and the whole of it is the overlap nudge step.
	 */
	private int mLineHeight = 100;
	
	/* temporary rects to avoid overhead due to RECT allocation inside onLayout and onDraw */
	private final Rect mTmpChildRect = new Rect();
	/**
	 * mTmpTargetRect is filled by resolveTargetPosition; both rects are overwritten by every child
	 * in onLayout and onDraw.
	 */
	private final Rect mTmpTargetRect = new Rect();
	
	/**
	 * List of already placed rectangles, so we won't place another item 
	 * overlapping them.
	 * 
	 * This is allocated once, so that it is reused for each onLayout().
	 * 
	 */
	private final ArrayList<Rect> mRects = new ArrayList<Rect>();
	
	public HelpLayout(Context context) {
		super(context);
		init();
	}
	
	public HelpLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The ScrollingMovementMethod lets text of up to 100 lines scroll inside the bubble.
	 * Expandable items get the expand icon and keep the tag. Other items get the static icon and a
	 * null tag.
	 */
	private TextView createHelpItem (String sText, boolean bExpandable, Object tag) {
		final TextView tv = new TextView(getContext()); 
		tv.setBackgroundResource(R.drawable.help_item_bg);
		
		tv.setText(sText);
		tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Inverse);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setMaxLines(100);
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setOnClickListener(mHelpItemClickListener);
		
		if (bExpandable) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_help_expand, 0);
			tv.setTag(tag);
		}
		else {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_help_static, 0);
			tv.setTag(null);
		}
		
		return tv;		
	}
	
	public HelpLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		// The paints are built first, then the dummy items are added so they can be measured.
		setBackgroundResource(R.color.HelpBg);
		
		mLinePaintH = new Paint();
		mLinePaintH.setColor(getResources().getColor(R.color.Blue100));
		mLinePaintH.setAntiAlias(true);
		mLinePaintH.setStrokeWidth(getResources().getDimension(R.dimen.help_line_width));
		mLinePaintH.setShader(new LinearGradient(0, 0, 0, getResources().getDimension(R.dimen.help_line_width),
				getResources().getColor(R.color.Blue100), getResources().getColor(R.color.Blue50), Shader.TileMode.MIRROR));		
		mLinePaintH.setStrokeCap(Paint.Cap.ROUND);
		
		mLinePaintV = new Paint(mLinePaintH);
		mLinePaintV.setShader(new LinearGradient(0, 0, getResources().getDimension(R.dimen.help_line_width), 0, 
				getResources().getColor(R.color.Blue100), getResources().getColor(R.color.Blue50), Shader.TileMode.MIRROR));		
		mLinePaintV.setStrokeCap(Paint.Cap.ROUND);
		
		mAniItem1 = createHelpItem("Dummy1", false, null);
		mAniItem2 = createHelpItem("Dummy2", false, null);
		addView(mAniItem1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mAniItem2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// A spec of 0 is UNSPECIFIED, so the item takes its natural single-line size, which sets
		// mLineHeight.
		mAniItem1.measure(0,0);
		mLineHeight = mAniItem1.getMeasuredHeight() + (mAniItem1.getMeasuredHeight()/10);
		
		// The animator is created only after both items are children of this layout.
		mAnimator = new HelpAnimator(this, mAniItem1, mAniItem2);		
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		// Returning false shows a child's pressed state at once, without the delay used in
		// scrolling containers.
		return false;
	}
	
	/**
	 * Every help item is removed. The two animation items are re-added with fresh params that have
	 * no target, so the main loop of onLayout gives them zero size before they are re-placed at
	 * the center.
	 */
	public void clear() {
		removeAllViews();
		addView(mAniItem1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mAniItem2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout always takes the full size it is offered rather than wrapping its children.
		// Children are measured only so that onLayout can read their sizes.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int childState = 0;
		
		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				childState = combineMeasuredStates(childState, child.getMeasuredState());
			}
		}

		//force measurement for the animation items (to get the calculations right in the HelpAnimator),
		//otherwise it might fail calculation height-dependent values with height=0.
		measureChild(mAniItem1, widthMeasureSpec, heightMeasureSpec);
		measureChild(mAniItem2, widthMeasureSpec, heightMeasureSpec);
				
		setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),
				resolveSize(heightSize, heightMeasureSpec));
	}

	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The list is cleared on each pass, so earlier children keep their spot and later ones are
		// nudged around them.
		mRects.clear();
		final int count = getChildCount();
		int x, y, w, h, dx, dy;
		final int pad = mLineHeight/2;
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
								
				// If there is no target, it cannot be resolved, or its area is empty, the bubble
				// gets a zero-size rect.
				if (lp != null && 
						lp.target != null &&
						lp.target.resolveTargetPosition(mTmpTargetRect) &&
						mTmpTargetRect.width() > 0 && 
						mTmpTargetRect.height() > 0) {
					
					int min_width = child.getMeasuredWidth();
					int min_height = child.getMeasuredHeight();
					
					// Example, POSITION_RIGHT: target (100,200,300,260), child 150x40, pad 22
					// gives left 322, top 230-20 = 210, and rect (322,210,472,250).
					switch (lp.position) {
					case POSITION_RIGHT:						
						mTmpChildRect.left = mTmpTargetRect.right+pad;
						mTmpChildRect.top = mTmpTargetRect.centerY() - min_height/2;
						break;
					case POSITION_ABOVE:
						mTmpChildRect.left = mTmpTargetRect.centerX() - min_width/2;
						mTmpChildRect.top = mTmpTargetRect.top-min_height-pad;
						break;
					case POSITION_LEFT:
						mTmpChildRect.left = mTmpTargetRect.left-min_width-pad;
						mTmpChildRect.top = mTmpTargetRect.centerY() - min_height/2;
						break;
					case POSITION_BELOW:
						mTmpChildRect.left = mTmpTargetRect.centerX() - min_width/2;
						mTmpChildRect.top = mTmpTargetRect.bottom+pad;
						break;
					case POSITION_ONTOP:
						mTmpChildRect.left = mTmpTargetRect.centerX() - min_width/2;
						mTmpChildRect.top = mTmpTargetRect.centerY() - min_height/2;
						break;
					}

					mTmpChildRect.right = mTmpChildRect.left + min_width;
					mTmpChildRect.bottom = mTmpChildRect.top + min_height;
					
					/*---- check screen boundaries ----*/
					dx = dy = 0;
					// An overflow on one side becomes a shift: e.g. right = r+30 gives dx = -30.
					// If left and right both overflow, the right edge is first set to r and then
					// the whole rect is moved by the left shift; the same holds vertically.
					if (mTmpChildRect.left < 0) {
						dx = 0-mTmpChildRect.left;
					}
					if (mTmpChildRect.top < 0) {
						dy = 0-mTmpChildRect.top;
					}
					if (mTmpChildRect.right > r) {
						if (dx != 0) {
							mTmpChildRect.right = r;
						}
						else {
							dx = r-mTmpChildRect.right;
						}
					}
					if (mTmpChildRect.bottom > b) {
						if (dy != 0) {
							mTmpChildRect.bottom = b;
						}
						else {
							dy = b-mTmpChildRect.bottom;
						}
					}
					mTmpChildRect.offset(dx, dy);
					
					/*---- check already placed items (try to avoid overlaps) ---*/
					for (Rect rc : mRects) {
						if (Rect.intersects(rc, mTmpChildRect)) {
							dx = dy = 0;
							switch (lp.position) {
							case POSITION_ABOVE:
								dy = -mLineHeight;
								break;
							case POSITION_BELOW:
								dy = mLineHeight;
								break;
							case POSITION_LEFT:
								dx = -mLineHeight;
								break;
							case POSITION_RIGHT:
								dx = mLineHeight;
								break;
							case POSITION_ONTOP:
								dy = mLineHeight;
								break;
							}
							mTmpChildRect.offset(dx, dy);
						}
					}
					
					/*---- add current item to the list of placed items ----*/
					mRects.add(new Rect(mTmpChildRect));
					
					/*---- perform layout ----*/
					child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);
				}
				else {
					child.layout(0, 0, 0, 0); //keep invisible
				}
			}
		}
		/*---- place the animation items (not within mRects list, because in the center) ---*/
		x = getWidth()/2;
		y = getHeight()/2;
		w = mAniItem1.getMeasuredWidth()/2;
		h = mAniItem1.getMeasuredHeight()/2;
		mTmpChildRect.set(x-w, y-h, x+w, y+h);
		mAniItem1.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);		
		w = mAniItem2.getMeasuredWidth()/2;
		h = mAniItem2.getMeasuredHeight()/2;
		mTmpChildRect.set(x-w, y-h, x+w, y+h);
		mAniItem2.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Showing brings the overlay to the front and lays it out again, so targets are resolved
		// at their current places. Hiding resets the animator and restores the alpha of every
		// child to 1.
		super.setVisibility(visibility);
		switch (visibility) {
		case VISIBLE:
			bringToFront();
			requestLayout();
			invalidate();
			break;
		case INVISIBLE:
		case GONE:
			mAnimator.reset();
			for (int i = 0, c = getChildCount(); i < c; i++) {
				View v = getChildAt(i);
				v.setAlpha(1);
			}			
		}		
	}
	
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only touches that no child consumed arrive here; they hide the overlay and are consumed.
		setVisibility(GONE);
		return true;
	}
	
	/**
	 * With short text, the bubble is expandable, shows the short text and carries both texts. With
	 * a null short text, it is static and shows the long text. A nonzero id becomes the bubble's
	 * id. Returns this so calls can be chained.
	 */
	public HelpLayout addItem(String sShort, String sLong, LayoutParams params, int id) {
		final TextView tv;
		if (sShort != null) {
			tv = createHelpItem(sShort, true, new HelpText(sShort, sLong));
		}
		else {
			tv = createHelpItem(sLong, false, new HelpText(sShort, sLong));
		}
		if (id != 0) {
			tv.setId(id);
		}
		addView(tv, params);
		return this;
	}

	public HelpLayout addItem(String sShort, String sLong, ViewGroup v, int id, int relPos) {
		// The target is looked up under v by id, and the same id is also given to the bubble.
		return addItem(sShort, sLong, new LayoutParams(v, id, relPos), id);		
	}
	
	/**
	 * relX and relY are fractions of the target's width and height; see OffsetViewHelp.
	 */
	public HelpLayout addItem(String sShort, String sLong, ViewGroup v, int id, 
			float relX, float relY, int relPos) {
		return addItem(sShort, sLong, 
				new LayoutParams(v, id, relX, relY, relPos), id);
	}
	
	public HelpLayout addItem(String sShort, String sLong, Menu menu, int id, int relPos) {
		return addItem(sShort, sLong, new LayoutParams(menu, id, relPos), id);		
	}
	
	/**
	 * Passes id 0, so the bubble keeps its default id.
	 */
	public HelpLayout addItem(String sShort, String sLong, Rect rc, int relPos) {
		return addItem(sShort, sLong, new LayoutParams(rc, relPos), 0);		
	}
	
	public void focus(TextView tv, HelpText help) {
		// The tapped bubble is raised first. With help text, the long text is written into the
		// animator's next view before the animation starts from the tapped bubble.
		tv.bringToFront();
		if (help == null) {
			mAnimator.animate(null);			
		}
		else {
			final TextView tvAni = (TextView)mAnimator.getNextView();
			tvAni.setText(help.mLong);
			mAnimator.animate(tv);
		}
		
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// View.draw calls onDraw before drawing children, so the lines end up beneath the bubbles.
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE || child.getAlpha() == 0) {
				continue;
			}
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();				
			// Items whose target has no area are not placed by onLayout, so they get no line either.
			if (lp != null && 
					lp.target != null &&
					lp.target.resolveTargetPosition(mTmpTargetRect) &&
					mTmpTargetRect.width() > 0 &&
					mTmpTargetRect.height() > 0) {	
				//get rect of the layout item (if layed out)
				child.getGlobalVisibleRect(mTmpChildRect);
				
				Paint p = mLinePaintH;
				int x0 = mTmpTargetRect.centerX();
				int y0 = mTmpTargetRect.centerY();				
				// The line starts one fifth inside the target on the side that faces the bubble.
				// E.g. target width 200 and POSITION_RIGHT give x0 = right - 40.
				int w0of = mTmpTargetRect.width()/5;
				int h0of = mTmpTargetRect.height()/5;
				int x1 = mTmpChildRect.centerX();
				int y1 = mTmpChildRect.centerY();
				
				// Setting y1 = y0 makes the line horizontal and x1 = x0 makes it vertical, so it
				// runs level from the target's center line to the bubble.
				switch (lp.position) {
				case POSITION_RIGHT:						
					x0 = mTmpTargetRect.right-w0of;
					p = mLinePaintH;
					y1 = y0;
					break;
				case POSITION_ABOVE:
					y0 = mTmpTargetRect.top+h0of;
					p = mLinePaintV;
					x1 = x0;
					break;
				case POSITION_LEFT:
					x0 = mTmpTargetRect.left+w0of;
					p = mLinePaintH;
					y1 = y0;
					break;
				case POSITION_BELOW:
					y0 = mTmpTargetRect.bottom-h0of;
					p = mLinePaintV;
					x1 = x0;
					break;
				case POSITION_ONTOP:
					//no connecting line for items placed on top of their target
					continue;
				}
									
				canvas.drawLine(x0, y0, x1, y1, p);
			}
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// These overrides make every child carry this class's LayoutParams, so the casts in
		// onLayout and onDraw hold. Converted params copy only the size and have no target.
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override	
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	
	
	/**
	 * The defaults are ONTOP with no target, so a child built with these alone is laid out at zero
	 * size.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int position = POSITION_ONTOP;
		public HelpTargetResolver target = null;


		public LayoutParams(int width, int height) {
			super(width, height);
		}
		

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}


		/**
		 * The other constructors wrap their arguments in a resolver and delegate here.
		 */
		public LayoutParams(HelpTargetResolver target, int relPos) {
			super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.target = target;
			position = relPos;
		}		
		
		
		public LayoutParams(Rect rc, int relPos) {
			this(new AreaHelp(rc), relPos);
		}
		
		
		
		public LayoutParams(ViewGroup v, int id, int relPos) {
			this(new ViewHelp(v, id), relPos);
		}
		
		
		public LayoutParams(ViewGroup v, int id, float relX, float relY, int relPos) {
			this(new OffsetViewHelp(v, id, relX, relY), relPos);
		}
				
		
		public LayoutParams(Menu menu, int id, int relPos) {
			this(new MenuHelp(menu, id), relPos);
		}
		
	}
	
	/**
	 * The view is found anew on each call, so placement follows the current layout. The method
	 * returns false if the root is null, no view has the id, or the view has no visible area.
	 */
	public static class ViewHelp implements HelpTargetResolver {
		final ViewGroup mRoot;
		final int mId;
		
		public ViewHelp(ViewGroup root, int targetId) {
			super();
			mRoot = root;
			mId = targetId;
		}


		@Override
		public boolean resolveTargetPosition(Rect dst) {
			if (mRoot != null) {
				View target = mRoot.findViewById(mId);
				if (target != null) {
					return target.getGlobalVisibleRect(dst);
				}
			}
			return false;
		}
	}
	
	public static class OffsetViewHelp extends ViewHelp {
		
		final float mRelX, mRelY;
		
		public OffsetViewHelp(ViewGroup rootView, int id, float relX, float relY) {
			super(rootView, id);
			
			mRelX = relX;
			mRelY = relY;
		}
		
		/**
		 * Each axis with a positive fraction shrinks to a 1-pixel line at that fraction. E.g.
		 * target (100,0,300,50) with relX 0.25 gives left 150 and right 151. Fractions of 0 or
		 * less leave that axis unchanged.
		 */
		@Override
		public boolean resolveTargetPosition(Rect dst) {
			boolean res = super.resolveTargetPosition(dst);
			if (res) {
				final int w = dst.width();
				final int h = dst.height();
				
				if (mRelX > 0) {
					dst.left=(int)(dst.left + mRelX * w);
					dst.right=dst.left+1;
				}
				if (mRelY > 0) {
					dst.top=(int)(dst.top + mRelY * h);
					dst.bottom=dst.top+1;
				}
			}
			return res;
		}
	}

	
	/**
	 * Only items that have an action view can be located. Other items return false, so their
	 * bubble is laid out at zero size.
	 */
	public static class MenuHelp implements HelpTargetResolver {
		final Menu mMenu;
		final int mId;
		
		public MenuHelp(Menu menu, int targetId) {
			super();
			mMenu = menu;
			mId = targetId;
		}
		
		@Override
		public boolean resolveTargetPosition(Rect dst) {
			if (mMenu != null) {
				MenuItem it = mMenu.findItem(mId);
				if (it != null) {
					View v = it.getActionView();
					if (v != null) {
						return v.getGlobalVisibleRect(dst);
					}
				}
			}
			return false;
		}
	}
	
	
	/**
	 * The caller's Rect is kept as given and copied into dst on each call. An empty rect still
	 * returns true, but onLayout then gives the bubble zero size.
	 */
	public static class AreaHelp implements HelpTargetResolver {
		final Rect mRect;

		public AreaHelp(Rect rc) {
			super();
			mRect = rc;
		}	

		@Override
		public boolean resolveTargetPosition(Rect dst) {
			if (mRect != null) {
				dst.set(mRect);
				return true;
			}
			return false;
		}
	}
	
	public static interface HelpTargetResolver {
		/**
		 * Fills dst and returns true when the target can be located.
		 */
		boolean resolveTargetPosition(Rect dst);
	}

	/**
	 * Only mLong is read, by focus; mShort is stored with it.
	 */
	private class HelpText {
		public String mShort;
		public String mLong;
		
		public HelpText(String shortText, String longText) {
			this.mShort = shortText;
			this.mLong = longText;
		}
		
	}
}
