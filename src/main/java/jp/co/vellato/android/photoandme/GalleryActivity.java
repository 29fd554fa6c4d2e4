/*
 * Extends the browser screen with a banner ad whose provider depends on the device locale. When
 * the default locale is Locale.JAPAN, a NendAdView is built, sized to wrap its content and loaded
 * at once; any other locale gets an AdstirWebView. Either one is handed to setAdView of the base
 * class.
 */
package jp.co.vellato.android.photoandme;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.ad_stir.webview.AdstirWebView;

import java.util.Locale;

import jp.co.vellato.android.funpicty.BrowserActivity;

import net.nend.android.NendAdView;

public class GalleryActivity extends BrowserActivity {
    private AdstirWebView mAdViewOther;
    private NendAdView mNend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an exact ja_JP match counts, since Locale.equals compares country too; Japanese
        // with another country takes the other branch.
        if(Locale.getDefault().equals(Locale.JAPAN)){
            NendAdView adView = new NendAdView(getApplicationContext(), 120777, "YOUR_NEND_API_KEY");
            adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setAdView(adView);
            adView.loadAd();
        }else{
            mAdViewOther = new AdstirWebView(this,"YOUR_ADSTIR_MEDIA_ID",1,30);
            setAdView(mAdViewOther);
        }
    }

}
