/*
 * Shows a static information screen. Its back control finishes the activity, and a text view
 * displays a fixed video link. Keyboard callbacks only update isShowKeyBoard.
 */
package com.elvitec.lookpass;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MoreInformationActivity extends BaseActivity {

    public boolean isShowKeyBoard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_information);
        attachKeyboardListeners();
        closeKeyboard();

        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The link text is set in code, overriding whatever the layout holds.
        TextView txtLink = findViewById(R.id.text_link);
        txtLink.setText("https://www.youtube.com/watch?v=59cmQ7f_RYE");

    }

    @Override
    protected void onShowKeyboard(int keyBoardHeight) {
        isShowKeyBoard = true;
    }

    @Override
    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }
}
