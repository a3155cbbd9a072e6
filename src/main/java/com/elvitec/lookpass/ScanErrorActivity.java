/*
 * Shows Singleton's errorStr in place of the layout's text when it is non-empty; an empty string
 * keeps the layout's own message. The OK button only finishes, returning to the screen beneath.
 */
package com.elvitec.lookpass;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvitec.lookpass.model.Singleton;

/**
 * Says that the scanned test could not be submitted; its button closes it.
 */
public class ScanErrorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_error);

        if (!Singleton.getInstance().errorStr.isEmpty()) {
            ((TextView) findViewById(R.id.text_error)).setText(Singleton.getInstance().errorStr);
        }

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        closeKeyboard();
    }
}
