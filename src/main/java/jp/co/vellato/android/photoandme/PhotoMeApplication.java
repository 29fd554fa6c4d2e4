/*
 * Application subclass that fills FunpictyConfig with fixed flags and keys. On startup it routes
 * AppConfig.DEBUG into the logger, the CMS library and loader logging, then gives the analytics
 * tracker its context. It also holds one item list in a static field that any code can read or
 * replace for the life of the process.
 */
package jp.co.vellato.android.photoandme;

import android.support.v4.app.LoaderManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.funpicty.FunpictyApp;
import jp.co.vellato.android.funpicty.FunpictyConfig;
import jp.co.vellato.android.spcms.SpCmsConfig;
import jp.co.vellato.android.spcms.model.Item;

public class PhotoMeApplication extends FunpictyApp {
    /**
     * Null until setStoredItemList is called; the setter keeps the given list by reference.
     */
    private static List<Item> sItemList = null;

    static public List<Item> getStoredItemList(){
        return sItemList;
    }

    public static void setStoredItemList(List<Item> itemList) {
        sItemList = itemList;
    }

    @Override
    public void initializeFunpictyConfig() {
        // All three debug and test switches are turned off here, whatever AppConfig.DEBUG says.
        FunpictyConfig.LOG_DEBUG = false;
        FunpictyConfig.DEBUG_MODE = false;
        FunpictyConfig.ENABLE_TEST_SERVER = false;
        // デフォルトテーマ
        FunpictyConfig.SLID_MENU_TYPE = 16777232;
        // Facebook のAPPKey
        FunpictyConfig.FACEBOOK_KEY = "YOUR_FACEBOOK_APP_ID";
        // Twitter の Consumer Key
        FunpictyConfig.TWITTER_TOKEN = "YOUR_TWITTER_CONSUMER_KEY";
        // Twitter の Consumer シークレット
        FunpictyConfig.TWITTER_SECRET ="YOUR_TWITTER_CONSUMER_SECRET";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug = AppConfig.DEBUG;
        Logger.tag = "photoandme";
        SpCmsConfig.DEBUG = AppConfig.DEBUG;
        LoaderManager.enableDebugLogging(AppConfig.DEBUG);
        EasyTracker.getInstance().setContext(this);
    }

}
