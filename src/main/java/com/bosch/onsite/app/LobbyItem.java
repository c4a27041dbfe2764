/*
 * A lobby tile that inflates lobby_item and keeps references to its front frame, reflection frame,
 * label and thumbnail view. It shows one LobbyDevice at a time. setDevice clears the thumbnail and
 * asks the shared ThumbFetcher to load the new device's image into it. setHover animates the front
 * frame and its reflection together.
 */
package com.bosch.onsite.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.bitmap.RecyclingImageView;
import com.bosch.onsite.bitmap.ThumbFetcher;
import com.bosch.onsite.engine.LobbyDevice;

/**
 * One camera tile of the lobby list: the device name over its thumbnail, which the
 * <code>ThumbFetcher</code> loads.
 */
public class LobbyItem extends FrameLayout {

  public static final String TAG = "LobbyItem";

  ThumbFetcher mThumbFetcher;
  LobbyDevice mDevice;  // associated device
  FrameLayout mTopFrame;
  FrameLayout mReflection;
  TextView mLabel;
  RecyclingImageView mThumbView;

  public LobbyItem(Context ctx, ThumbFetcher thumbFetcher) {
    super(ctx);
    mThumbFetcher = thumbFetcher;

    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is false and addView follows, so the inflated LinearLayout is this frame's only
    // child.
    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.lobby_item, this, false);

    mTopFrame = (FrameLayout) ll.findViewById(R.id.lobby_item_front);
    mReflection = (FrameLayout) ll.findViewById(R.id.lobby_item_reflection);
    mLabel = (TextView) ll.findViewById(R.id.lobby_item_label);
    mThumbView = (RecyclingImageView) ll.findViewById(R.id.lobby_item_thumb);

    addView(ll);
  }

  /**
   * Devices are compared by reference; the same device keeps its thumbnail.
   */
  public void setDevice(LobbyDevice device) {
    if (mDevice == device) {
      return;
    }
    mDevice = device;
    // Cleared first, so a null device leaves no old thumbnail. The label then keeps its previous
    // text.
    mThumbView.setImageBitmap(null);
    if (mDevice != null) {
      mLabel.setText(mDevice.mName);
      mThumbFetcher.loadImage(mDevice, mThumbView);
    }
  }

  /**
   * Hover shrinks the tile to 0.925 and release returns it to 1.0, over 100 ms, from the current
   * scale.
   */
  public void setHover(boolean bHover) {
    // Starting from the current scale lets a release in mid-animation run back smoothly, for
    // example from 0.96 to 1.0, instead of jumping to the start value.
    final float s0 = mTopFrame.getScaleX();
    final float s1 = bHover ? 0.925f : 1.0f;

    AnimatorSet scaleHoverAnim = new AnimatorSet();
    scaleHoverAnim.setDuration(100);
    scaleHoverAnim.setInterpolator(new LinearInterpolator());
    // The reflection gets the front frame's start and end values, so the two frames stay in step
    // even if their scales had drifted apart.
    scaleHoverAnim.playTogether(
      ObjectAnimator.ofFloat(mTopFrame, "scaleX", s0, s1),
      ObjectAnimator.ofFloat(mTopFrame, "scaleY", s0, s1),
      ObjectAnimator.ofFloat(mReflection, "scaleX", s0, s1),
      ObjectAnimator.ofFloat(mReflection, "scaleY", s0, s1));
    scaleHoverAnim.start();
  }
}
