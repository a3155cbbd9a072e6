/*
 * Makes the user agree before sign-in. The Done button is enabled only while the checkbox is
 * checked. Pressing it stores an agreement flag in the shared preferences named after the package,
 * then opens SignInActivity and finishes.
 */
package com.elvitec.lookpass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DisclosureActivity extends BaseActivity {

    CheckBox chkAgree;
    Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclosure);

        chkAgree = findViewById(R.id.chkAgree);
        btnDone = findViewById(R.id.btnDone);

        chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                // The listener runs on every change, so unchecking the box disables Done again.
                if (status)
                    btnDone.setEnabled(true);
                else
                    btnDone.setEnabled(false);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences shares =  DisclosureActivity.this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shares.edit();
                // The flag is stored as the string "true", not a boolean, so readers must use
                // getString with this key.
                editor.putString("userAgreeFlag", "true");
                // apply writes in the background, so the next activity starts without waiting for
                // the disk write.
                editor.apply();

                Intent intent = new Intent(DisclosureActivity.this, SignInActivity.class);
                startActivity(intent);
                finish();
            }
        });

        closeKeyboard();
    }
}
