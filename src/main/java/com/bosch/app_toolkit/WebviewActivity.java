/*
 * Displays a WebView as the activity's whole content and loads into it the URL string that the
 * starting intent carries under the FILE_PATH key; the view is created anew on each onCreate.
 */
package com.bosch.app_toolkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class WebviewActivity extends Activity
{
    public static final String FILE_PATH = "lifp";
    private static String TAG = "WebviewActivity";
    private WebView webView_;

    public WebviewActivity()
    {
        Log.v(TAG, "Creating WebviewActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String uri = intent.getStringExtra(FILE_PATH);

        webView_ = new WebView(this);
        webView_.loadUrl(uri);
        setContentView(webView_);
    }
}
