/*
 * Loads an item's overlay data in the background, combines it with a "surface" photo into
 * share.jpg, and shows the result. A worker thread runs behind a progress dialog: it takes the
 * item from the local cache or downloads it as a zip, merges the images, and records an outcome
 * code. The dialog's dismiss listener reads that code on the UI thread, so the thread must set it
 * before it dismisses the dialog. The user can replace the surface from the camera or gallery
 * (rotate, crop, shrink, re-merge) or change the color mode with the spinner. The options menu
 * either copies the merged file into a PhotoAndMe folder or uploads a scaled copy.
 */
package jp.co.vellato.android.photoandme;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.extension.DateTimeEx;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.SystemUtil;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.funpicty.FunpictyActivity;
import jp.co.vellato.android.funpicty.UploadActivity;
import jp.co.vellato.android.funpicty.model.FunpictyUser;
import jp.co.vellato.android.photoandme.util.ViewUtil;
import jp.co.vellato.android.spcms.ContentsManager;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.model.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that shows the merged picture; camera and gallery button clicks are handled in onClick.
 */
public class ResultActivity extends FunpictyActivity implements View.OnClickListener
{
    /**
     * Outcome codes for the background load. The worker thread writes them and mDismissProgress
     * reads them. IO_ERROR has no case in that switch, so when the dialog closes with that code
     * the screen stays as it is.
     */
    private static final int THREAD_RESULT_NOT_FINISH   = 0;
    private static final int THREAD_RESULT_OK           = 1;
    private static final int THREAD_RESULT_NO_NETWORK   = 2;
    private static final int THREAD_RESULT_FAILED_GET_ITEM = 3;
    private static final int THREAD_RESULT_IO_ERROR   = 4;
    /**
     * Shared by the load thread and the UI thread; saveImage's background task also sets it when
     * the copy fails.
     */
    private int mThreadResultInt = THREAD_RESULT_NOT_FINISH;
    /**
     * MENU_MERGE is the id of the submenu holder; POST and SAVE_LOCAL are its two entries,
     * dispatched in onOptionsItemSelected.
     */
    private static final int MENU_MERGE = 0;
    private static final int MENU_POST = 2;
    private static final int MENU_SAVE_LOCAL = 3;
    /**
     * Holds the spinner position, which is passed unchanged as BindData2's color mode, so the
     * spinner entries must follow the order of BindData2's mode values.
     */
    private int mColorMode      = BindData2.COLOR_MODE_ORIGINAL;

    //Sdcard contents
    private static final int JSON_TEXT_INDEX   = 0;
    private static final int IMAGE_PATH_INDEX  = 1;
    /**
     * Set by checkExternalConfig; getImagePath builds every overlay path from it.
     */
    private File mContentDir;
    /**
     * Target of every merge; it is read back for display, saving and upload.
     */
    private File mFileMerged;
    /**
     * Crop output and merge input; createSurfaceBitmap reads it and falls back to a bundled
     * drawable when it cannot be decoded.
     */
    private File mFileSurface;
    /**
     * Written only by doUpload, just before the activity finishes; being static, it outlives this
     * instance.
     */
    private static String sFilePath = null;
    private CacheDatabase mDb;
    private Uri mImageUri;
    private SpCms mSpCms;
    private BindData2 mBindData;
    /**
     * Static, so when a later intent lacks product_id or item_id, the value from an earlier launch
     * is reused (0 if there never was one).
     */
    private static int sProductId;
    private static int sItemId;
    private ImageView mImageView;
    /**
     * temp.jpg, which the camera writes into through mImageUri; doRotate later replaces mImageUri
     * with a MediaStore URI.
     */
    private File mTmpFile;
    private String mFilepath;
    private ContentsManager mContentsManager;
    private View mBtnCamera;
    private View mBtnGallery;
    /**
     * Request codes for onActivityResult; the crop step always follows a camera or gallery result.
     */
    private static final int REQUEST_GALLERY = 4096;
    private static final int REQUEST_CAMERA  = 4097;
    private static final int REQUEST_CROP_IMAGE = 4099;
    private SystemUtil mSystemUtil = new SystemUtil(this);
    private GuiHelper mGuiHelper = new GuiHelper(this);
    /**
     * False until the first onItemSelected call. Spinner fires that call for its initial
     * selection, and the load thread already performs the first merge.
     */
    private boolean spinnerflag = false;
    /**
     * Non-null while a progress dialog exists; getBindData checks this so only one load runs at a
     * time.
     */
    private Dialog mDialog = null;

