package jp.co.vellato.android.photoandme.util;

import android.app.Activity;
import android.view.View;

import java.util.Locale;

import jp.co.vellato.android.photoandme.R;

public final class ViewUtil {
    /**
     * Shows the Nend ad for an exact ja_JP default locale and the Adstir ad for any other locale,
     * and hides the other one, as GalleryActivity does.
     */
    public static void setAdVisibility(Activity activity) {
        final boolean japan = Locale.getDefault().equals(Locale.JAPAN);
        activity.findViewById(R.id.nend_adView).setVisibility(japan ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.adstir_adView).setVisibility(japan ? View.GONE : View.VISIBLE);
    }
}
