/*
 * Shows a fixed layout and waits for its Continue button, which starts DisclosureActivity and then
 * finishes this screen, so Back from the disclosure screen does not return here.
 */
package com.elvitec.lookpass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Tells what information the app collects, between AppWillActivity and DisclosureActivity.
 */
public class CollectionInformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_information);

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(CollectionInformationActivity.this, DisclosureActivity.class));
                finish();
            }
        });

        closeKeyboard();
    }
}
