/*
 * Renders the launcher screen to a PNG on a fixed 360x640dp xhdpi screen. Native graphics mode
 * makes draw() produce real pixels.
 */
package jp.co.vellato.android.photoandme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start, not a test: points the content store at stubs/spcms, launches the
 * manifest's launcher activity, waits for its list and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The property is set before the launch, so code that reads it while the activity is
        // created already sees the absolute folder.
        System.setProperty("spcms.contents", new File("stubs/spcms").getAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's MAIN/LAUNCHER activity; without one this returns null and the
        // next statement throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName()), launch).setup().get();
        // This assumes the launcher's layout contains a ListView with this id.
        ListView list = (ListView) activity.findViewById(R.id.list_items);
        // Polls up to 100 times with 50 ms pauses, about 5 seconds in total. Idling the main
        // looper runs callbacks posted by background loading. The loop stops early once the
        // adapter has rows; on timeout the screen is drawn as it is.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The decor view's size follows the qualifiers: xhdpi is 2 px per dp, so 360x640dp gives a
        // 720x1280 px bitmap.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException;
        // PNG is lossless, so the quality value 100 is ignored.
        File out = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen written to " + out);
    }
}
