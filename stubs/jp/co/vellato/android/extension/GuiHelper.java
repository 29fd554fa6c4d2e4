/*
 * Replacement for the utility library's screen helpers: dialogs, toasts, the gallery and sending
 * an image to another app.
 */
package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

public class GuiHelper {
    private final Activity mActivity;

    public GuiHelper(Activity activity) {
        mActivity = activity;
    }

    /** True when the package is installed. */
    public boolean hasApp2(String packageName) {
        try {
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void postImageToFacebook(String path) {
        sendImage("com.facebook.katana", Uri.fromFile(new File(path)), null);
    }

    public void postImageToTwitter(String path, String message) {
        sendImage("com.twitter.android", Uri.fromFile(new File(path)), message);
    }

    public void postImageToGooglePlus(String path) {
        sendImage("com.google.android.apps.plus", Uri.fromFile(new File(path)), null);
    }

    public void postImageToTumblr(Uri uri) {
        sendImage("com.tumblr", uri, null);
    }

    public void postImageToLine(String path) {
        sendImage("jp.naver.line.android", Uri.fromFile(new File(path)), null);
    }

    private void sendImage(String packageName, Uri image, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, image);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.setPackage(packageName);
        mActivity.startActivity(intent);
    }

    public void postImageMail(String subject, String body, String chooserTitle, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        mActivity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public Dialog createCustomProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /** Shows a short toast; it may be called from any thread. */
    public void raiseToast(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Makes a saved JPEG known to the media store, and so to the gallery. */
    public void addImageToGallery(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public Dialog createAlertDialogWithSingleButton(String title, String message) {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
