/*
 * Activity that shows a permission guide message and closes itself after five seconds or when OK
 * is tapped. startWithGuide launches it with the message's string resource in an extra.
 */
package com.a4u.recorder.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.a4u.recorder.R;

public class PermissionDialog extends AppCompatActivity {

    public final Handler handler = new Handler();

    public static void startWithGuide(Context context, @StringRes int guideRes) {
        Intent intent = new Intent(context, PermissionDialog.class);
        intent.putExtra("extra_guide", guideRes);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_dialog);
        final TextView tvGuide = findViewById(R.id.tv_guide);
        // Without the extra, the system-alert-window guide text is shown.
        tvGuide.setText(getIntent().getIntExtra("extra_guide", R.string.system_alert_window_guide));
        //noinspection ConstantConditions
        findViewById(R.id.btn_ok).setOnClickListener(this::onOkClicked);
        handler.postDelayed(this::finish, 5000L);
    }

    private void onOkClicked(View v) {
        // Clears the pending timed finish, so it does not run after the tap has already closed the
        // screen.
        handler.removeCallbacksAndMessages(null);
        finish();
    }
}
