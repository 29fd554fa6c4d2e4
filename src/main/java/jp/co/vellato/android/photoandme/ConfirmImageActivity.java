/*
 * Shows a saved image from a file path passed in the launching intent and offers one share button
 * per target app, plus a mail option. onCreate maps each package name to its button and stores
 * that name as the button's tag. onResume hides the buttons whose app is absent. onClick reads the
 * tag back to pick a branch in pressShareImage, which logs an analytics event and hands the file
 * to GuiHelper. Analytics sessions start in onStart and stop in onStop.
 */
package jp.co.vellato.android.photoandme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.funpicty.FunpictyActivity;

public class ConfirmImageActivity extends FunpictyActivity implements View.OnClickListener  {
	
	private String mImagePath;
	
	/**
	 * Intent extra key for the image path; onCreate throws when the extra is missing.
	 */
	public static final String KEY_FILEPATH = "image_file_absolute_path";
	
	private static final String MAIL_INTENT = "mail_intent";
	
	/**
	 * Keyed by app package name, or by MAIL_INTENT for mail; the same keys are set as view tags
	 * and matched in pressShareImage.
	 */
	private Map<String,View> mShareIntentWidgets;
	
    private GuiHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_image);

        mHelper = new GuiHelper(this);
        
        
    	Intent i = getIntent();
    	mImagePath = i.getStringExtra(KEY_FILEPATH);
    	
    	// Without a path nothing can be shown or shared, so the launch fails outright.
    	if(mImagePath==null)
    		throw new RuntimeException("Need Image file path at intent extras");
    	
    	mShareIntentWidgets = new HashMap<String,View>();
    	mShareIntentWidgets.put("com.facebook.katana",findViewById(R.id.share_facebook));
    	mShareIntentWidgets.put("com.google.android.apps.plus",findViewById(R.id.share_google));
    	mShareIntentWidgets.put("jp.naver.line.android",findViewById(R.id.share_line));
    	mShareIntentWidgets.put("com.tumblr",findViewById(R.id.share_tumblr));
    	mShareIntentWidgets.put("com.twitter.android",findViewById(R.id.share_twitter));
    	mShareIntentWidgets.put(MAIL_INTENT,findViewById(R.id.share_mail));
    	
    	for(Map.Entry<String, View> entry:mShareIntentWidgets.entrySet()){
    		String key = entry.getKey();
    		View v = entry.getValue();
    		v.setOnClickListener(this);
    		// Tagging each view with its key lets the single onClick tell which share target was
    		// pressed.
    		v.setTag(key);
    	}
        
        
        getSupportActionBar().setTitle(getString(R.string.save_success));
    	
    	ImageView imageView = (ImageView)findViewById(R.id.detail_imageView222);
    	
    	// A missing file leaves the image view empty, while the share buttons stay active.
    	if(new File(mImagePath).exists()){
    		Bitmap bmp =BitmapFactory.decodeFile(mImagePath);
    		imageView.setImageBitmap(bmp);
    		
    		imageView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    			}
    		});
    	}
  
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// After super finishes this screen, BaseChoiceActivity is opened with the closing
    	// animation.
    	startActivity(new Intent(this,BaseChoiceActivity.class));
    	overridePendingTransition( R.anim.activity_close_enter, R.anim.activity_close_exit );
    	
    }


    /**
     * The mail button is skipped and left as laid out. Every other button is shown only if
     * GuiHelper reports its package as present.
     */
    private void checkShareIntent(Map<String,View> widgetMap){
        for(Map.Entry<String, View> entry:widgetMap.entrySet()){
            if(entry.getKey().equals(MAIL_INTENT))
            {
                continue;
            }
            if(mHelper.hasApp2(entry.getKey()))
            {
                entry.getValue().setVisibility(View.VISIBLE);
            }else{
                entry.getValue().setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so buttons follow apps installed or removed while the screen was
		// in the background.
		checkShareIntent(mShareIntentWidgets);
		
	}

	@Override
	public void onClick(View v) {
		// Views without a tag, or whose tag maps to a different view, are ignored.
		String tagKey = (String) v.getTag();
		if(tagKey!=null){
			if(mShareIntentWidgets.containsKey(tagKey)){
				if(v==mShareIntentWidgets.get(tagKey)){
					pressShareImage(mImagePath,tagKey);
				}
			}
		}
		
	}
	
	/**
	 * Each branch sends one "share" event labelled by target, then passes the file to the matching
	 * GuiHelper call. The tumblr branch passes a file Uri instead of a path, and the Twitter and
	 * mail branches also pass the post message text.
	 */
	private void pressShareImage(String filePath,String type){
	    Tracker tracker = EasyTracker.getTracker();
		if(type.equals("com.facebook.katana")){
            tracker.sendEvent("share", "facebook", null, null);
			mHelper.postImageToFacebook(filePath);
		}else if(type.equals("com.twitter.android")){
            tracker.sendEvent("share", "Twitter", null, null);
			mHelper.postImageToTwitter(filePath,getString(R.string.post_message));
		}else if(type.equals("com.google.android.apps.plus")){
            tracker.sendEvent("share", "Google+", null, null);
			mHelper.postImageToGooglePlus(filePath);
		}else if(type.equals("com.tumblr")){
            tracker.sendEvent("share", "Thumblar", null, null);
			mHelper.postImageToTumblr(Uri.fromFile(new File(filePath)));
		}else if(type.equals("jp.naver.line.android")){
            tracker.sendEvent("share", "LINE", null, null);
			mHelper.postImageToLine(filePath);
		}else if(type.equals(MAIL_INTENT)){
            tracker.sendEvent("share", "other", null, null);
			mHelper.postImageMail(getString(R.string.app_name)
					, getString(R.string.post_message)
					, getString(R.string.choose_app)
					,new File(filePath) );
		}else{
			assert false;
		}
	}
}
