/*
 * Replacement for the utility library's system helpers.
 */
package jp.co.vellato.android.extension;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public class SystemUtil {
    private final Activity mActivity;

    public SystemUtil(Activity activity) {
        mActivity = activity;
    }

    public boolean isEnableExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The file path that the media store keeps for a content Uri, or null when it has none. */
    public String getLocalPathFromURI(Uri uri) {
        Cursor c = mActivity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
