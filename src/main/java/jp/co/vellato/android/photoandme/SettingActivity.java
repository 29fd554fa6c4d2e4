/*
 * Debug-only settings screen that refuses to start unless AppConfig.DEBUG is on. It then shows a
 * checkbox reflecting whether a CMS debug auth key is set, plus a button that opens
 * ResultActivityForDebug. Toggling the checkbox passes the new state to AppConfig.setDebugMode.
 */
package jp.co.vellato.android.photoandme;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;

import jp.co.vellato.android.spcms.SpCmsConfig;

public final class SettingActivity extends SherlockActivity {
    
    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Throwing before setContentView means the screen never appears in a non-debug build.
        if(!AppConfig.DEBUG){
            throw new RuntimeException("Illegal Activity launch, this is Only Debug Mode");
        }
        
        setTheme(R.style.Theme_Sherlock);
        
        setContentView(R.layout.activity_setting_layout);
        mCheckBox = (CheckBox)findViewById(R.id.setting_checkDebug);
        // The checked state comes from whether the key is non-empty, so a null or empty key shows
        // unchecked.
        mCheckBox.setChecked(!TextUtils.isEmpty(SpCmsConfig.Debug.debugAuthKey));
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.setDebugMode(isChecked);
            }
        });
        
        findViewById(R.id.setting_buttomMakePosition).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this,ResultActivityForDebug.class);
                startActivity(intent);
            }
        });

    }


}
