/*
 * Replacement for the posting-service library's activity base: a Sherlock activity.
 */
package jp.co.vellato.android.funpicty;

import com.actionbarsherlock.app.SherlockActivity;

public class FunpictyActivity extends SherlockActivity {
}
