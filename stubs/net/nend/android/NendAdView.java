/*
 * Stand-in for the Nend ad view: a solid orange box with the word AD. It loads no ad.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NendAdView extends TextView {
    public NendAdView(Context context, int spotId, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public NendAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("AD");
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        setMinWidth((int) (320 * density));
        setMinHeight((int) (50 * density));
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 170, 60));
    }

    public void loadAd() {
    }
}
