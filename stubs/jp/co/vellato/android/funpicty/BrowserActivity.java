/*
 * Stand-in for the posting service's gallery of posted photos: a plain screen with an ad slot at
 * its foot. It shows no photos.
 */
package jp.co.vellato.android.funpicty;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class BrowserActivity extends FunpictyActivity {
    private LinearLayout mAdSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new View(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mAdSlot = new LinearLayout(this);
        mAdSlot.setGravity(Gravity.CENTER_HORIZONTAL);
        mAdSlot.setVisibility(View.GONE);
        root.addView(mAdSlot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setAdView(View adView) {
        mAdSlot.removeAllViews();
        mAdSlot.addView(adView);
        mAdSlot.setVisibility(View.VISIBLE);
    }
}
