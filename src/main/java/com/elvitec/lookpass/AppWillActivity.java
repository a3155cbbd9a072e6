/*
 * Shows one screen whose continue button moves the flow on to CollectionInformationActivity.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.elvitec.lookpass.model.UserInfo;

import java.util.ArrayList;

public class AppWillActivity extends BaseActivity {

    RelativeLayout serviceLayout, privacyLayout;
    Button btnContinue;
    ArrayList<UserInfo> userInfoArrayList = new ArrayList<UserInfo>();
    CheckBox checkBox01, checkBox02;

    ProgressDialog nDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_will);

        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AppWillActivity.this, CollectionInformationActivity.class);
                startActivity(intent);
                // finish removes this screen from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });

        // Hides the soft keyboard only when some view already has focus; otherwise the call does
        // nothing.
        closeKeyboard();

    }

}
