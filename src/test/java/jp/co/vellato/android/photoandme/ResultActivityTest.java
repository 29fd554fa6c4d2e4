/*
 * Tests ResultActivity, which loads a frame item from the content store and merges a photo surface
 * into it, with camera, gallery, colour modes, save, post and back. The later tests call
 * BindData2.mergePics directly. setUp mounts external storage, installs TestMediaStore, writes a
 * "green" frame zip at store/1/7.zip and points spcms.contents at the store, so product 1 has item
 * 7 and no item 8. load opens item 7 and polls until the image view holds a bitmap.
 */
package jp.co.vellato.android.photoandme;

import static jp.co.vellato.android.photoandme.TestFrames.await;
import static jp.co.vellato.android.photoandme.TestFrames.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.funpicty.UploadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File store;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMediaStore.install();
        store = tmp.newFolder("store");
        TestFrames.writeFrameZip(tmp.newFolder("frame"), new File(store, "1/7.zip"), "green");
        System.setProperty("spcms.contents", store.getPath());
    }

    /**
     * Builds the intent the launcher sends, for product 1 and the given item.
     */
    private ResultActivity open(int itemId) {
        Intent intent = new Intent().putExtra("product_id", 1).putExtra("item_id", itemId).putExtra("title", "Green");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /**
     * Returns null until the image view has a drawable, which load polls for.
     */
    private static Bitmap shown(ResultActivity activity) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    private ResultActivity load() throws Exception {
        final ResultActivity activity = open(7);
        await(() -> shown(activity) != null);
        return activity;
    }

    @Test
    public void loadsTheFrameAndMergesTheDefaultSurface() throws Exception {
        ResultActivity activity = load();
        // The default locale here is not exactly ja_JP, so ViewUtil hides the Japan ad view and
        // shows the other.
        assertEquals(View.GONE, activity.findViewById(R.id.nend_adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adstir_adView).getVisibility());
        Bitmap merged = shown(activity);
        // The merge is 640 wide, with the frame's green near the corner and the default surface
        // colour at the centre.
        assertEquals(640, merged.getWidth());
        assertTrue(near(Color.GREEN, merged.getPixel(20, 20)));
        assertTrue(near(Color.rgb(40, 70, 160), merged.getPixel(320, 320)));
    }

    @Test
    public void reopeningTakesTheCachedFrameWithoutDownload() throws Exception {
        // The zip is deleted after one load, yet a second open still shows the frame, so the first
        // load kept a copy.
        load().finish();
        new File(store, "1/7.zip").delete();
        assertTrue(near(Color.GREEN, shown(load()).getPixel(20, 20)));
    }

    private static void assertFatal(ResultActivity activity, int message) throws Exception {
        // Waits for a real AlertDialog that is showing, not the ProgressDialog used while loading;
        // dismissing it must finish the activity.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableStoreAndUnknownItemEndInFatalDialogs() throws Exception {
        // No store ends in the connection error; with the store, the missing item 8 ends in the
        // failed-to-get-item error.
        System.clearProperty("spcms.contents");
        assertFatal(open(7), R.string.error_internet_connection);
        System.setProperty("spcms.contents", store.getPath());
        assertFatal(open(8), R.string.error_failed_to_get_Item);
    }

    @Test
    public void colourModesMergeAgain() throws Exception {
        ResultActivity activity = load();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_colormode);
        int[] expected = { Color.rgb(71, 71, 71), Color.rgb(36, 49, 64), Color.rgb(215, 185, 95), Color.rgb(40, 70, 160) };
        for (int mode = 1; mode <= 4; mode++) {
            // mode % 4 selects positions 1, 2, 3 and then 0; mode 4 lands on position 0, whose
            // expected colour (40, 70, 160) matches the default merge in the first test.
            spinner.setSelection(mode % 4);
            // The new merge is drawn only once the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            int pixel = shown(activity).getPixel(320, 320);
            assertTrue("mode " + mode + ": " + Integer.toHexString(pixel), near(expected[mode - 1], pixel));
        }
    }

    private static Intent nextForResult(ResultActivity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cameraPhotoIsTurnedUprightCroppedAndMerged() throws Exception {
        ResultActivity activity = load();
        activity.findViewById(R.id.button_camera).performClick();
        Intent capture = nextForResult(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera's own Uri has no file path, so the empty temp.jpg is taken.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(TestMediaStore.add(null)));
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the empty temp.jpg is reported with a toast ending in (101).
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(101)"));
        // A photo that can't be read (a folder here, as root reads every file) is reported.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFolder("photo"))));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(102)"));

        activity.findViewById(R.id.button_camera).performClick();
        capture = nextForResult(activity);
        String photo = TestMediaStore.path((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 200x100 photo, red on the left half and black on the right (setPixels writes zeros
        // there), tagged as rotated 90 degrees.
        Bitmap wide = TestFrames.solid(200, 100, Color.RED);
        wide.setPixels(new int[100 * 100], 0, 100, 100, 0, 100, 100);
        FileEx.writeBitmapAsJpeg(wide, photo, 95);
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // With a null result intent, the photo written to the requested output path is used.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = nextForResult(activity);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The file sent to the crop is upright: 100 wide with red at (50, 20) and black at (50,
        // 180), so the left half turned into the top.
        Bitmap upright = BitmapFactory.decodeFile(TestMediaStore.path(crop.getData()));
        assertEquals(100, upright.getWidth());
        assertTrue(near(Color.RED, upright.getPixel(50, 20)) && near(Color.BLACK, upright.getPixel(50, 180)));
        String surface = ((Uri) crop.getParcelableExtra("output")).getPath();
        // The test plays the crop with an 800x800 red image; after the merge the surface file is
        // 500 wide and the centre shows red.
        FileEx.writeBitmapAsJpeg(TestFrames.solid(800, 800, Color.RED), surface, 95);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(500, BitmapFactory.decodeFile(surface).getWidth());
        assertTrue(near(Color.RED, shown(activity).getPixel(320, 320)));
    }

    @Test
    public void galleryPhotoGoesToTheCrop() throws Exception {
        ResultActivity activity = load();
        activity.findViewById(R.id.button_gallery).performClick();
        Intent pick = nextForResult(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked Uri itself goes to the crop, whose output path ends in surface.jpg.
        Uri picked = TestMediaStore.add("/sdcard/DCIM/picked.jpg");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = nextForResult(activity);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        assertTrue(((Uri) crop.getParcelableExtra("output")).getPath().endsWith("surface.jpg"));
    }

    @Test
    public void saveCopiesTheResultAndOpensTheConfirmScreen() throws Exception {
        final ResultActivity activity = load();
        // Item 3 saves a copy named photoandme_ plus 14 digits in PhotoAndMe on external storage,
        // adds it to TestMediaStore, toasts its path, opens ConfirmImageActivity with that path
        // and finishes.
        shadowOf(activity).clickMenuItem(3);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmImageActivity.class.getName(), confirm.getComponent().getClassName());
        File saved = new File(confirm.getStringExtra(ConfirmImageActivity.KEY_FILEPATH));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PhotoAndMe"), saved.getParentFile());
        assertTrue(saved.getName().matches("photoandme_\\d{14}\\.jpg") && saved.length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved.getPath()));
        assertTrue(TestMediaStore.files.contains(saved.getPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postWritesAScaledCopyAndOpensUpload() throws Exception {
        ResultActivity activity = load();
        // Item 2 writes a copy 480 wide, passes its path in upload_binary, and UploadActivity's
        // view tagged "next" opens GalleryActivity.
        shadowOf(activity).clickMenuItem(2);
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(480, BitmapFactory.decodeFile(upload.getStringExtra("upload_binary")).getWidth());
        UploadActivity uploadActivity = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        uploadActivity.getWindow().getDecorView().findViewWithTag("next").performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(uploadActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensTheLauncher() throws Exception {
        ResultActivity activity = load();
        activity.onBackPressed();
        assertEquals(BaseChoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A single window covering the whole 640x640 square, corners at 0 and 639, with the given
     * ratio as the ninth value.
     */
    private static BindData2 fullFrame(float ratio) throws Exception {
        return new BindData2(BindData2.createBindData2(new float[][] { { 0, 0, 639, 0, 639, 639, 0, 639, ratio } }, "f"), "f.png");
    }

    @Test
    public void mergeCutsTheSurfaceAroundItsCentreByTheFramesRatio() throws Exception {
        // 800x600: red side columns, blue top and bottom rows between them, green in the middle.
        Bitmap surface = TestFrames.solid(800, 600, Color.RED);
        Canvas canvas = new Canvas(surface);
        canvas.clipRect(100, 0, 700, 600);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(100, 100, 700, 500);
        canvas.drawColor(Color.GREEN);
        // The ratio picks which bands survive the cut: with 0.75 the top edge is blue and the left
        // edge green, so the blue rows stay and the red columns go; with 1.5 it is the other way
        // round.
        Bitmap tall = fullFrame(0.75f).mergePics(surface, null, BindData2.COLOR_MODE_ORIGINAL, false);
        assertTrue(near(Color.BLUE, tall.getPixel(320, 5)) && near(Color.GREEN, tall.getPixel(5, 320)));
        Bitmap wide = fullFrame(1.5f).mergePics(surface, null, BindData2.COLOR_MODE_ORIGINAL, false);
        assertTrue(near(Color.GREEN, wide.getPixel(320, 5)) && near(Color.RED, wide.getPixel(5, 320)));
    }

    @Test
    public void overlayLiesOnTheSurfaceAndTheBannerOnTop() throws Exception {
        Bitmap surface = TestFrames.solid(100, 100, Color.RED);
        // A 100x100 red surface under the overlay: green at (50, 50), red at the centre, and dark
        // grey at (7, 625) when the last flag is true, where false leaves the overlay's green.
        Bitmap merged = fullFrame(1).mergePics(surface, TestFrames.overlay(), BindData2.COLOR_MODE_ORIGINAL, true);
        assertTrue(near(Color.GREEN, merged.getPixel(50, 50)) && near(Color.RED, merged.getPixel(320, 320)));
        assertTrue(near(Color.DKGRAY, merged.getPixel(7, 625)));
        merged = fullFrame(1).mergePics(surface, TestFrames.overlay(), BindData2.COLOR_MODE_ORIGINAL, false);
        assertTrue(near(Color.GREEN, merged.getPixel(7, 625)));
    }

    @Test
    public void sepiaKeepsBlackBlack() throws Exception {
        // Sepia applied to an all-black surface still gives black at the centre.
        Bitmap merged = fullFrame(1).mergePics(TestFrames.solid(10, 10, Color.BLACK), null, BindData2.COLOR_MODE_SEPIA, false);
        assertTrue(near(Color.BLACK, merged.getPixel(320, 320)));
    }
}
