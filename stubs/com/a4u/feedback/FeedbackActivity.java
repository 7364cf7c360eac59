// Stand-in for the maker's feedback screen, not available; a plain screen built in code with a
// text field and a Send button that hands the text to an e-mail app (mailto: intent).
package com.a4u.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    static final String ADDRESS = "feedback@example.com";
    static final String SUBJECT = "Voice Recorder feedback";

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Send feedback");
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(this);
        heading.setText("Send feedback");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(heading);

        editText = new EditText(this);
        editText.setId(android.R.id.edit);
        editText.setHint("Your feedback");
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setMinLines(4);
        editText.setGravity(Gravity.TOP | Gravity.START);
        root.addView(editText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(v -> send());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        lp.topMargin = pad;
        root.addView(send, lp);

        setContentView(root);
    }

    private void send() {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            editText.setError("Please enter your feedback");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ADDRESS));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No e-mail app found", Toast.LENGTH_SHORT).show();
        }
    }
}
