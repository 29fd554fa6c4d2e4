/*
 * Stand-in for the Adstir ad web view: a solid dark-green box with the word AD. It loads no ad.
 */
package com.ad_stir.webview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdstirWebView extends TextView {
    public AdstirWebView(Context context, String mediaId, int spotNo, int interval) {
        this(context, (AttributeSet) null);
    }

    public AdstirWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("AD");
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        setMinWidth((int) (320 * density));
        setMinHeight((int) (50 * density));
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(20, 100, 60));
    }
}
