/*
 * Keeps thumbnails as raw image bytes, one file per key, under a cache directory that the
 * constructor creates, and decodes a file back to a bitmap on get. A null directory disables the
 * cache: add does nothing and get returns null.
 */
package com.bosch.onsite.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbCache {
    private static final String TAG = "ThumbCache";

    File mCacheDir = null;
    int mThumbHeight;

    public ThumbCache(String dir, int height) {
        if(dir != null) {
            mCacheDir = new File(dir);
            mThumbHeight = height;
            init();
        } else {
            Log.d(TAG, "Thumb cache dir is null");
        }
    }

    private void init() {
        if(mCacheDir != null) {
            if(!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }
        }
    }

    public void add(String key, byte[] bitmap) {
        if(mCacheDir != null && key != null && bitmap != null) {
            // The key becomes the file name, so adding the same key again overwrites the earlier
            // file.
            File cacheFile = new File(mCacheDir.getAbsoluteFile()+"/"+key);
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                fos.write(bitmap);
            } catch (FileNotFoundException ex) {
                Log.w(TAG, "File not found for storing thumbnail (cache cleared): "+cacheFile.getAbsolutePath() + ex.toString());
                // A missing target is taken to mean the directory was removed, so init recreates
                // it, but this thumbnail is not written again.
                init();
            } catch (IOException ex) {
                Log.e(TAG, "IO Exception storing thumbnail: "+cacheFile.getAbsolutePath() + ex.toString());
            }
        }
    }

    public Bitmap get(String key) {
        Bitmap bmp = null;
        if(mCacheDir != null) {
            File cacheFile = new File(mCacheDir.getAbsoluteFile()+"/"+key);

            if(cacheFile.exists()) {
                // The thumb height is requested for both the width and the height.
                bmp = ImageResizer.decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(),
                        mThumbHeight, mThumbHeight);
            }
        }

        return bmp;
    }
}
