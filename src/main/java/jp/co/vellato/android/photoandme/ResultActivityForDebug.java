/*
 * Lets a debug user place sets of four corner points over a surface image and preview how an
 * overlay is merged onto them. onCreate draws a 640x640 test surface, saves it as a JPEG, decodes
 * it back, and builds a BindData2 holding one default point set. The adjust buttons, seek bars,
 * check boxes and menu share mAdjustIndex, the set index kept as the tag of mTextPointNo,
 * mBitmapSurface and mBitmapOverlay, and each redraws through mergeDebugPics or mergeDebugAllPics.
 * Camera or gallery results are cropped into the surface file, and Send zips the BindData2 JSON
 * with the overlay and hands the zip to a share intent.
 */
package jp.co.vellato.android.photoandme;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.SystemUtil;
import jp.co.vellato.android.extension.graphics.BitmapEx;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivityForDebug extends SherlockActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    
    /**
     * Option menu item IDs, matched in onOptionsItemSelected; they only need to differ from each
     * other.
     */
    private static final int MENU_OVERLAY = 0x63;
    private static final int MENU_CHANGE = 0x64;
    private static final int MENU_ADD = 0x65;
    private static final int MENU_SEND = 0x66;
    private GuiHelper mGuiHelper = new GuiHelper(this);
    private SystemUtil mSystemUtil = new SystemUtil(this);

    private SeekBar mAdjustSeekbarX;
    private SeekBar mAdjustSeekbarY;
    /**
     * Corner labels indexed by mAdjustIndex (0 to 3), in the order top-left, top-right,
     * bottom-left, bottom-right; the X and Y arrays are parallel and must keep the same order.
     */
    private static final String[] ADJUST_STRS_X = new String[] {
        "左上 X:", "右上 X:", "左下 X:", "右下 X:"
    };
    private static final String[] ADJUST_STRS_Y = new String[] {
        "左上 Y:", "右上 Y:", "左下 Y:", "右下 Y:"
    };
    
    /**
     * Request codes matched in onActivityResult; REQUEST_CAMERA and REQUEST_GALLERY also serve as
     * item IDs in the popup built by showQuickAction.
     */
    private static final int REQUEST_GALLERY = 0x1000;
    private static final int REQUEST_CAMERA = 0x1001;
    private static final int REQUEST_CROP_IMAGE = 0x1003;
    private static final int REQUEST_OVERLAY = 0x1000000;

    /**
     * mBitmapSurface is the decoded surface used by every render; mFileSurface is its JPEG on disk
     * and also the crop output, so each crop overwrites it.
     */
    private Bitmap mBitmapSurface;
    private File mFileSurface;
    
    /**
     * mImageUri first points at the camera's temp file; doRotate then replaces it with the
     * MediaStore URI that the crop request reads.
     */
    private File mTmpFile;
    private Uri mImageUri;
    private View mBtnChangeImage;

    /**
     * Stays null until an overlay is picked, so renders before that pass a null overlay, and Send
     * refuses to run.
     */
    private Bitmap mBitmapOverlay;
    private BindData2 mBindData;
    
    private Button mBtnAdjustY;
    private Button mBtnAdjustX;
    /**
     * Corner currently being edited, 0 to 3; buttons, seek bars and labels all read it.
     */
    private int mAdjustIndex = 0;
    /**
     * Default point set: four x,y pairs (AdjustValues[0] and [1] are the first corner) followed by
     * a ninth value handed to BindData2 as it stands. It seeds the first set and every set added
     * from the menu, and nothing in this class writes to it.
     */
    private final float[] AdjustValues = new float[] {
            100, 100, 
            500, 100,
            500,500,
            100,500, 1
    };
    private ImageView mImageView;
    private TextView mTextPointNo;
    private CheckBox mCheckHideOverlay;
    private CheckBox mCheckDrawAll;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The check runs before any view is built, so creating this activity in a non-debug build
        // fails at once.
        if (!AppConfig.DEBUG) {
            throw new RuntimeException("Debug mode can't use!!");
        }
        
        setTheme(R.style.Theme_Sherlock);
        setContentView(R.layout.activity_result_debug);
        getSupportActionBar().setTitle("Creating mode");
        // The test shape is written at JPEG quality 60 so the surface always lives at
        // mFileSurface, the same path the crop step later overwrites.
        Bitmap bm = createDebugShape();

        mFileSurface = new File(FileEx.getDefaultStoragePath(this, false), "surface.jpg");
        // バックアップファイル作成
        try {
            FileEx.writeBitmapAsJpeg(bm, mFileSurface.getAbsolutePath(), 60);
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
            mGuiHelper.raiseToast("Failed to write image");
            finish();
            return;
        }

        // bitmap 1枚目
        mBitmapSurface = BitmapFactory.decodeFile(mFileSurface.getAbsolutePath());
        
        // bitmap 2枚目
        float[][] defaultDebugPositionSet = new float[][] { AdjustValues };
        // Wrapping the default values in a one-element array makes BindData2 start with exactly
        // one point set, which is index 0 and matches the tag set in initViews.
        try {
            JSONObject json = BindData2.createBindData2(defaultDebugPositionSet, "debug.json");
            mBindData = new BindData2(json, "hoge");
        } catch (JSONException e) {
            Logger.d(e.getMessage(), e);
            mGuiHelper.raiseToast("Failed to create bindData2 model class");
            finish();
            return;
        }
        
        // initViews must run first because the render below reads mCheckHideOverlay and
        // mImageView; the first render shows set 0 with a null overlay.
        initViews();
        // 表示
        Bitmap image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, 0, mCheckHideOverlay.isChecked());
        mImageView.setImageBitmap(image);
    }


    /**
     * Returns a 640x640 RGB_565 red square with a blue 30-pixel border and both diagonals. The
     * size matches the seek bar maximum and the crop size, so slider values map straight onto its
     * pixels.
     */
    private Bitmap createDebugShape() {
        Bitmap bm = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);

        canvas.drawColor(Color.RED);
        
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(30);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the edges, so only the inner 15 pixels of the border fall
        // inside the bitmap.
        canvas.drawRect(0, 0, 640, 640, paint);
        canvas.drawLine(0, 0, 640, 640, paint);
        canvas.drawLine(0, 640, 640, 0, paint);
        return bm;
    }


    /**
     * Binds the point-adjust views to this activity and shows the first corner of the default set.
     * The tag of mTextPointNo holds the current set index as an Integer, while its text shows that
     * index counted from 1.
     */
    private void initViews() {
        findViewById(R.id.layout_point_adjust_mode).setVisibility(View.VISIBLE);
        
        mBtnAdjustX = (Button) findViewById(R.id.btn_point_adjust_mode_x);
        mBtnAdjustX.setOnClickListener(this);
        
        mBtnAdjustY = (Button) findViewById(R.id.btn_point_adjust_mode_y);
        mBtnAdjustY.setOnClickListener(this);
        
        // The float is printed as it is, so the first labels end in "100.0".
        mBtnAdjustY.setText(ADJUST_STRS_Y[0] + "\n" + AdjustValues[1]);
        mBtnAdjustX.setText(ADJUST_STRS_X[0] + "\n" + AdjustValues[0]);
        
        mAdjustSeekbarX = (SeekBar) findViewById(R.id.seekBar_x);
        // A range of 0 to 640 covers the whole surface width, so progress is used directly as a
        // pixel coordinate.
        mAdjustSeekbarX.setMax(640);
        mAdjustSeekbarX.setProgress((int) AdjustValues[0]);

        mAdjustSeekbarY = (SeekBar) findViewById(R.id.seekBar_y);
        mAdjustSeekbarY.setMax(640);
        mAdjustSeekbarY.setProgress((int) AdjustValues[1]);
        
        // The listeners are attached after the initial setProgress calls, so those calls do not
        // reach mSeekBarChanged, which casts the mTextPointNo tag that is only set below.
        mAdjustSeekbarX.setOnSeekBarChangeListener(mSeekBarChanged);
        mAdjustSeekbarY.setOnSeekBarChangeListener(mSeekBarChanged);
        
        mBtnChangeImage = findViewById(R.id.button_changeImage);
        mBtnChangeImage.setOnClickListener(this);
        
        mTextPointNo = (TextView) findViewById(R.id.debug_textPointSet);
        // Every handler casts this tag with (Integer), so it must always hold an Integer.
        mTextPointNo.setTag(0);
        mTextPointNo.setText("PointSet No. 1");
        
        mImageView = (ImageView)findViewById(R.id.imageView);
        
        mCheckHideOverlay = (CheckBox) findViewById(R.id.debug_chkHideOverlay);
        // The box is unchecked before its listener is attached, so setup triggers no redraw.
        mCheckHideOverlay.setChecked(false);
        mCheckHideOverlay.setOnCheckedChangeListener(this);
        
        mCheckDrawAll = (CheckBox) findViewById(R.id.debug_chkAll);
        mCheckDrawAll.setChecked(false);
        mCheckDrawAll.setOnCheckedChangeListener(this);
    }
    

    
    @Override
    public void onClick(View v) {
        // Either adjust button moves to the next corner in a cycle, for example 3 + 1 = 4, then 4
        // % 4 = 0. It then loads that corner of the current set into both labels and both seek
        // bars.
        if ( v == mBtnAdjustX || v == mBtnAdjustY ) {
            mAdjustIndex ++;
            int pointSetNo = (Integer) mTextPointNo.getTag();
            // Math.abs keeps the index non-negative even if the counter ever wrapped past
            // Integer.MAX_VALUE.
            mAdjustIndex = Math.abs(mAdjustIndex % 4);
            List<BindData2.PositionSet> positionSet = mBindData.getPositionSet();
            BindData2.PositionSet positionData = positionSet.get(pointSetNo);
            PointF[] positions = positionData.getPositionArray();
            PointF point = positions[mAdjustIndex];
            mBtnAdjustX.setText(ADJUST_STRS_X[mAdjustIndex] + "\n" + point.x);
            // setProgress calls mSeekBarChanged when the value changes, and that listener writes
            // the int progress back into this same point and redraws.
            mAdjustSeekbarX.setProgress((int)point.x);
            mBtnAdjustY.setText(ADJUST_STRS_Y[mAdjustIndex] + "\n" + point.y);
            mAdjustSeekbarY.setProgress((int)point.y);

            Bitmap image = null;
            // With draw-all checked every set is drawn; otherwise only the current set is drawn.
            if (mCheckDrawAll.isChecked()) {
                image = mBindData.mergeDebugAllPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, mCheckHideOverlay.isChecked());
            } else {
                image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, pointSetNo, mCheckHideOverlay.isChecked());
            }
            mImageView.setImageBitmap(image);
        } else if ( v == mBtnChangeImage ) {
            showQuickAction(v);
        }
    }


    /**
     * Only onProgressChanged does anything, and it runs for user drags and for setProgress calls
     * made in code. It stores the progress in x or y of the current corner of the current set, in
     * the PointF returned by getPositionArray, then redraws from mBindData.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            List<BindData2.PositionSet> positionSet = mBindData.getPositionSet();
            int pointSetNo = (Integer) mTextPointNo.getTag();
            BindData2.PositionSet positionData = positionSet.get(pointSetNo);
            PointF[] positions = positionData.getPositionArray();
            PointF point = positions[mAdjustIndex];
            
            // Any seek bar other than the X one is treated as the Y bar.
            if ( seekBar == mAdjustSeekbarX ) {
                point.x = progress;
                mBtnAdjustX.setText(ADJUST_STRS_X[mAdjustIndex] + "\n" +point.x);
            } else {
                point.y = progress;
                mBtnAdjustY.setText(ADJUST_STRS_Y[mAdjustIndex] + "\n" +point.y);
            }
            
            Bitmap image = null;
            if (mCheckDrawAll.isChecked()) {
                image = mBindData.mergeDebugAllPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, mCheckHideOverlay.isChecked());
            } else {
                image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, pointSetNo, mCheckHideOverlay.isChecked());
            }
            mImageView.setImageBitmap(image);
        }
    };
    

    /**
     * Both check boxes are handled here. For hide-overlay the new isChecked value is passed to the
     * render, in draw-all or current-set mode. For draw-all, unchecking goes back to the current
     * set and enables hide-overlay again, and checking draws every set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Bitmap image = null;
        if (buttonView == mCheckHideOverlay) {
            if (!mCheckDrawAll.isChecked()) {
                int pointSetNo = (Integer) mTextPointNo.getTag();
                image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, pointSetNo, isChecked);
            } else {
                image = mBindData.mergeDebugAllPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, isChecked);
            }
        } else {
            if (!isChecked) {
                int pointSetNo = (Integer) mTextPointNo.getTag();
                image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, pointSetNo, mCheckHideOverlay.isChecked());
                mCheckHideOverlay.setEnabled(true);
            } else {
                image = mBindData.mergeDebugAllPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, mCheckHideOverlay.isChecked());
            }
        } 
        mImageView.setImageBitmap(image);
    }


    /**
     * A popup at the button offers a new surface from the camera or from the gallery.
     */
    private void showQuickAction(View v) {
        // The request codes double as item IDs, and any item other than the camera one opens the
        // gallery.
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, REQUEST_CAMERA, 0, R.string.camera);
        popup.getMenu().add(0, REQUEST_GALLERY, 1, R.string.gallery);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                if (item.getItemId() == REQUEST_CAMERA) {
                    postCameraIntent();
                } else {
                    postGalleryIntent(REQUEST_GALLERY);
                }
                return true;
            }
        });
        popup.show();
    }


    /**
     * Deletes any earlier temp.jpg so the camera writes a new file, and records its URI in
     * mImageUri, which onActivityResult reads on return.
     */
    private void postCameraIntent() {
        mTmpFile = new File(FileEx.getDefaultStoragePath(this, false), "temp.jpg");
        if (mTmpFile.exists()) {
            mTmpFile.delete();
        }
        mTmpFile = new File(FileEx.getDefaultStoragePath(this, false), "temp.jpg");
        mImageUri = Uri.fromFile(mTmpFile);

        if (mImageUri == null) {
            // Code 99 marks a failure at this step; the other numbered toasts use their own codes,
            // so a message shows where the flow stopped.
            mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (99)");
        } else {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }
    
    
    /**
     * Asks for any image; the request code decides whether the result becomes the surface
     * (REQUEST_GALLERY) or the overlay (REQUEST_OVERLAY).
     */
    private void postGalleryIntent(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, requestCode);
    }
    



    /**
     * Four result paths. Camera: find the photo, re-encode it through doRotate, then crop it.
     * Gallery: check the chosen file, then crop it. Crop: reload the surface and redraw. Overlay:
     * decode the chosen image, store it, redraw. Any other code, or a result that is not OK, goes
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts from the URI passed to the camera, and switches to one returned in the result
        // intent only if it resolves to a non-empty file.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // カメラで撮影した場合
            Uri uri = mImageUri;

            // newしたファイルが有効なものか
            if (data != null) {
                Uri tempUri = data.getData();

                if (tempUri != null) {
                    String scheme = tempUri.getScheme();

                    if (scheme != null) {
                        String path = null;
                        // Content URIs are turned into a file path through SystemUtil; other
                        // schemes use the URI path directly.
                        if (scheme.equals("content")) {
                            path = mSystemUtil.getLocalPathFromURI(tempUri);
                        } else {
                            path = tempUri.getPath();
                        }

                        // A null path becomes an empty path, whose length is 0, so the check below
                        // keeps mImageUri.
                        File file = new File(path == null ? "" : path);
                        if (file.length() != 0) {
                            uri = Uri.fromFile(file);
                        }
                    }
                }
            }

            if (uri == null) {
                mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (100)");
            } else {
                // フレームの画像があるかどうかの検査
                File f;
                String scheme = uri.getScheme();
                String path;
                // A URI with no scheme skips the empty-file check that the other branch does.
                if (scheme == null) {
                    f = new File(uri.getPath());
                } else {
                    if (scheme.equals("content")) {
                        path = mSystemUtil.getLocalPathFromURI(uri);
                    } else {
                        path = uri.getPath();
                    }
                    f = new File(path);
                    
                    // File.length() is also 0 for a file that does not exist, so this catches both
                    // a missing and an empty file (code 101).
                    if (f.length() == 0) {
                        mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (101)");
                        return;
                    }
                }
                
                // doRotate must succeed before cropping, because it is what points mImageUri at
                // the upright copy in MediaStore that the crop reads.
                if (!doRotate(f)) {
                    mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (102)");
                } else {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    
                    // mImageUri here is the MediaStore URI set by doRotate, not the original temp
                    // file.
                    intent.setData(mImageUri);
                    
                    // 切り抜き画像サイズ
                    final int cropSize = 640;
                    // Requests a square 640x640 JPEG, the same size as the debug surface, so seek
                    // bar ranges still fit.
                    intent.putExtra("outputX", cropSize);	// 出力画像のサイズを指定
                    intent.putExtra("outputY", cropSize);
                    intent.putExtra("aspectX", 1);			// 出力画像のアスペクト比
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("noFaceDetection", true);
                    // The crop writes over surface.jpg, which the crop-result branch decodes.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileSurface));
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                    // Devices with no crop handler throw ActivityNotFoundException; a toast is
                    // shown and the surface stays as it was.
                    try {
                        startActivityForResult(intent, REQUEST_CROP_IMAGE);
                    } catch (ActivityNotFoundException e) {
                        mGuiHelper.raiseToast(getString(R.string.no_trimmer));
                        Logger.e(e.getMessage());
                    }
                }
            }
        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            // ギャラリーから選択した場合
            // newしたファイルが有効なものか
            Uri u = data.getData();
            // Codes 201 (no URI), 203 (no path) and 202 (empty or missing file) tell these gallery
            // failures apart.
            if (u == null) {
                mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (201)");
                return;
            } else {
                String path;
                // Relative URIs, which have no scheme, are resolved through SystemUtil like
                // content URIs, before getScheme() is ever called.
                if (u.isRelative()) {
                    path = mSystemUtil.getLocalPathFromURI(u);
                } else if (u.getScheme().equals("content")) {
                    path = mSystemUtil.getLocalPathFromURI(u);
                } else {
                    path = u.getPath();
                }
                
                if (path == null) {
                    mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (203)");
                    return;
                }
                
                File f = new File(path);
                if (f.length() == 0) {
                    mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (202)");
                    return;
                } else {
                    try {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        // Unlike the camera path, the gallery image is cropped from the picked URI
                        // without rotation or re-encoding.
                        intent.setData(u);

                        // 切り抜き画像サイズ
                        int cropSize = 640;
                        intent.putExtra("outputX", cropSize);	// 出力画像のサイズを指定
                        intent.putExtra("outputY", cropSize);
                        intent.putExtra("aspectX", 1);			// 出力画像のアスペクト比
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("scale", true);
                        intent.putExtra("noFaceDetection", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileSurface));
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                        startActivityForResult(intent, REQUEST_CROP_IMAGE);

                    } catch (ActivityNotFoundException e) {
                        mGuiHelper.raiseToast(getString(R.string.no_trimmer));
                        Logger.e(e.getMessage(), e);
                    }
                }
            }
        } else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {
            // 切り抜いた画像を取得
            Handler handler = new Handler();
            // Waits 100 ms before decoding the crop output. The Handler belongs to the main
            // thread, so the Runnable and the inner post both run there.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Decodes the whole crop output file again, and keeps it as the new surface
                    // for every later render.
                    Bitmap bm = BitmapFactory.decodeFile(mFileSurface.getAbsolutePath());
                    
                    // 座標指定して表示
                    final Bitmap mergeImage = mBindData.mergePics(bm, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, false);
                    mBitmapSurface = bm;
                    
                    handler.post(new Runnable() {
                        public void run() {
                            mImageView.setImageBitmap(mergeImage);
                        }
                    });
                }
            }, 100);
        } else if ( requestCode == REQUEST_OVERLAY && resultCode == RESULT_OK) {
            // オーバーレイ画像を選択した場合
            // newしたファイルが有効なものか
            Uri u = data.getData();
            // Same path resolution and failure codes as the gallery branch, applied to the
            // overlay.
            if (u == null) {
                mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (201)");
                return;
            } else {
                String path;
                if (u.isRelative()) {
                    path = mSystemUtil.getLocalPathFromURI(u);
                } else if (u.getScheme().equals("content")) {
                    path = mSystemUtil.getLocalPathFromURI(u);
                } else {
                    path = u.getPath();
                }
                
                if (path == null) {
                    mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (203)");
                    return;
                }

                File f = new File(path);
                if (f.length() == 0) {
                    mGuiHelper.raiseToast(getString(R.string.imagedata_non_available) + " (202)");
                    return;
                }

                // A file that cannot be decoded leaves the overlay unchanged, with no message.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bitmap != null) {
                    // 画像ファイル名をセット
                    mBindData.setImageFileName(f.getName());

                    // 表示
                    int pointSetNo = (Integer) mTextPointNo.getTag();
                    // Unchecking hide-overlay fires onCheckedChanged if it was checked, which
                    // redraws once with the old overlay before the render below.
                    mCheckHideOverlay.setChecked(false);
                    Bitmap image = null;
                    if ( mCheckDrawAll.isChecked() ) {
                        // The new local bitmap is passed because mBitmapOverlay is assigned only
                        // after this render.
                        image = mBindData.mergeDebugAllPics(mBitmapSurface, bitmap, BindData2.COLOR_MODE_ORIGINAL, mCheckHideOverlay.isChecked());
                    } else {
                        image = mBindData.mergeDebugPics(mBitmapSurface, bitmap, BindData2.COLOR_MODE_ORIGINAL, pointSetNo, mCheckHideOverlay.isChecked());
                    }
                    mImageView.setImageBitmap(image);
                    
                    // オーバーレイ画像として保持
                    mBitmapOverlay = bitmap;
                }
            }
        } else {
            // Results that are not OK, and unknown request codes, go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Reads the EXIF orientation, decodes the image scaled down so both sides are at most 1280,
     * and turns it upright. It then inserts the result into MediaStore and points mImageUri at it.
     * It returns false only when the insert returns null.
     */
    private boolean doRotate(File file) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            // If EXIF cannot be read, exif stays null and the orientation below falls back to
            // normal.
            mGuiHelper.raiseToast("IOException");
            e.printStackTrace();
        }

        // 大きさの検出
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        int reqWidth = option.outWidth;
        int reqHeight = option.outHeight;

        int scale = 1;
        // Halves both sides until each is at most 1280, doubling the sample size each time; for
        // example 4000x3000 becomes 2000x1500, then 1000x750, so scale is 4. An undecodable file
        // reports -1 and leaves the loop at once with scale 1.
        while (true) {
            if (reqWidth <= 1280 && reqHeight <= 1280) {
                break;
            }
            reqWidth /= 2;
            reqHeight /= 2;
            scale *= 2;
        }

        // 画像ロード＆リサイズ
        option.inJustDecodeBounds = false;
        option.inSampleSize = scale;

        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        } catch(OutOfMemoryError e) {
            // On OutOfMemoryError the decode is retried once at half that resolution.
            option.inSampleSize = scale * 2;
            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        }

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        int degrees = 0;

        if (exif != null) {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the 90, 180 and 270 rotations turn the image; flipped, transposed or undefined
        // orientations leave it as decoded.
        switch (orientation) {
        case ExifInterface.ORIENTATION_NORMAL:
            degrees = 0;
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            degrees = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            degrees = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            degrees = 270;
            break;
        default:
            break;
        }

        if (degrees != 0) {
            bm = BitmapEx.rotateBitmap(bm, degrees);
        }

        // With a null title and description, insertImage returns the new image's URI as a string,
        // or null on failure.
        String uri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
        if (uri == null) {
            return false;
        }

        mImageUri = Uri.parse(uri);

        return true;
    }

    
    /**
     * All four items share order 0, so they appear in the order added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        menu.add(0, MENU_OVERLAY, 0, "Add Overlay");
        menu.add(0, MENU_CHANGE, 0, "Change PointSet");
        menu.add(0, MENU_ADD, 0, "Add PointSet");
        menu.add(0, MENU_SEND, 0, "Send PointSet");
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) {
        // Moves to the next point set and wraps, for example with 3 sets index 2 becomes (2 + 1) %
        // 3 = 0 and is shown as "PointSet No. 1". The corner goes back to 0 and the set's first
        // corner is loaded into the labels and sliders.
        case MENU_CHANGE:
        	mAdjustIndex = 0;
        	int pointSetSize = mBindData.getPositionSet().size();
        	int pointSetNo = (Integer) mTextPointNo.getTag();
        	pointSetNo = Math.abs((pointSetNo + 1) % pointSetSize);
            // The index and corner are updated before setProgress, so any listener call it
            // triggers writes into the new set's first corner.
            mTextPointNo.setTag(pointSetNo);
            mTextPointNo.setText("PointSet No. " + (pointSetNo + 1));
        	
        	BindData2.PositionSet pointSet = mBindData.getPositionSet().get(pointSetNo);
        	PointF[] points = pointSet.getPositionArray();
        	mBtnAdjustY.setText(ADJUST_STRS_Y[0] + "\n" + points[0].y);
        	mBtnAdjustX.setText(ADJUST_STRS_X[0] + "\n" + points[0].x);
        	mAdjustSeekbarY.setProgress((int) points[0].y);
        	mAdjustSeekbarX.setProgress((int) points[0].x);
        	
        	Bitmap image = null;
        	if (mCheckDrawAll.isChecked()) {
        	    image = mBindData.mergeDebugAllPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, mCheckHideOverlay.isChecked());
        	} else {
        	    image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, pointSetNo, mCheckHideOverlay.isChecked());
        	}
        	mImageView.setImageBitmap(image);
            break;
        case MENU_ADD:
            try {
                // Builds a new set from the default values, appends it, and selects it as the
                // current set.
                JSONObject json = BindData2.PositionSet.createPointSet(AdjustValues);
                BindData2.PositionSet set = new BindData2.PositionSet(json);
                mBindData.getPositionSet().add(set);
                
                mAdjustIndex = 0;
                // The new set is last, for example with 1 set before the add, index is 1 and the
                // label reads "PointSet No. 2".
                int index = mBindData.getPositionSet().size() - 1;
                mTextPointNo.setTag(index);
                mTextPointNo.setText("PointSet No. " + (index + 1));
                mBtnAdjustY.setText(ADJUST_STRS_Y[0] + "\n" + AdjustValues[1]);
                mBtnAdjustX.setText(ADJUST_STRS_X[0] + "\n" + AdjustValues[0]);
                mAdjustSeekbarY.setProgress((int) AdjustValues[1]);
                mAdjustSeekbarX.setProgress((int) AdjustValues[0]);
                
                // This reuses the image variable declared in the MENU_CHANGE case, because all
                // cases of a switch share one scope.
                image = null;
                if ( mCheckDrawAll.isChecked() ) {
                    image = mBindData.mergeDebugAllPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, mCheckHideOverlay.isChecked());
                } else {
                    image = mBindData.mergeDebugPics(mBitmapSurface, mBitmapOverlay, BindData2.COLOR_MODE_ORIGINAL, index, mCheckHideOverlay.isChecked());
                }
                mImageView.setImageBitmap(image);
            } catch (JSONException e) {
                Logger.e(e.getMessage(), e);
            }
            break;
        case MENU_SEND:
            // Sending needs an overlay, because createZipArchive packs it as the PNG.
            if (mBitmapOverlay == null) {
                mGuiHelper.raiseToast("Overlay image is not selected, please set Overlay image");
                break;
            }
            // The dialog cannot be cancelled, and each exit path of the worker thread dismisses
            // it.
            final ProgressDialog d = new ProgressDialog(this);
            d.setCancelable(false);
            d.setMessage("Please wait...");
            d.show();
            
            new Thread() {
                public void run() {
                    try {
                        // The JSON "name" field is used for the mail subject and for every file
                        // and folder name in createZipArchive.
                        JSONObject json = mBindData.toJSON();
                        File zipFile = createZipArchive(mBitmapOverlay, json);
                        final String title = json.getString("name");
                        
                        d.dismiss();

                         if (zipFile.exists()) {
                             // The share intent is started on the UI thread.
                             runOnUiThread(new Runnable() {
                                 public void run() {
                                     Intent intent = new Intent();
                                     intent.setAction(Intent.ACTION_SEND);
                                     intent.setType("application/zip");
                                     intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + zipFile.getAbsolutePath()));
                                     intent.putExtra(Intent.EXTRA_SUBJECT, "[PhotoAndMe] " + title + " archived data set ");
                                     
                                     StringBuilder bf = new StringBuilder();
                                     bf.append(" This zip archive is auto generated by PhotoAndMe android app.\n");
                                     bf.append(" Please check zipped contents  it is expected." + "\n\n");
                                     bf.append("If there is any bugs, please report to Jane Doe<jane.doe@mail.example>");
                                     intent.putExtra(Intent.EXTRA_TEXT, bf.toString());
                                     startActivity(intent);
                                 }
                             });
                         } else {
                             mGuiHelper.raiseToast("Failed to archive data set");
                         }
                     } catch (JSONException e) {
                         Logger.e(e.getMessage(), e);
                         d.dismiss();
                         mGuiHelper.raiseToast("Failed to archive data set");
                     } catch (IOException e) {
                         Logger.e(e.getMessage(), e);
                         d.dismiss();
                         mGuiHelper.raiseToast("Failed to create zip archive");
                     }
                }
            }.start();
            break;
        case MENU_OVERLAY:
            // The overlay comes through the same gallery pick, but under REQUEST_OVERLAY.
            postGalleryIntent(REQUEST_OVERLAY);
            break;
        default:
            break;
        }
        // Returns true for every item, including unknown ones.
        return true;
    }


    /**
     * Writes <name>.json and the overlay as <name>.png into a temp folder in the external cache
     * named after the JSON "name" field. It zips that folder to <name>.zip beside it and returns
     * the zip. The finally block deletes the temp folder on success and on failure, so only the
     * zip remains.
     */
    private File createZipArchive(Bitmap overlay,JSONObject json) throws FileNotFoundException,IOException, JSONException {
        File zipFile;
        File tmpDir = null;
        try {
            // JSONファイルファイルを作成してtmpフォルダに保存
            tmpDir = new File(getExternalCacheDir(), json.getString("name"));
            // The result of mkdir is not checked, so a folder left over from an earlier run with
            // the same name is reused.
            tmpDir.mkdir();
            String jsonFilePath = tmpDir.getAbsolutePath() + File.separator + json.getString("name") + ".json";
            FileEx.writeText(jsonFilePath, json.toString());
            
            // 画像ファイルも保存
            String imageFilePath = tmpDir.getAbsolutePath() + File.separator + json.getString("name") + ".png";
            // A null overlay fails after the JSON has been written; the finally block still
            // removes it.
            if (overlay == null)
                throw new FileNotFoundException("There is no overlay image");
            // PNG is lossless, so the quality value of 60 has no effect on this output.
            BitmapEx.saveBitmap(imageFilePath, overlay, Bitmap.CompressFormat.PNG, 60);
            
            // zipアーカイブを作成
            zipFile = new File(getExternalCacheDir(), json.getString("name") + ".zip");
            FileEx.createZipArchive(tmpDir.getAbsolutePath(), zipFile.getAbsolutePath());
        } finally {
            // tmpDir is still null only if reading "name" threw, and then there is nothing to
            // delete.
            if (tmpDir != null)
                FileEx.deleteDir(tmpDir);
        }
        return zipFile;
    }
}
