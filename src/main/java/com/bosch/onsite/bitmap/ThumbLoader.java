/*
 * Loads site thumbnails for the ImageResizer pipeline. processBitmap accepts only a LobbyInfo,
 * asks the Engine for that site's thumbnail bytes by its mId, and decodes them scaled to the
 * inherited image size. Unlike the device fetcher, it writes nothing to a cache, and null or any
 * other type logs an error and returns null.
 */
package com.bosch.onsite.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bosch.onsite.engine.Engine;
import com.bosch.onsite.engine.LobbyInfo;

public class ThumbLoader extends ImageResizer {
    private static final String TAG = "ThumbLoader";

    private Engine mEngine;

    public ThumbLoader(Context context, Engine engine, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        mEngine = engine;
        init(context);
    }

    public ThumbLoader(Context context, Engine engine, int imageSize) {
        super(context, imageSize);
        mEngine = engine;
        init(context);
    }

    private void init(Context context) {
    }

    private Bitmap processBitmap(LobbyInfo loby) {
        return loadScaledLobbyThumb(mEngine, loby, mImageWidth, mImageHeight);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bmp = null;
        if(data instanceof LobbyInfo) {
            bmp = processBitmap((LobbyInfo)data);
        } else if( data == null) {
            Log.e(TAG, "processBitmap called with Object data null!");
        } else {
            Log.e(TAG, "processBitmap called with unknown Object type: "+data.getClass().toString());
        }
        return bmp;
    }

    public static Bitmap loadScaledLobbyThumb(Engine eng, LobbyInfo loby, int width, int height) {
        // It is static, so it can be called without a loader instance; the bytes go straight from
        // the engine to the decoder.
        return decodeSampledBitmapFromByteArray(eng.getThumbnailForSite(loby.mId), width, height);
    }
}
