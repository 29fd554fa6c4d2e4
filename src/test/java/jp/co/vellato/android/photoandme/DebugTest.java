/*
 * Tests the debug-only tools: the launcher's settings entry, the SettingActivity checkbox that
 * sets or clears the SpCms debug auth key, and ResultActivityForDebug, which edits corner
 * positions in point sets, swaps the photo, loads an overlay and sends it as a zip. setUp turns
 * AppConfig.DEBUG on, mounts external storage and installs TestMediaStore. tearDown turns DEBUG
 * off and clears the auth key, so no test leaves either set for the next one.
 */
package jp.co.vellato.android.photoandme;

import static jp.co.vellato.android.photoandme.TestFrames.await;
import static jp.co.vellato.android.photoandme.TestFrames.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.spcms.SpCmsConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ResultActivityForDebug activity;

    @Before
    public void setUp() {
        // Set before any activity is built: the launcher reads DEBUG while building its menu, and
        // SettingActivity refuses to open without it.
        AppConfig.DEBUG = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMediaStore.install();
    }

    @After
    public void tearDown() {
        AppConfig.DEBUG = false;
        // setDebugMode(false) nulls SpCmsConfig.Debug.debugAuthKey, which the settings test may
        // have left set.
        AppConfig.setDebugMode(false);
    }

    /**
     * Class name of the activity most recently started by the given one; a NullPointerException
     * here means nothing was started.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsFromTheLauncherToggleTheDebugKeyAndOpenTheCreatingMode() {
        // A non-null empty list keeps the launcher from fetching, so only its menu is exercised.
        PhotoMeApplication.setStoredItemList(new java.util.ArrayList<jp.co.vellato.android.spcms.model.Item>());
        BaseChoiceActivity launcher = Robolectric.buildActivity(BaseChoiceActivity.class).setup().get();
        // Id 1 is MENU_SETTING, present only because DEBUG is on.
        shadowOf(launcher).clickMenuItem(1);
        assertEquals(SettingActivity.class.getName(), nextStarted(launcher));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox box = (CheckBox) setting.findViewById(R.id.setting_checkDebug);
        // The box starts unchecked; clicking it must set a non-empty auth key.
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(SpCmsConfig.Debug.debugAuthKey.length() > 0);
        // A freshly built SettingActivity shows the box checked, so the state outlives the
        // activity; unchecking clears the key to null.
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        box = (CheckBox) setting.findViewById(R.id.setting_checkDebug);
        assertTrue(box.isChecked());
        box.performClick();
        assertNull(SpCmsConfig.Debug.debugAuthKey);
        setting.findViewById(R.id.setting_buttomMakePosition).performClick();
        assertEquals(ResultActivityForDebug.class.getName(), nextStarted(setting));

        // With DEBUG off, building SettingActivity must throw a RuntimeException whose message
        // ends with "Only Debug Mode".
        AppConfig.DEBUG = false;
        try {
            Robolectric.buildActivity(SettingActivity.class).setup();
            fail("the settings opened in a release build");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().endsWith("Only Debug Mode"));
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private void start() {
        activity = Robolectric.buildActivity(ResultActivityForDebug.class).setup().get();
    }

    @Test
    public void seekBarsMoveTheCurrentCornerOfTheCurrentSet() {
        start();
        // Before any edit the shown image is red at (300, 150).
        assertTrue(near(Color.RED, shown().getPixel(300, 150)));
        // The click moves the label to the top-right corner (右上) at X 500.0; moving the seek bar
        // to 450 rewrites the label, and (470, 150) then shows black.
        activity.findViewById(R.id.btn_point_adjust_mode_x).performClick();
        assertEquals("右上 X:\n500.0", text(R.id.btn_point_adjust_mode_x));
        ((SeekBar) activity.findViewById(R.id.seekBar_x)).setProgress(450);
        assertEquals("右上 X:\n450.0", text(R.id.btn_point_adjust_mode_x));
        assertTrue(near(Color.BLACK, shown().getPixel(470, 150)));

        // Item 0x65 switches to point set 2, where the seek bar is set to 50; 0x64 then brings set
        // 1 back.
        shadowOf(activity).clickMenuItem(0x65);
        assertEquals("PointSet No. 2", text(R.id.debug_textPointSet));
        ((SeekBar) activity.findViewById(R.id.seekBar_x)).setProgress(50);
        shadowOf(activity).clickMenuItem(0x64);
        assertEquals("PointSet No. 1", text(R.id.debug_textPointSet));
        activity.findViewById(R.id.btn_point_adjust_mode_x).performClick();
        // Set 1 still holds 450, so the edit made in set 2 did not reach it.
        assertEquals("右上 X:\n450.0", text(R.id.btn_point_adjust_mode_x));
        // A second 0x64 click shows a top-left (左上) X of 50.0, the value set while in set 2.
        shadowOf(activity).clickMenuItem(0x64);
        assertEquals("左上 X:\n50.0", text(R.id.btn_point_adjust_mode_x));
    }

    /**
     * Opens the change-image popup, picks entry 0 (camera) or 1 (gallery) through its listener,
     * and returns the intent started for a result.
     */
    private Intent quickAction(int entry) {
        activity.findViewById(R.id.button_changeImage).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(entry));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void quickActionTakesANewSurfaceFromCameraOrGallery() throws Exception {
        start();
        Intent capture = quickAction(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // TestMediaStore turns the capture's output Uri into a file path, and a blue photo is
        // written there as a camera would.
        String taken = TestMediaStore.path((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        FileEx.writeBitmapAsJpeg(TestFrames.solid(640, 640, Color.BLUE), taken, 90);
        // The camera's own Uri has no file path, so the photo in temp.jpg is taken.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(TestMediaStore.add(null)));
        // The taken photo goes on to the crop action.
        assertEquals("com.android.camera.action.CROP", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Intent pick = quickAction(1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A gallery pick also goes to the crop; the test plays the crop by copying the photo to
        // the crop's output path.
        File photo = tmp.newFile("photo.jpg");
        FileEx.writeBitmapAsJpeg(TestFrames.solid(640, 640, Color.BLUE), photo.getPath(), 90);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestMediaStore.add(photo.getPath())));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileEx.copyFile(photo, ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        // The looper is advanced 100 ms before checking that the merged image turned blue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(near(Color.BLUE, shown().getPixel(300, 300)));
    }

    @Test
    public void sendPointSetZipsTheOverlayAndItsJson() throws Exception {
        start();
        // Sending with no overlay chosen only shows a toast and starts nothing.
        shadowOf(activity).clickMenuItem(0x66);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Overlay image is not selected"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Item 0x63 starts the overlay pick; the started list is then cleared so the later checks
        // see only the send.
        shadowOf(activity).clickMenuItem(0x63);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        File overlay = tmp.newFile("myframe.png");
        BitmapEx.saveBitmap(overlay.getPath(), TestFrames.overlay(), Bitmap.CompressFormat.PNG, 100);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(overlay)));
        // The chosen overlay must be drawn, green at (20, 20).
        assertTrue(near(Color.GREEN, shown().getPixel(20, 20)));
        shadowOf(activity).clickMenuItem(0x66);
        // The send finishes after the click returns, so the test polls until an activity is
        // started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/zip", sent.getType());
        // The zip is named after the overlay file and lies in the external cache folder, and the
        // folder it was built from is removed.
        File zip = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(activity.getExternalCacheDir(), "myframe.zip"), zip);
        assertFalse(new File(activity.getExternalCacheDir(), "myframe").exists());
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("myframe.json") != null && z.getEntry("myframe.png") != null);
        }
        // Reading the zip back needs ContentsPath set; the title comes from the overlay name, and
        // the first set's bottom corners sit at X 500 and 100.
        BindData2.ContentsPath = tmp.newFolder("contents").getPath();
        BindData2 read = new BindData2(zip.getPath());
        assertEquals("myframe", read.getTitle());
        assertEquals(500f, read.getPositionSet().get(0).getPositionF(BindData2.PositionDefinition.RightBottom).x, 0);
        assertEquals(100f, read.getPositionSet().get(0).getPositionF(BindData2.PositionDefinition.LeftBottom).x, 0);
    }
}
