package com.elvitec.lookpass;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WhatLookPASSActivity extends BaseActivity {

    /**
     * Starts false and follows the soft keyboard through the callbacks below.
     */
    public boolean isShowKeyBoard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_what_look_pass);
        attachKeyboardListeners();
        closeKeyboard();

        TextView lblVersion = this.findViewById(R.id.lblVersion);
        // The version text is fixed here and does not come from the package, so it must be changed
        // by hand with each release.
        lblVersion.setText("LooK PASS Ver: 2.3.8");

        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WhatLookPASSActivity.this.finish();
            }
        });
    }

    protected void onShowKeyboard(int heightSoftKeys) {
        isShowKeyBoard = true;
    }

    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }

}
