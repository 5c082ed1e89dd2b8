/*
 * Shows a short success screen with fade transitions. After 300 ms it starts LoginActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbevan.lms.mobile.R;

public class TranslateSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content view so the fade applies on entry; finish sets the same pair on
        // exit.
        overridePendingTransition(R.anim.fading_in, R.anim.fading_out);
        setContentView(R.layout.activity_translate_success);

        delayedFinish();
    }

    private void delayedFinish() {
        // Posts on the main thread's looper, so the launch runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TranslateSuccessActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }, 300);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fading_in, R.anim.fading_out);
    }
}
