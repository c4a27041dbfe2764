/*
 * Shows a short icon-and-text overlay over the video for engine events: video status codes, a
 * finished search and changes of replay speed. The fragment registers with the engine in onResume.
 * Each callback checks that the fragment is still attached and resumed, then posts its work to the
 * content view so that the view changes run on the UI thread. Every event ends in notifyEvent,
 * which fills in the icon and text and makes the view fully visible. When asked, it also starts
 * one shared animator that holds full opacity and then fades the view out.
 */
package com.bosch.onsite.gui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.onsite.R;
import com.bosch.onsite.engine.Engine;

public class VideoEventOverlay extends Fragment
    implements Engine.OnSearchStateChangedListener, Engine.OnReplaySpeedChangeListener,
    Engine.OnVideoStatusChangeListener {
  public static final String TAG = "VideoEventOverlay";

  Engine mEngine;

  ImageView mIcon;
  TextView mText;
  View mContentView;

  int mVideoStatus = 0;
  /**
   * Last speed shown, in hundredths of normal play, used to skip repeated reports. It starts at 0,
   * so a first report with factor 0 (pause) shows nothing.
   */
  int mVideoSpeed = 0;

  ObjectAnimator mFadeout = null;

  /**
   * When false, notifyEvent shows nothing.
   */
  boolean mOverlayActive = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mContentView = inflater.inflate(R.layout.video_event_overlay, container, false);

    mIcon = (ImageView) mContentView.findViewById(R.id.event_icon);
    mText = (TextView) mContentView.findViewById(R.id.event_text);

    // The overlay stays hidden until the first event.
    mContentView.setVisibility(View.INVISIBLE);

    // The keyframes 1, 1, 0 keep alpha at 1 for about the first half of the run and fade to 0 over
    // the rest. notifyEvent replaces the duration for each event.
    mFadeout = ObjectAnimator.ofFloat(mContentView, "alpha", 1, 1, 0).setDuration(1000);
    mFadeout.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        mContentView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        mContentView.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    return mContentView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // onResume uses mEngine, so it relies on this having run first.
    mEngine = Engine.getInstance(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    mEngine.addOnVideoStatusChangeListener(this);
    mEngine.addOnSearchStateChangedListener(this);
    mEngine.addOnReplaySpeedChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    mEngine.removeOnVideoStatusChangeListener(this);
    mEngine.removeOnSearchResultListener(this);
    mEngine.removeOnReplaySpeedChangeListener(this);
  }

  @Override
  public void onVideoStatusChanged(final int status) {
    // The same check is repeated inside the runnable, because the fragment may pause between post
    // and run.
    if ((getActivity() == null) || !isResumed())
      return;

    mContentView.post(new Runnable() {
      @Override
      public void run() {
        if ((getActivity() == null) || !isResumed())
          return;

        mVideoStatus = status;

        switch (mVideoStatus) {
          case 0:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_no_connection, false, 2000);
            break;

          case 1:
            notifyEvent(R.drawable.hr_state_connecting, R.string.key_notification_overlay_connecting, false, 2000);
            break;

          case 3:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_no_connection, false, 2000);
            break;

          case 4:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_permission_denied,false, 2000);
            break;

          case 13:
            notifyEvent(R.drawable.hr_state_quality, R.string.key_notification_overlay_bandwidth_check,false, 2000);
            break;

          case 14:
            // Only codes 14 and 15 fade out; the other known codes leave the overlay visible until
            // the next event replaces it.
            notifyEvent(R.drawable.hr_state_connecting, R.string.key_notification_overlay_out_of_sessions, true, 2000);
            break;

          case 15:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_ptz_lease_occupied,true, 2000);
            break;

          case 16:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_max_resolution_exceeded,false, 2000);
            break;

          case 17:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_unsupported_codec,false, 2000);
            break;

          case 18:
            notifyEvent(R.drawable.hr_state_warn, R.string.key_notification_overlay_performance_warning,false, 6000);
            break;

          default:
            // Codes not listed pass -1 for icon and text. notifyEvent then skips both updates, so
            // the previous icon and text reappear at full opacity and fade out.
            notifyEvent(-1, -1, true, 2000);
            break;

        }
      }
    });
  }

  @Override
  public void onSearchStateChanged(int logicalTime, Engine.ESearchState state, int mNumResults, int progress) {
    if ((getActivity() == null) || !isResumed())
      return;

    // Other search states show nothing.
    if (state == Engine.ESearchState.FINISHED)
      mContentView.post(new Runnable() {
        @Override
        public void run() {
          if ((getActivity() == null) || !isResumed())
            return;

          notifyEvent(R.drawable.hr_state_search, R.string.key_notification_overlay_vca_search_done, true, 2000);
        }
      });
  }

  @Override
  public void onReplaySpeedChanged(int speed, final float speedFactor) {
    // The cast truncates, so a factor of 1.5 gives 150 and 0.999 gives 99.
    final int _speed = (int)(100 * speedFactor);

    if ((getActivity() == null) || !isResumed()) {
      return;
    }

    // The runnable reads mVideoSpeed when it runs, so it shows the latest value even if several
    // reports arrive before it runs.
    if (_speed != mVideoSpeed) {
      mVideoSpeed = _speed;
      mContentView.post(new Runnable() {
        @Override
        public void run() {
          if ((getActivity() == null) || !isResumed())
            return;

          notifySpeed(mVideoSpeed);
        }
      });
    }
  }

  /**
   * Speed is in hundredths of normal play. Above 100x it is rounded to tens: 12345 gives 12.345 +
   * 0.5, truncated to 12, then times 10, showing "120 x". Backward speeds round their magnitude
   * the same way, so -12345 shows "-120 x".
   */
  private void notifySpeed(int speed) {
    int absSpeed = Math.abs(speed);
    float fltSpeed;

    if (absSpeed > 10000) {
      fltSpeed = Math.signum(speed) * (((int) ((float) (absSpeed / 1000.0f) + 0.5f)) * 10);
    } else
      fltSpeed = speed / 100.0f;

    String sSpeed;

    // Below 10x the speed gets one decimal (250 gives "2.5 x"); from 10x up it gets none (1500
    // gives "15 x"). String.format uses the default locale, so the decimal separator may differ.
    if (absSpeed < 1000) {
      sSpeed = String.format("%.1f x", fltSpeed);
    } else {
      sSpeed = String.format("%.0f x", fltSpeed);
    }

    // Pause (0) and normal play (100) show only an icon and fade out. Other speeds show the text
    // and stay visible.
    if (speed == 0) {
      notifyEvent(R.drawable.hr_state_pause, null, true, 2000);
    } else if (speed == 100) {
      notifyEvent(R.drawable.hr_state_play, null, true, 2000);
    } else if (speed < 0) {
      notifyEvent(R.drawable.hr_state_fastbackward, sSpeed, false, 2000);
    } else if (speed > 0) {
      notifyEvent(R.drawable.hr_state_fastforward, sSpeed, false, 2000);
    }
  }

  /**
   * A negative text id means no text. The isAdded check comes first because getResources() needs
   * the fragment attached.
   */
  private void notifyEvent(int imgResId, int txtResId, boolean bFadeout, int duration) {
    if (isAdded()) {
      if (txtResId < 0)
        notifyEvent(imgResId, null, bFadeout, duration);
      else {
        notifyEvent(imgResId, getResources().getString(txtResId), bFadeout, duration);
      }
    }
  }

  private void notifyEvent(int imgResId, String sText, boolean bFadeout, int fadeoutDuration) {
    if (!mOverlayActive || !isAdded())
      return;

    // Ending a running fade fires onAnimationEnd, which hides the view; the view is made visible
    // again further down.
    if (mFadeout.isRunning())
      mFadeout.end();

    mFadeout.setDuration(fadeoutDuration);

    // A negative icon id keeps the previous icon and text. Zero hides the icon, and a positive id
    // sets it. The text is updated only when the icon id is not negative.
    if (imgResId >= 0) {
      if (imgResId == 0) {
        mIcon.setVisibility(View.GONE);
      } else if (imgResId > 0) {
        mIcon.setImageResource(imgResId);
        mIcon.setVisibility(View.VISIBLE);
      }

      if (sText == null) {
        mText.setVisibility(View.GONE);
      } else {
        mText.setText(sText);
        mText.setVisibility(View.VISIBLE);
      }
    }

    mContentView.setVisibility(View.VISIBLE);
    // Alpha is reset because an ended fade leaves it at 0.
    mContentView.setAlpha(1);
    mContentView.clearAnimation();

    if (bFadeout)
      mFadeout.start();
  }

}
