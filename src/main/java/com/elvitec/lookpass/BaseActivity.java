/*
 * Gives each screen a shared keyboard detector. attachKeyboardListeners registers a global layout
 * listener on R.id.rootLayout. On every layout the listener compares the window root's height with
 * the layout's height, calls onShowKeyboard or onHideKeyboard, and sends a matching local
 * broadcast. onDestroy unregisters the listener, and closeKeyboard hides the soft input for the
 * focused view.
 */
package com.elvitec.lookpass;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BaseActivity extends AppCompatActivity {

    private ViewGroup rootLayout;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            // The gap between the window root and rootLayout grows when the soft keyboard shrinks
            // the layout.
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

            // A tenth of the decor view's bottom edge is taken off the gap before it is reported
            // as keyboard height.
            int topheight = getWindow().getDecorView().getBottom() / 10;

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BaseActivity.this);

            // Example: at xdpi 320 the threshold is 400 px; a root of 2000 px and a layout of 1200
            // px give a gap of 800, so the keyboard counts as shown, and with a decor bottom of
            // 2000 kbHeight is 800 - 200 = 600.
            if (heightDiff > dpToPx(200))
            {
                int kbHeight = heightDiff - topheight;
                onShowKeyboard(kbHeight);
                Intent event = new Intent("KeyboardWillShow");
                event.putExtra("KeyboardHeight", kbHeight);
                // This runs on every layout pass, so receivers can get the same event many times
                // in a row.
                localBroadcastManager.sendBroadcast(event);
            }
            else
            {
                onHideKeyboard();
                Intent event = new Intent("KeyboardWillHide");
                localBroadcastManager.sendBroadcast(event);
            }
        }
    };
    private boolean keyboardListenersAttached = false;

    /**
     * Call after setContentView; the flag stops a second call from registering the listener twice.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    protected void onShowKeyboard(int keyboardHeight) {}
    protected void onHideKeyboard() {}

    // Convert Dp to Pixel
    public int dpToPx(int dp) {
        // Scales by horizontal dpi over 160, so 200 dp at xdpi 320 gives round(400.0) = 400 px.
        float xdpi = getResources().getDisplayMetrics().xdpi;
        float px = dp * (xdpi / 160f);
        return Math.round(px);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is removed only if it was added, since rootLayout stays null until
        // attachKeyboardListeners runs.
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }


    public void closeKeyboard() {

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
