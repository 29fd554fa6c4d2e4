/*
 * Stand-in for the posting service's upload screen: it shows the image in "upload_binary" and a
 * button for each of the "previous" and "next" screens, which it starts by class name. It posts
 * nothing.
 */
package jp.co.vellato.android.funpicty;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class UploadActivity extends FunpictyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("upload_binary")));
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addScreenButton(root, "previous");
        addScreenButton(root, "next");
        setContentView(root);
    }

    private void addScreenButton(LinearLayout root, String extra) {
        final String className = getIntent().getStringExtra(extra);
        if (className == null) {
            return;
        }
        Button button = new Button(this);
        button.setText(extra);
        button.setTag(extra);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(UploadActivity.this, Class.forName(className)));
                    finish();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(className, e);
                }
            }
        });
        root.addView(button);
    }
}
