/*
 * Replacement for the utility library's bitmap helpers.
 */
package jp.co.vellato.android.extension.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapEx {
    /** The bitmap scaled down, aspect kept, to fit maxWidth x maxHeight; a bitmap that fits is returned as it is. */
    public static Bitmap getSampleSizedBitmap(Context context, Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return scale >= 1 ? bitmap : createScaleBitmap(scale, scale, bitmap);
    }

    /** The bitmap turned clockwise by degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap createScaleBitmap(float sx, float sy, Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * sx)),
                Math.max(1, Math.round(bitmap.getHeight() * sy)), true);
    }

    public static void saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("Failed to write " + path);
            }
        } finally {
            out.close();
        }
    }
}
