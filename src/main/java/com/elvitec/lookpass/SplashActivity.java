/*
 * Shows the splash layout, then after one second copies the saved user fields from the app's
 * private preferences into the Singleton and opens the next screen. The route is chosen by
 * checking the agreement flag first, then the pass token, then the first-run flag. Each route
 * finishes the splash so Back does not return to it, and onDestroy drops the pending runnable so a
 * splash already gone opens nothing.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.elvitec.lookpass.model.Singleton;

public class SplashActivity extends BaseActivity {

    ProgressDialog nDialog;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        // The 1000 ms delay is posted through the handler field, which is why onDestroy can cancel
        // it with removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // This method will be executed once the timer is over

                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // Missing keys read as the empty string, so the checks below compare against ""
                // rather than null; the Singleton fields are filled before any next screen is
                // started.
                Singleton.getInstance().firstName = prefs.getString("firstName", "");
                Singleton.getInstance().lastName = prefs.getString("lastName", "");
                Singleton.getInstance().passToken = prefs.getString("passToken", "");
                Singleton.getInstance().userId = prefs.getString("userId", "");
                String userAgreeFlag = prefs.getString("userAgreeFlag", "");

                // The agreement check wins over all others; for example, a user who agreed but has
                // no saved token gets SignInActivity even if firstFlag is set.
                if (userAgreeFlag.equals("")) {
                    Intent i = new Intent(SplashActivity.this, AppWillActivity.class);
                    startActivity(i);
                    finish();
                } else if (Singleton.getInstance().passToken.equals("")) {
                    Intent i = new Intent(SplashActivity.this, SignInActivity.class);
                    startActivity(i);
                    finish();
                } else {

                    String firstFlag = prefs.getString("firstFlag", "");
                    if (firstFlag.equals("")) {
                        Intent i = new Intent(SplashActivity.this, LegalActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                }
            }
        }, 1000);

        closeKeyboard();
    }

    // A splash closed before its second is up, by Back, opens nothing.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
