/*
 * Replacement for the contents client's settings.
 */
package jp.co.vellato.android.spcms;

public class SpCmsConfig {
    public static boolean DEBUG = false;

    public static class Debug {
        public static String debugAuthKey;
    }
}
