/*
 * Wraps one private SharedPreferences file named "setting" behind a lazily created singleton built
 * from the application context, so callers may pass any Context. Purchase flags and explain-dialog
 * flags are both booleans stored under the caller's id, so the two share one key space. The
 * profile image name and gallery tab index use fixed keys. Every setter writes with commit, which
 * writes synchronously.
 */
package jp.co.vellato.android.photoandme;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {
    
    static private SettingManager mInstance = null;
    
    private String PREF_NAME = "setting";
    
    private SharedPreferences mPref;
    
    /**
     * 連携用画面説明ダイアログの表示をもうしないように選択したかキー
     */
    public final static String DIALOG_SAVED = "dialog_auto_saved";
    
    private SettingManager(Context context){
        super();
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Only the first call's context is used; later calls return the same instance.
     */
    static public SettingManager getInstance(Context context){
        if(mInstance == null){
            mInstance  = new SettingManager(context.getApplicationContext());
        }
        return mInstance;
    }
    /**
     * アイテムを購入したかどうかを返します。
     * @param itemId
     */
    public boolean hasPurchased(String itemId){
        return mPref.getBoolean(itemId, false);
    }

    /**
     * アイテムを購入に対して真偽をstoreします。
     */
    public void setPurchased(String itemId,boolean purchase){
        mPref.edit().putBoolean(itemId, purchase).commit();
    }

    
    public boolean hasDeniedExplainDialog(String dialogId){
        return mPref.getBoolean(dialogId, false);
    }
    
    public synchronized void setDeniedExplainDialog(String dialogId,boolean denied){
        mPref.edit().putBoolean(dialogId, denied).commit();
    }
    
    
    public synchronized void setProfileImageName(String fileName){
        mPref.edit().putString("profile_imageName", fileName).commit();
    }
    
    public String getProfileImageName(){
        return mPref.getString("profile_imageName", null);
    }
    
    
    public int getGalleryTabIndex(){
        // Defaults to tab 2 when nothing has been saved.
        return mPref.getInt("gallery_tab_index", 2);
    }
    
    
    public synchronized void setGalleryTabIndex(int index){
        // Valid indexes are 0 to 4 inclusive, so 5 or -1 throws before anything is stored.
        if(index<0 || index > 4){
            throw new IllegalArgumentException("tab index must be 0 to 4");
        }
        mPref.edit().putInt("gallery_tab_index", index).commit();
    }
    

}
