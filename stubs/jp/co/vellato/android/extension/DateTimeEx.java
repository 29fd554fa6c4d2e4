/*
 * Replacement for the utility library's date helper.
 */
package jp.co.vellato.android.extension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeEx {
    /** The present time, formatted with the given SimpleDateFormat pattern. */
    public static String getPresentDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
