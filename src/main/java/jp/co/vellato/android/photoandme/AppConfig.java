package jp.co.vellato.android.photoandme;

import jp.co.vellato.android.spcms.SpCmsConfig;

public final class AppConfig {
    /**
     * Follows the build. It is a plain field, so a run or a test can stand for a debug build by
     * setting it before a screen starts.
     */
    public static boolean DEBUG = BuildConfig.DEBUG;

    /** SpCms の Debug 用 AuthKey */
    private static final String SPCMS_DEBUG_AUTH_KEY = "YOUR_SPCMS_DEBUG_AUTH_KEY";

    /**
     * On sets the SpCms debug auth key, off clears it.
     */
    public static void setDebugMode(boolean debug) {
        SpCmsConfig.Debug.debugAuthKey = debug ? SPCMS_DEBUG_AUTH_KEY : null;
    }
}
