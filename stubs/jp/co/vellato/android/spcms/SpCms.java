/*
 * Replacement for the contents client's entry point.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;

public class SpCms {
    private final ContentsManager mContentsManager = new ContentsManager();

    public SpCms(Context context) {
    }

    public ContentsManager getContentsManager() {
        return mContentsManager;
    }
}
