/*
 * Replacement for the posting-service library's settings: the switches and keys that the app sets.
 */
package jp.co.vellato.android.funpicty;

public class FunpictyConfig {
    public static boolean LOG_DEBUG;
    public static boolean DEBUG_MODE;
    public static boolean ENABLE_TEST_SERVER;
    public static int SLID_MENU_TYPE;
    public static String FACEBOOK_KEY;
    public static String TWITTER_TOKEN;
    public static String TWITTER_SECRET;
}
