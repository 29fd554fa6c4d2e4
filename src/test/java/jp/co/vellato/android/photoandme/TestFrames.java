package jp.co.vellato.android.photoandme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.graphics.BitmapEx;

/** Test helpers: frame zips in BindData2's own format, plain bitmaps, and waiting for the app's threads. */
final class TestFrames {
    /** Corners of the frame window: left-top, right-top, right-bottom, left-bottom, aspect ratio. */
    static final float[] WINDOW = { 100, 100, 540, 100, 540, 540, 100, 540, 1 };

    /** A 640x640 overlay, opaque green but for a transparent window at WINDOW. */
    static Bitmap overlay() {
        Bitmap bm = solid(640, 640, Color.GREEN);
        bm.setPixels(new int[440 * 440], 0, 440, 100, 100, 440, 440);
        return bm;
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        return bm;
    }

    /** Writes name.json and name.png into a folder and zips them to zip, as the creating mode does. */
    static File writeFrameZip(File dir, File zip, String name) throws Exception {
        dir.mkdirs();
        FileEx.writeText(new File(dir, name + ".json").getPath(),
                BindData2.createBindData2(new float[][] { WINDOW }, name).toString());
        BitmapEx.saveBitmap(new File(dir, name + ".png").getPath(), overlay(), Bitmap.CompressFormat.PNG, 100);
        zip.getParentFile().mkdirs();
        FileEx.createZipArchive(dir.getPath(), zip.getPath());
        FileEx.deleteDir(dir);
        return zip;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }
}