    /**
     * Runs whenever the progress dialog closes, whether the worker dismissed it, the user
     * cancelled it, or onPause closed it.
     */
    private DialogInterface.OnDismissListener mDismissProgress = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(final DialogInterface dialog)
        {
            if (!isFinishing())
            {
                switch (mThreadResultInt)
                {
                    // The load had not completed (user cancel or onPause), so the screen closes
                    // rather than stay without data.
                    case THREAD_RESULT_NOT_FINISH:
                    {
                        finish();
                    }
                        break;
                    case THREAD_RESULT_OK:
                    {
                        if (!isFinishing()) 
                        {
                            // Shows the JPEG that mergePics wrote on the worker thread.
                            mImageView.setImageBitmap(BitmapFactory.decodeFile(mFileMerged.getAbsolutePath()));
                            
                        }
                    }
                    break;
                    case THREAD_RESULT_NO_NETWORK:
                    {
                        final String msg = getString(R.string.error_internet_connection);
                        showFatalErrorDialog(msg);
                    }
                    break;
                    case THREAD_RESULT_FAILED_GET_ITEM:
                    {
                        final String msg = getString(R.string.error_failed_to_get_Item);
                        showFatalErrorDialog(msg);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        mSpCms = new SpCms(getApplicationContext());
        mContentsManager = mSpCms.getContentsManager();
        // share.jpg sits in the same default storage directory that checkExternalConfig uses as
        // the contents dir.
        mFileMerged = new File(FileEx.getDefaultStoragePath(this, false), "share.jpg");

        // Either failed check shows a dialog that finishes the activity when dismissed; views are
        // not initialized and no load starts on these paths.
        if (!mSystemUtil.isEnableExternalStorage())
        {
            final String msg = getString(R.string.error_failed_to_get_Item);
            showFatalErrorDialog(msg);
        }
        else if (!checkExternalConfig())
        {
            final String msg = getString(R.string.error_external_storage);
            showFatalErrorDialog(msg);
        }
        else
        {
            final Intent intent = getIntent();
            final String title = intent.getStringExtra("title");
            // The subtitle also serves as the analytics label in onOptionsItemSelected, hence ""
            // rather than null.
            getSupportActionBar().setSubtitle(title == null ? "" : title);

            initViews();
            
            // The extras are read only when present, so the static ids keep earlier values
            // otherwise.
            if (intent.hasExtra("product_id"))
            {
                sProductId = intent.getIntExtra("product_id", -1);
            }
            if (intent.hasExtra("item_id"))
            {
                sItemId = intent.getIntExtra("item_id", -1);
            }

            // Must follow initViews and checkExternalConfig: the result path uses mImageView, and
            // the merge uses mContentDir and mFileSurface.
            getBindData(sProductId, sItemId);

            ViewUtil.setAdVisibility(this);
        }       
    }

    /**
     * Binds the image view and buttons, and wires the color-mode spinner so that each user change
     * re-merges on the UI thread.
     */
    private void initViews() {
        mImageView = (ImageView)findViewById(R.id.imageView);
        mImageView.setImageDrawable(null);
        mBtnCamera = findViewById(R.id.button_camera);
        mBtnGallery = findViewById(R.id.button_gallery);
        mBtnCamera.setOnClickListener(this);
        mBtnGallery.setOnClickListener(this);
        
        // カラーモードの設定
        Spinner spinner = (Spinner)findViewById(R.id.spinner_colormode);
        // Set before the listener is attached; the spinner still reports this initial selection
        // later, which spinnerflag absorbs.
        spinner.setSelection(mColorMode);
        // スピナー変化時イベント
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {
            }

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Stored even on the skipped first call and while data is loading, so the next
                // merge uses the latest choice.
                mColorMode = position;

                if (spinnerflag == false)
                {
                    spinnerflag = true;
                    Logger.d("Skip spinner callback mergiPics  event by flag");
                }
                else if (mBindData != null)
                {
                	Bitmap bitmapSurface = createSurfaceBitmap();
                	
                    // 画像を合成する
                    if (mergePics(bitmapSurface, mBindData, mColorMode))
                    {
                        mImageView.setImageBitmap(BitmapFactory.decodeFile(mFileMerged.getAbsolutePath()));
                    }
                    else
                    {
                        // A failed merge here closes the screen through the fatal-error dialog.
                        showFatalErrorDialog(getString(R.string.error_failed_to_get_data));
                    }
                }
            }
        });
    }

