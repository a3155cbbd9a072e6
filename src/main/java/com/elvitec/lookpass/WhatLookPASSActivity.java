/*
 * Shows an info screen with the app's version label, keeps isShowKeyBoard in step with the
 * keyboard callbacks, and closes itself when the back layout is tapped.
 */
package com.elvitec.lookpass;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WhatLookPASSActivity extends BaseActivity {

    public boolean isShowKeyBoard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_what_look_pass);
        attachKeyboardListeners();
        closeKeyboard();

        TextView lblVersion = this.findViewById(R.id.lblVersion);
        // The version shown is BuildConfig's VERSION_NAME.
        lblVersion.setText("LooK PASS Ver: " + BuildConfig.VERSION_NAME);

        // Tapping lytBack only finishes this activity, returning to whichever screen started it.
        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WhatLookPASSActivity.this.finish();
            }
        });
    }

    /**
     * The height argument is ignored; only the open or closed state is kept.
     */
    protected void onShowKeyboard(int heightSoftKeys) {
        isShowKeyBoard = true;
    }

    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }

}
