/*
 * Loads bitmaps into ImageViews on AsyncTask's thread pool. loadImage records one BitmapWorkerTask
 * per view in mTasks, shows the loading drawable and starts the task. The task waits while work is
 * paused, tries the thumb cache, then falls back to processBitmap. Back on the UI thread, it sets
 * the result only if it is still the view's current task. setPauseWork and setExitTasksEarly steer
 * the workers through flags that share mPauseWorkLock. The static decoders read the bounds first
 * and then decode with a power-of-two sample size.
 */
package com.bosch.onsite.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads thumbnails into ImageViews off the UI thread. The view shows the loading image until the
 * bitmap is there; a view that is bound to other data meanwhile cancels the old load. A thumb cache,
 * when added, is asked first by String.valueOf(data). Subclasses produce the bitmap in
 * processBitmap, scaled with the two sampled decoders to mImageWidth x mImageHeight.
 */
public abstract class ImageResizer {
    /**
     * Length of the cross-fade from the loading image to the bitmap, in milliseconds.
     */
    private static final int FADE_IN_TIME = 200;

    /**
     * Target size for the sampled decoders; protected so that processBitmap in a subclass can read
     * it.
     */
    protected int mImageWidth;
    protected int mImageHeight;

    private final Resources mResources;
    private Drawable mLoadingImage;
    private ThumbCache mThumbCache;
    private boolean mFadeInBitmap = true;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    /**
     * Workers wait on this lock while mPauseWork is set; setPauseWork(false) wakes them.
     */
    private final Object mPauseWorkLock = new Object();
    /** The load each view waits for, touched on the UI thread only. */
    private final Map<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        mResources = context.getResources();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * Square target: imageSize is used for both width and height.
     */
    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /** Makes the bitmap for data; runs on a worker thread. */
    protected abstract Bitmap processBitmap(Object data);

    public void setLoadingImage(int resId) {
        mLoadingImage = mResources.getDrawable(resId);
    }

    public void addThumbCache(ThumbCache thumbCache) {
        mThumbCache = thumbCache;
    }

    public ThumbCache getThumbCache() {
        return mThumbCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** While set, loads that finish leave their views alone and new loads fetch nothing. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also clears the pause. Waiting workers wake and, if the flag is set, return without
        // fetching anything.
        setPauseWork(false);
    }

    /** Holds waiting loads back, e.g. during a fling, until it is cleared. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // notifyAll, because several workers may be waiting on the lock at once.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Shows the loading image in imageView and loads the bitmap for data in the background. Asking
     * again for the data the view already waits for changes nothing.
     */
    public void loadImage(Object data, ImageView imageView) {
        // A null data or view is ignored, and the view keeps what it shows.
        if (data == null || imageView == null) {
            return;
        }
        BitmapWorkerTask pending = mTasks.get(imageView);
        if (pending != null) {
            // Compared with equals, so an equal key counts as the same request and the running
            // load continues.
            if (data.equals(pending.mData)) {
                return;
            }
            // cancel(true) interrupts a worker that is blocked in wait. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so it never sets a bitmap.
            pending.cancel(true);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
        // Stored before execution so that onPostExecute finds this task registered for the view.
        mTasks.put(imageView, task);
        imageView.setImageDrawable(mLoadingImage);
        // The shared pool runs loads for several views in parallel rather than one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(mResources, bitmap);
        if (mFadeInBitmap) {
            // The first layer is the loading image, or transparent if none was set, so the bitmap
            // fades in over what the view was showing.
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    mLoadingImage != null ? mLoadingImage : new ColorDrawable(Color.TRANSPARENT), drawable });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        final Object mData;
        final WeakReference<ImageView> mImageViewRef;

        BitmapWorkerTask(Object data, ImageView imageView) {
            mData = data;
            mImageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // The condition is checked again after each wake-up, so a task that wakes while
                // work is still paused waits again.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt, for example from cancel(true), ends the task with no
                        // bitmap.
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            if (!isCancelled() && !mExitTasksEarly) {
                if (mThumbCache != null) {
                    bitmap = mThumbCache.get(String.valueOf(mData));
                }
                // On a cache miss the subclass decodes the bitmap; the result is not stored back
                // into the cache here.
                if (bitmap == null) {
                    bitmap = processBitmap(mData);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewRef.get();
            // Only the task still registered for the view may change it. An older task whose view
            // was bound to other data meanwhile finds a different task in mTasks and does nothing.
            if (imageView != null && mTasks.get(imageView) == this) {
                mTasks.remove(imageView);
                // A null bitmap leaves the loading image in place. The entry is removed anyway, so
                // the next loadImage with the same data starts a new load.
                if (bitmap != null && !mExitTasksEarly) {
                    setImageBitmap(imageView, bitmap);
                }
            }
        }
    }

    /**
     * Decodes the file with the largest power-of-two subsampling that keeps it at least reqWidth x
     * reqHeight. Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first pass only fills outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second pass would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /** As decodeSampledBitmapFromFile, for image bytes; null bytes give null. */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        if (data == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Same two passes as the file decoder: bounds first, then the sampled decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles while the next step still meets both requested sizes. For example, 1600x1200
        // requested at 300x200: 2 gives 800x600 and 4 gives 400x300, both enough, but 8 gives
        // 200x150, too small, so the result is 4.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