	@Override
    protected void onStart()
    {
        super.onStart();
        // Google Analytics activity tracking is paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onPause()
    {
        // If the load is still running, the dismiss listener sees NOT_FINISH and finishes the
        // activity.
        dismissProgressDialog();
        super.onPause();
    }

    //Check External Storage for ContentsDir
    private boolean checkExternalConfig()
    {
        boolean result = false;
        final String dirPath = FileEx.getDefaultStoragePath(this, false);

        if (dirPath != null)
        {
            mContentDir = new File(dirPath);
            BindData2.ContentsPath = mContentDir.getAbsolutePath();
            mFileSurface = new File(FileEx.getDefaultStoragePath(this, false), "surface.jpg");
            result = true;
        }
        return result;
    }

    //Build the path of a file in the contents dir; the file name must not contain a separator
    private String getImagePath(final String fileName)
    {
        if (fileName == null || fileName.indexOf(File.separator) != -1)
        {
            throw new IllegalArgumentException("file name is null or included fileseparatro");
        }
        return new StringBuilder(mContentDir.getAbsolutePath()).append(File.separator).append(fileName).toString();
    }

    /**
     * Makes a cache file name from the current millis with the suffix's dots removed and no dot
     * added: at 12345 ms, "zip" gives "<cacheDir>/12345zip". Two calls in the same millisecond
     * give the same path. getExternalCacheDir must be non-null.
     */
    private String getCacheFilePathByUnixTime(final String suffix)
    {
        final StringBuilder bf = new StringBuilder(getExternalCacheDir().getAbsolutePath());
        bf.append(File.separator).append(Long.toString(System.currentTimeMillis())).append(suffix.replace(".", ""));
        return bf.toString();
    }

    /**
     * Synchronized because both the worker thread and onPause call it. Clearing mDialog lets
     * getBindData start a new load.
     */
    private synchronized void dismissProgressDialog()
    {
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    //Get Bind Data Of Bitmap and Stamp asynchronously and Create Merged Bitmap in thread
    private void getBindData(final int productId, final int itemId)
    {
        if (mDialog == null)
        {
            mDialog = mGuiHelper.createCustomProgressDialog();
            mDialog.setCancelable(true);
            mDialog.setOnDismissListener(mDismissProgress);
            mDialog.show();

            new Thread() {
                @Override
                public void run()
                {
                    //Init ThreadResult status is INCOMPLETE
                    mThreadResultInt = THREAD_RESULT_NOT_FINISH;
                    //try to get bind data by cp service
                    mDb = new CacheDatabase(getApplicationContext());
                    // Indexed without checks, so findCachedItem must return an array of at least
                    // two entries.
                    final String[] json = mDb.findCachedItem(itemId);
                    try
                    {
                        // Null or "" JSON both count as not cached.
                        if (TextUtils.isEmpty(json[JSON_TEXT_INDEX]))
                        {
                            //if json string is not found in local db, get item from remote server
                            final String tmpPath = getCacheFilePathByUnixTime(Item.ItemType.zip.name());
                            final byte[] zipdata = mContentsManager.getBinaryItem(productId, itemId, Item.ItemType.zip);
                            // A null download leaves mBindData null, which ends as FAILED_GET_ITEM
                            // below.
                            if (zipdata != null)
                            {
                                FileEx.writeByteArray(zipdata, tmpPath);
                                mBindData = new BindData2(tmpPath);
                                // Caching the JSON and image name lets later loads of this item
                                // skip the download while the image file still exists.
                                mDb.replaceItem(itemId, mBindData.getJSONObject().toString(), mBindData.getImageFileName());
                                Logger.d("Get content from remote server item id is " + itemId);
                            }
                        }
                        //json string is found already, check to exist image file
                        else if (new File(getImagePath(json[IMAGE_PATH_INDEX])).exists())
                        {
                            final JSONObject jsonObj = new JSONObject(json[JSON_TEXT_INDEX]);
                            mBindData = new BindData2(jsonObj, json[IMAGE_PATH_INDEX]);
                            Logger.d("Get content from local db item id is " + itemId + ", Use file image at " + getImagePath(json[IMAGE_PATH_INDEX]));
                        }
                        else
                        {
                            Logger.d("Image file is\u3000not found, get new Item Data from Server id is " + itemId);
                            final String tmpPath = getCacheFilePathByUnixTime(Item.ItemType.zip.name());
                            final byte[] zipdata = mContentsManager.getBinaryItem(productId, itemId, Item.ItemType.zip);
                            if (zipdata != null)
                            {
                                FileEx.writeByteArray(zipdata, tmpPath);
                                mBindData = new BindData2(tmpPath);
                                mDb.replaceItem(itemId, mBindData.getJSONObject().toString(), mBindData.getImageFileName());
                                Logger.d("Get content from remote server item id is " + itemId);
                            }
                        }

                        if (mBindData == null)
                        {
                            mThreadResultInt = THREAD_RESULT_FAILED_GET_ITEM;
                        }
                        else
                        {
                        	// The merge writes mFileMerged here; the UI shows it only when the
                        	// dismiss listener sees THREAD_RESULT_OK.
                        	Bitmap bitmapSurface = createSurfaceBitmap();
                        	// 画像を合成する
                            if (mergePics(bitmapSurface, mBindData, mColorMode))
                            {
                                mThreadResultInt = THREAD_RESULT_OK;
                            }
                            else
                            {
                                mThreadResultInt = THREAD_RESULT_IO_ERROR;
                            }
                        }
                    }
                    catch (final IOException e)
                    {
                        mThreadResultInt = THREAD_RESULT_NO_NETWORK;
                        Logger.e(e.getMessage(), e);
                    }
                    catch (final JSONException e)
                    {
                        mThreadResultInt = THREAD_RESULT_FAILED_GET_ITEM;
                        Logger.e(e.getMessage(), e);
                    }
                    finally
                    {
                        // The database is closed on every path and the field cleared, so mDb is
                        // only non-null during a load.
                        if (mDb != null)
                        {
                            mDb.close();
                            mDb = null;
                        }
                    }
                    // Must come after the outcome code is set, because dismissing runs the
                    // listener that reads it.
                    dismissProgressDialog();
                }
            }.start();
        }
    }

    @Override
    public void onClick(final View v)
    {
        if(v == mBtnCamera)
        {
            postCameraIntent();
        }
        else if(v == mBtnGallery)
        {
            postGalleryIntent();
        }
    }

    /**
     * Decodes the overlay named in data from the contents dir, lets BindData2 combine it with the
     * surface, and writes JPEG quality 60 to mFileMerged. Returns true only when that file was
     * written; an undecodable overlay, a null merge or a write error gives false. Synchronized
     * because the worker thread, the spinner and the crop handler all write the same file.
     */
    private synchronized boolean mergePics(final Bitmap bitmapSurface, final BindData2 data, final int colorMode)
    {
        final Bitmap bitmapOverlay = BitmapFactory.decodeFile(getImagePath(data.getImageFileName()));
        boolean result = false;
        if (bitmapOverlay != null)
        {
            try
            {
                final Bitmap bm = data.mergePics(bitmapSurface, bitmapOverlay, colorMode, true);
                if (bm != null)
                {
                    FileEx.writeBitmapAsJpeg(bm, mFileMerged.getAbsolutePath(), 60);
                    Logger.d("Write merge image success");
                    result = true;
                }
            }
            catch(final IOException e)
            {
                Logger.e(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Formats the saved path into the login_notification string.
     */
    private void showLoginNotificationDialog(File savedImagePath)
    {
        // The screen finishes right after the save, so a toast tells it rather than a dialog.
        mGuiHelper.raiseToast(getString(R.string.login_notification, savedImagePath.getAbsolutePath()));
    }

    /**
     * Scales the merged image by 0.75 on both axes and writes JPEG quality 90 to
     * PhotoAndMe/photoandme_<yyyyMMddHHmmss>.jpg on external storage. It then hands that path to
     * UploadActivity and finishes. Two uploads within one second share a name. A write error shows
     * a toast and stops before the upload starts.
     */
    private void doUpload(File mergedFile)
    {
    	String dirPath = Environment.getExternalStorageDirectory() + File.separator + "PhotoAndMe";
        File dir = new File(dirPath);
        if(!dir.exists()){
           dir.mkdirs();
        }
        File file = new File(dir, "photoandme_" + DateTimeEx.getPresentDateTime("yyyyMMddHHmmss") + ".jpg");
        
        Bitmap bitmap = BitmapFactory.decodeFile(mergedFile.getAbsolutePath());
        final float scale = 0.75f;
        Bitmap resizeBm = BitmapEx.createScaleBitmap(scale, scale, bitmap);

        try 
        {
        	FileEx.writeBitmapAsJpeg(resizeBm, file.getAbsolutePath(), 90);
        }
        catch (final IOException e)
        {
            mGuiHelper.raiseToast("IOException");
            Logger.e(e.getMessage(), e);
            return;
        }
        System.gc();
        String path = file.getAbsolutePath();
        Logger.d("Call upload activity");

        // The upload screen gets the file path plus class names for its back and continue targets.
        final Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("upload_binary", path);		// Uploadデータをバイナリで受け取る場合
        intent.putExtra("previous", ResultActivity.class.getName());	// 戻るボタンを表示する場合
        intent.putExtra("next", GalleryActivity.class.getName());		// 続けて投稿するボタンを表示する場合
        startActivity(intent);

        sFilePath = path;
        finish();
    }

    /**
     * Copies mFileMerged unchanged to a timestamped file in PhotoAndMe off the UI thread and adds
     * it to the gallery. On success it opens ConfirmImageActivity for that file and finishes; on
     * failure it shows a toast. mfile carries the destination from doInBackground to
     * onPostExecute.
     */
    private void saveImage()
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            private File mfile;

            @Override
            protected Boolean doInBackground(final Void... params)
            {
                boolean saveState = false;
                String dirPath = Environment.getExternalStorageDirectory() + File.separator + "PhotoAndMe";
                File dir = new File(dirPath);
                if(!dir.exists()){
                   dir.mkdirs();
                }
                mfile = new File(dir, "photoandme_" + DateTimeEx.getPresentDateTime("yyyyMMddHHmmss") + ".jpg");

                
                try
                {
                    FileEx.copyFile(mFileMerged, mfile.getAbsolutePath());
                    mGuiHelper.addImageToGallery(mfile.getAbsolutePath());
                    // mFilepath is set only after both the copy and the gallery registration
                    // succeed.
                    mFilepath = mfile.getAbsolutePath();
                    saveState = true;
                }
                catch (final IOException e)
                {
                    Logger.e(e.getMessage(), e);
                    // Only the returned boolean drives the UI; this code is not read on this path.
                    mThreadResultInt = THREAD_RESULT_IO_ERROR;
                }

                return saveState;
            }

            @Override
            protected void onPostExecute(final Boolean result )
            {
                if (result)
                {
                    final File savedImagePath = new File(mFilepath);
                    if (!savedImagePath.exists())
                    {
                        return;
                    }
                    final FunpictyUser user = FunpictyUser.getCurrentUser();
                    // The toast appears when there is no current user or the user is logged in;
                    // navigation follows either way.
                    if (user == null || user.isLoginedUser())
                    {
                    	showLoginNotificationDialog(savedImagePath);
                    }

                    // Checked because the activity may have closed while the copy ran.
                    if (!isFinishing())
                    {
                        final Intent intent = new Intent(ResultActivity.this, ConfirmImageActivity.class);
                        intent.putExtra(ConfirmImageActivity.KEY_FILEPATH, mfile.getAbsolutePath());
                        startActivity(intent);
                        finish();
                    }
                }
                else
                {
                    final String msg = "Failed to save image at local gallery";
                    mGuiHelper.raiseToast(msg);
                }
            }
        }.execute();
    }

    /**
     * Deletes any old temp.jpg and passes its file URI as EXTRA_OUTPUT so the camera writes the
     * full image there. The number in each toast ("99", "100", "101", "102", "301") tells which
     * check failed.
     */
    private void postCameraIntent()
    {
    	
        mTmpFile = new File(FileEx.getDefaultStoragePath(this, false), "temp.jpg");
        if (mTmpFile.exists())
        	mTmpFile.delete();
        
        mTmpFile = new File(FileEx.getDefaultStoragePath(this, false), "temp.jpg"); //ここは絶対パス経由で保存(共通)
        mImageUri = Uri.fromFile(mTmpFile); // 個別端末毎に異なるファイルパス

        if (mImageUri == null)
        {
        	 mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (99)");
        }
        else
        {
        	Intent intent = new Intent();
        	intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        	// カメラにファイル保存先を渡す
        	intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageUri);
        	startActivityForResult(intent, REQUEST_CAMERA);        
        }
    }

    private void postGalleryIntent()
    {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < 19) {
        	intent.setAction(Intent.ACTION_GET_CONTENT);
        	intent.setType("image/*");
        }
        else {
        	intent = new Intent(
                    Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	intent.setType("image/*");
        }
        startActivityForResult(intent, REQUEST_GALLERY);
    }
  
    
    /**
     * Drives a chain of results. Camera output is rotated into MediaStore and then cropped;
     * gallery output is cropped directly. The crop result is shrunk and merged. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);

    	if(requestCode == REQUEST_CAMERA && resultCode == RESULT_OK){
            // The camera's own returned URI is used only when it resolves to a non-empty local
            // file; otherwise the temp.jpg URI stays.
            Uri uri = mImageUri; // デフォルト値
            if(data != null && data.getData() != null){
                final Uri tempUri = data.getData();

                if (tempUri != null)
                {
                    final String scheme = tempUri.getScheme();
                    if (scheme != null)
                    {
                        String localPath;
                        if (scheme.equals("content")) localPath = mSystemUtil.getLocalPathFromURI(tempUri);
                        else localPath = tempUri.getPath();
                        // A null path becomes "", whose length is 0, so the default URI is kept.
                        final File file = new File(localPath == null ? "" : localPath);
                        if (file.length() != 0)
                        {
                        	uri = Uri.fromFile(file);
                        }
                    }
                }
            }

            if (uri == null) mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (100)");
            else
            {
                final String scheme = uri.getScheme();
                File file;
                // A URI without a scheme is used as a path directly; otherwise a missing or empty
                // file stops with toast 101.
                if (scheme == null)
                {
                    file = new File(uri.getPath());
                }
                else
                {
                	String localPath;
                    if (scheme.equals("content")) localPath = mSystemUtil.getLocalPathFromURI(uri);
                    else localPath = uri.getPath();
                    file = new File(localPath);
                    if (file.length() == 0)
                    {
                    	 mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (101)");
                        return;
                    }
                }

                // doRotate stores an upright copy in MediaStore and points mImageUri at it, which
                // is why the crop below reads mImageUri and not file.
                if (!doRotate(file))
                {
                	 mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (102)");
                }
                else
                {
                    // Crop request: 1:1 aspect, no face detection, JPEG written into mFileSurface.
                    // With no activity to handle it, the screen shows a toast and closes.
                    Intent intent = new Intent("com.android.camera.action.CROP"); 
                    intent.setData(mImageUri);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("noFaceDetection", true);
                    intent.putExtra("output", Uri.fromFile(mFileSurface));
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                    try
                    {
                        startActivityForResult(intent, REQUEST_CROP_IMAGE);
                    }
                    catch (final ActivityNotFoundException e)
                    {
                        mGuiHelper.raiseToast(getString(R.string.no_trimmer));
                        finish();
                    }
                }
            }
        }
    	else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK )
    	{
            // Gallery picks go to the crop without EXIF rotation; data must be non-null when the
            // result is OK.
            Uri uri = data.getData();
            
            try
            {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setData(uri);

                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("noFaceDetection", true);
                intent.putExtra("output", Uri.fromFile(mFileSurface));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                startActivityForResult(intent, REQUEST_CROP_IMAGE);
            }
    		catch (final ActivityNotFoundException e)
            {
    			 mGuiHelper.raiseToast(getString(R.string.no_trimmer));
            }
    	}
    	else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK)
        {
    		// The Handler is created on the UI thread here, so the post-crop work runs on the UI
    		// thread 100 ms later.
    		final Handler h = new Handler();
    		h.postDelayed(new Runnable(){
    				public void run() {
    					Bitmap bitmap = BitmapFactory.decodeFile(mFileSurface.getAbsolutePath());
    		 			if ( bitmap != null ){
    		 				try
    		                {
    		 					// Shrinks to the 500 by 500 bound and rewrites mFileSurface at
    		 					// quality 60, so later spinner merges read the reduced image
    		 					// through createSurfaceBitmap.
    		 					bitmap = BitmapEx.getSampleSizedBitmap(ResultActivity.this, bitmap, 500, 500);
    		 					FileEx.writeBitmapAsJpeg(bitmap, mFileSurface.getAbsolutePath(), 60);
    		                }
    		                catch(final IOException e)
    		                {
    		                    Logger.e(e.getMessage());
    		                    e.printStackTrace();
    		                }
    		 				
    	                	// 画像を合成する
    		 				if (mergePics(bitmap, mBindData, mColorMode))
    		                {
    		                    mImageView.setImageBitmap(BitmapFactory.decodeFile(mFileMerged.getAbsolutePath()));
    		                }
    		                else
    		                {
    		                    mGuiHelper.raiseToast(getString(R.string.error_failed_to_get_Item));
    		                } }
    		 			else {mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (301)");}
    	        	}
        		}
    		, 100);
        }
    }

   /**
    * Reads the EXIF orientation (a failed read shows a toast and counts as normal) and decodes the
    * image downsampled to at most 1280 px per side. It rotates the image upright and inserts it
    * into MediaStore. Returns true and repoints mImageUri only when the insert yields a URI.
    */
   private boolean doRotate(File file)
    {
    	 ExifInterface exifInterface = null;
    	 try {
 			exifInterface = new ExifInterface(file.getAbsolutePath());
 		} catch (final IOException e) {
 			mGuiHelper.raiseToast("IOException");
			e.printStackTrace();
 		}

        int degree = 0;
        // A missing tag or a failed EXIF read defaults to 1 (normal). Orientation values other
        // than the four rotations leave degree at 0.
        switch (exifInterface == null ? 1 : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1))
        {
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }

        final BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        int originalWidth = option.outWidth;
        int originalHeight = option.outHeight;

        final int maxSize = 1280;           
        int scale = 1;

        // Halves until both sides fit: 4000x3000 becomes 2000x1500 at scale 2, then 1000x750 at
        // scale 4, so inSampleSize is 4.
        while (originalWidth > maxSize || originalHeight > maxSize) {
            originalWidth /= 2;
            originalHeight /= 2;
            scale *= 2;
        }

        option.inJustDecodeBounds = false;
        option.inSampleSize = scale;

        Bitmap bm;
        try
        {
            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        }
        catch (final OutOfMemoryError e)
        {
            // One retry at twice the sample size when the first decode runs out of memory.
            option.inSampleSize = scale * 2;
            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        }
        
        //座標回転
        if (degree != 0)
        {
        	bm = BitmapEx.rotateBitmap(bm, degree);
        }

        // insertImage stores the bitmap in the shared image store, with null title and
        // description, and returns the new content URI string or null.
        final String uriStr = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);

        boolean result = false;
        if (uriStr == null) result = false;
        else
        {
            mImageUri = Uri.parse(uriStr);
            result = true;
        }
        return result;
    }
   
   /**
    * Decodes mFileSurface, or the bundled target drawable when that file is missing or
    * undecodable, so merges before any photo is chosen use the placeholder.
    */
   private Bitmap createSurfaceBitmap()
   {
	   Bitmap bitmapSurface = BitmapFactory.decodeFile(mFileSurface.getAbsolutePath());
       if (bitmapSurface == null)
       {
       	bitmapSurface = BitmapFactory.decodeResource(getResources(), R.drawable.target);
       }
       
       return bitmapSurface;
   }

   /**
    * Adds one always-visible action item labelled menu_save whose submenu holds post and save,
    * ordered 2 and 3.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
       super.onCreateOptionsMenu(menu);

       final String text = getString(R.string.menu_save);

       final SubMenu subMenuOthers = menu.addSubMenu(0, MENU_MERGE, 0, text);
       final MenuItem subMenuItem = subMenuOthers.getItem();
       subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

       final String postMenuStr = getString(R.string.post);
       final String saveMenuStr = getString(R.string.save);
       subMenuOthers.add(0, MENU_POST, 2, postMenuStr);
       subMenuOthers.add(0, MENU_SAVE_LOCAL, 3, saveMenuStr);

       return true;
   }

   /**
    * Sends an analytics event in category "save" with the chosen action and the subtitle as label,
    * then uploads or saves. Home runs onBackPressed; every item returns true.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
       super.onOptionsItemSelected(item);
       final Tracker tracker = EasyTracker.getTracker();
       final String itemName = getSupportActionBar().getSubtitle().toString();
       switch (item.getItemId())
       {
           case MENU_POST:
           {
               tracker.sendEvent("save", "funpicty_upload", itemName, null);

               doUpload(mFileMerged);
           }break;
           case MENU_SAVE_LOCAL:
           {
               tracker.sendEvent("save", "save_local", itemName, null);
               saveImage();
           }
            break;
           case android.R.id.home:
           {
               onBackPressed();
           }
           default:
       }
       return true;
   }

   @Override
   public void onBackPressed()
   {
       // The default back handling finishes this activity; BaseChoiceActivity is then started
       // explicitly with the close animation.
       super.onBackPressed();
       startActivity(new Intent(this, BaseChoiceActivity.class));
       overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
   }

   /**
    * Alert with an empty title and one button; any dismissal, by the button or otherwise, finishes
    * the activity.
    */
   protected void showFatalErrorDialog(final String msg)
   {
       final Dialog dialog = mGuiHelper.createAlertDialogWithSingleButton("", msg);
       dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
       {
           @Override
           public void onDismiss(DialogInterface dialog)
           {
               finish();
           }
       });
       dialog.show();
   }
}
