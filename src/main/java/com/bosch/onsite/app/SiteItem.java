/*
 * Tile view for one site in the site list. The constructor inflates the site_item layout into this
 * frame. setLobbyInfo binds a LobbyInfo to the label, banner colour, lock icon, thumbnail and the
 * visibility of the remove button. It compares lobbies by reference, so rebinding the same object
 * only updates the edit mode. setHover animates the front frame and its reflection together.
 */
package com.bosch.onsite.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.bitmap.RecyclingImageView;
import com.bosch.onsite.bitmap.ThumbLoader;
import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyInfo;

/**
 * this custom view shows one entry of the list of available sites. It holds a thumbnail image of the
 * site, loaded by the <code>ThumbLoader</code> class. The item shows the remove button if edit mode
 * is active.
 */
public class SiteItem extends FrameLayout {

  public static final String TAG = "SiteItem";

  Point mThumbSize = new Point(0, 0);
  ThumbLoader mThumbLoader = null; // required to load the thumbnail
  LobbyInfo mLobbyInfo;  // associated Lobby
  FrameLayout mTopFrame;
  FrameLayout mReflection;
  TextView mSiteLabel;
  RecyclingImageView mThumbView;
  ProgressBar mProgress;
  Button mRemoveButton;
  Engine mEngine;

  /**
   * Mirrors the visibility of the remove button, so a repeat call for the same lobby can tell
   * whether anything changed.
   */
  boolean mEditMode = false;


  public SiteItem(Context ctx) {
    super(ctx);

    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without attaching, then added below with match-parent size.
    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.site_item, this, false);

    mTopFrame = (FrameLayout) ll.findViewById(R.id.site_item_front);
    mReflection = (FrameLayout) ll.findViewById(R.id.site_item_reflection);

    mSiteLabel = (TextView) ll.findViewById(R.id.site_label);
    mThumbView = (RecyclingImageView) ll.findViewById(R.id.site_item_button);
    mProgress = (ProgressBar) ll.findViewById(R.id.site_item_progress);
    mRemoveButton = (Button) ll.findViewById(R.id.site_item_remove_button);

    mEngine = Engine.getInstance(ctx);

    addView(ll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * Only items built this way load thumbnails; the plain constructor leaves mThumbLoader null.
   */
  public SiteItem(Context ctx, ThumbLoader thumbLoader) {
    this(ctx);
    mThumbLoader = thumbLoader;

  }

  public void setLobbyInfo(LobbyInfo lobby, boolean bEditing) {

    // Same object means no relabel or reload, even if its fields changed since the last bind.
    if (mLobbyInfo == lobby) {
      if (mEditMode != bEditing) {
        if (bEditing) {
          mRemoveButton.setVisibility(VISIBLE);
        } else {
          mRemoveButton.setVisibility(INVISIBLE);
        }
        mEditMode = bEditing;
      } else {
        Log.d(TAG, "RE-setLobbyInfo for SiteItem (same as before)");
      }
      return;
    }

    Log.d(TAG, "setLobbyInfo for SiteItem " + (lobby == null ? "NULL" : "new one"));
    mLobbyInfo = lobby;
    // release the current bitmap
    mThumbView.setImageBitmap(null);

    // A null lobby clears only the thumbnail. The label, remove-button tag and mEditMode keep
    // their previous values.
    if (mLobbyInfo != null) {
      mSiteLabel.setText(mLobbyInfo.name);

      if (mLobbyInfo.remote) {
        mSiteLabel.setBackgroundResource(R.drawable.img_item_banner_blue);
      } else {
        mSiteLabel.setBackgroundResource(R.drawable.img_item_banner_grey);
      }
      // The remote icon is always shown on the left; the lock appears on the right only for
      // secured sites.
      mSiteLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_site_remote, 0,
        mLobbyInfo.secured ? R.drawable.ic_lock : 0, 0);
      mProgress.setVisibility(INVISIBLE);
      if (mThumbLoader != null) {
        mThumbLoader.loadImage(mLobbyInfo, mThumbView);
      }
      // The button's tag holds the lobby it belongs to.
      mRemoveButton.setTag(lobby);
      if (bEditing) {
        mRemoveButton.setVisibility(VISIBLE);
      } else {
        mRemoveButton.setVisibility(INVISIBLE);
      }
      mEditMode = bEditing;
    }
  }

  public void setHover(boolean bHover) {
    // Starting from the current scale lets a reversed hover continue smoothly mid-animation.
    // Example: going 1.0 to 0.925 over 100 ms. The X value is also used as the Y start and the
    // reflection's start.
    final float s0 = mTopFrame.getScaleX();
    final float s1 = bHover ? 0.925f : 1.0f;

    AnimatorSet scaleHoverAnim = new AnimatorSet();
    scaleHoverAnim.setDuration(100);
    scaleHoverAnim.setInterpolator(new LinearInterpolator());

    ObjectAnimator scaleTopX = ObjectAnimator.ofFloat(mTopFrame, "scaleX", s0, s1);
    ObjectAnimator scaleTopY = ObjectAnimator.ofFloat(mTopFrame, "scaleY", s0, s1);
    ObjectAnimator scaleBottomX = ObjectAnimator.ofFloat(mReflection, "scaleX", s0, s1);
    ObjectAnimator scaleBottomY = ObjectAnimator.ofFloat(mReflection, "scaleY", s0, s1);
    scaleHoverAnim.playTogether(scaleTopX, scaleTopY, scaleBottomX, scaleBottomY);
    scaleHoverAnim.start();


  }


}
