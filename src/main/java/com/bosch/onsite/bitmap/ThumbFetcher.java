/*
 * Produces device thumbnails for the ImageResizer pipeline, where processBitmap receives an Object
 * and dispatches on its runtime type. A LobbyDevice is fetched from the Engine, written to the
 * thumb cache when one exists, and decoded. A File is decoded directly from disk. Both paths scale
 * to the inherited mImageWidth and mImageHeight, and any other input, including null, logs an
 * error and yields null.
 */
package com.bosch.onsite.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyDevice;

import java.io.File;

public class ThumbFetcher extends ImageResizer {
    private static final String TAG = "ThumbFetcher";

    private Engine mEngine;

    public ThumbFetcher(Context context, Engine engine, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context, engine);
    }

    public ThumbFetcher(Context context, Engine engine, int imageSize) {
        super(context, imageSize);
        init(context, engine);
    }

    private void init(Context context, Engine engine) {
        mEngine = engine;
    }

    private Bitmap processBitmap(LobbyDevice dev) {
        Log.i(TAG, "Fetching thumbnail from device: " + dev.toString());
        return fetchScaledDeviceThumb(mEngine, dev, mImageWidth, mImageHeight, getThumbCache());
    }

    private Bitmap processBitmap(File f) {
        Log.i(TAG, "Loading existing thumbnail from cache: " + f.getAbsolutePath());
        return decodeSampledBitmapFromFile(f.getAbsolutePath(),mImageWidth, mImageHeight);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bmp = null;
        if(data instanceof LobbyDevice) {
            bmp = processBitmap((LobbyDevice)data);
        } else if(data instanceof File) {
            bmp = processBitmap((File)data);
        } else if( data == null) {
            Log.e(TAG, "processBitmap called with Object data null!");
        } else {
            Log.e(TAG, "processBitmap called with unknown Object type: "+data.getClass().toString());
        }
        return bmp;
    }

    public static Bitmap fetchScaledDeviceThumb(Engine eng, LobbyDevice dev, int width, int height, ThumbCache thumbCache) {
        byte[] bytes = eng.getThumbnailForDevice(dev.mId);
        if(thumbCache != null) {
            // The cache key is String.valueOf(dev), the device's toString text, so a later
            // ThumbCache.get must pass that same string to find this file.
            thumbCache.add(String.valueOf(dev), bytes);
        }
        return decodeSampledBitmapFromByteArray(bytes, width, height);
    }

}
