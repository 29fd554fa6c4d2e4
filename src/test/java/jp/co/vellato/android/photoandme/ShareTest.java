/*
 * Robolectric tests of the screen shown after an image is saved, plus two app-wide checks. setUp
 * writes a small red JPEG to a temporary folder and registers Twitter and LINE as installed. It
 * then starts ConfirmImageActivity with that JPEG's path, so every test begins on a resumed
 * screen. The tests check which share buttons show, the intents the buttons start, the refresh on
 * resume, the back key, and the failure without a path. Separately, they check the gallery's ad
 * choice by locale and the values the application sets at start-up. tearDown restores the JVM-wide
 * default locale.
 */
package jp.co.vellato.android.photoandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ad_stir.webview.AdstirWebView;

import java.io.File;
import java.util.Locale;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.funpicty.FunpictyConfig;

import net.nend.android.NendAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so saved.jpg never
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File image;
    private ActivityController<ConfirmImageActivity> controller;
    private ConfirmImageActivity activity;

    /**
     * Registers a bare PackageInfo with Robolectric's shadow package manager, so that a
     * getPackageInfo lookup for this name succeeds although no app exists.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        image = tmp.newFile("saved.jpg");
        // A real, decodable JPEG is needed because the first test expects the image view to end up
        // with a drawable.
        FileEx.writeBitmapAsJpeg(TestFrames.solid(64, 64, Color.RED), image.getPath(), 90);
        // Only these two apps are installed; Facebook, Google+ and Tumblr stay absent, and
        // showsTheImageAndButtonsOfInstalledAppsAndMail relies on exactly this split.
        install("com.twitter.android");
        install("jp.naver.line.android");
        // setup() drives create, start and resume, so the path extra must already be on the intent
        // here.
        controller = Robolectric.buildActivity(ConfirmImageActivity.class,
                new Intent().putExtra(ConfirmImageActivity.KEY_FILEPATH, image.getPath())).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Locale.setDefault changes the whole JVM, and
        // galleryShowsNendForJapanOnlyAndAdstirOtherwise leaves it at Japanese; resetting it keeps
        // that from reaching later tests.
        Locale.setDefault(Locale.US);
    }

    /**
     * An id missing from the current layout makes findViewById return null, so the test fails with
     * a NullPointerException rather than false.
     */
    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheImageAndButtonsOfInstalledAppsAndMail() {
        // The mail button is expected to show even though no mail package was installed.
        assertTrue(shows(R.id.share_twitter) && shows(R.id.share_line) && shows(R.id.share_mail));
        assertTrue(!shows(R.id.share_facebook) && !shows(R.id.share_google) && !shows(R.id.share_tumblr));
        assertEquals(activity.getString(R.string.save_success), activity.getSupportActionBar().getTitle());
        assertTrue(((ImageView) activity.findViewById(R.id.detail_imageView222)).getDrawable() != null);
    }

    @Test
    public void eachButtonSendsTheImageToItsApp() {
        activity.findViewById(R.id.share_twitter).performClick();
        // getNextStartedActivity hands out started intents oldest first and removes each one, so
        // each click's intent is read right after that click.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.share_mail).performClick();
        // Mail goes through a chooser whose EXTRA_INTENT holds the actual ACTION_SEND, whereas
        // Twitter's intent names its package directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.choose_app), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(image), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anAppInstalledWhilePausedShowsOnResume() {
        // Facebook is installed only between pause and resume, so this passes only if button
        // visibility is worked out again on resume and not just at create.
        controller.pause();
        install("com.facebook.katana");
        controller.resume();
        assertTrue(shows(R.id.share_facebook));
    }

    @Test
    public void backOpensTheLauncher() {
        activity.onBackPressed();
        assertEquals(BaseChoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(expected = RuntimeException.class)
    public void withoutAPathItStops() {
        // Built without KEY_FILEPATH; the expected RuntimeException must come out of this setup()
        // call.
        Robolectric.buildActivity(ConfirmImageActivity.class).setup();
    }

    /**
     * Depth-first search of the view tree that stops at the first view of the given type. For
     * example, the decor view leads to its content frame and then to an ad view nested below it.
     */
    private static boolean holds(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void galleryShowsNendForJapanOnlyAndAdstirOtherwise() {
        // Locale.JAPAN is language ja with country JP, while Locale.JAPANESE has no country. The
        // two cases therefore show that the ad choice follows the country, not the language.
        Locale.setDefault(Locale.JAPAN);
        View japan = Robolectric.buildActivity(GalleryActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(holds(japan, NendAdView.class) && !holds(japan, AdstirWebView.class));
        Locale.setDefault(Locale.JAPANESE);
        View other = Robolectric.buildActivity(GalleryActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(holds(other, AdstirWebView.class) && !holds(other, NendAdView.class));
    }

    @Test
    public void applicationConfiguresTheLibraries() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PhotoMeApplication);
        assertEquals("YOUR_FACEBOOK_APP_ID", FunpictyConfig.FACEBOOK_KEY);
        assertEquals(16777232, FunpictyConfig.SLID_MENU_TYPE);
        assertEquals("photoandme", Logger.tag);
        // The logger's debug switch is expected to follow AppConfig.DEBUG rather than a fixed
        // value.
        assertEquals(AppConfig.DEBUG, Logger.logDebug);
    }
}
