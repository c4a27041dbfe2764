/*
 * A clickable radial element that reacts only to touches hitting its shape, tracks its own pressed
 * state and draws itself shifted or shrunk while pressed. The constructor fills in a default
 * two-colour gradient fill and a 1 px border when the layout attributes give neither, then builds
 * the paints with initPaint. onTouchEvent decides the pressed state from isHit and the inherited
 * handling, and onDraw applies the pressed transform before the inherited drawing.
 */
package com.bosch.onsite.radial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.onsite.R;

public class RadialButton extends RadialElement {

	public static final String TAG = "RadialButton";

	private boolean mIsPressed = false;

	public RadialButton(Context context) {
		this(context, null);
	}

	public RadialButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			final TypedArray styled = context.obtainStyledAttributes(attrs,
					R.styleable.RadialButton);

			// Default fill when no gradient colors are given
			if (!styled.hasValue(R.styleable.RadialButton_gradientColor1)
					&& !styled.hasValue(R.styleable.RadialButton_gradientColor2)) {
				mClrGrad1 = Color.argb(255, 98, 140, 178);
				mClrGrad2 = Color.argb(255, 0, 59, 106);
				mDrawFill = true;
			}

			// Default border when no outline is given
			if (!styled.hasValue(R.styleable.RadialButton_lineColor)
					&& !styled.hasValue(R.styleable.RadialButton_lineWidth)) {
				mClrLine = Color.argb(255, 195, 195, 196);
				mLineWidth = 1f;
				mDrawBorder = true;
			}

			styled.recycle();
		}

		setClickable(true);

		initPaint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bRet = false;

		boolean isPressed = mIsPressed;
		// Once pressed, events are still handled after they leave the hit area, so lifting outside
		// still clears the press; a miss while unpressed only makes sure the state is false.
		if (isHit(event) || isPressed) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isPressed = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				isPressed = false;
			}

			bRet = super.onTouchEvent(event);
		} else {
			isPressed = false;
		}

		// Only a real change updates the View's pressed state and redraws, which avoids a redraw
		// on every move.
		if (isPressed != mIsPressed) {
			mIsPressed = isPressed;
			super.setPressed(mIsPressed);
			invalidate();
		}

		return bRet;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsPressed) {
			// A centre button shrinks to 95% around its middle; any other button's canvas moves by
			// 8 times mToCenter before the inherited drawing.
			if (mIsCenter) {
				canvas.scale(0.95f, 0.95f, getWidth() / 2, getHeight() / 2);
			} else {
				canvas.translate(8f * mToCenter.x, 8f * mToCenter.y);
			}
		}

		super.onDraw(canvas);
	}
}
