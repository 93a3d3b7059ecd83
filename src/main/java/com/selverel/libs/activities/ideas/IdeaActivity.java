/*
 * Lets the user type an idea and hand it to another app as plain text. start opens the screen, and
 * onCreate builds the layout in code. The Send button puts the typed text into an ACTION_SEND
 * intent with the subject "Idea" and shows a chooser.
 */
package com.selverel.libs.activities.ideas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Feedback screen: the user writes an idea and sends it with any app that can send text.
 */
public class IdeaActivity extends Activity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, IdeaActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        TextView title = new TextView(this);
        title.setText("Have an idea? Tell us!");
        layout.addView(title);

        final EditText idea = new EditText(this);
        idea.setHint("Your idea");
        idea.setMinLines(4);
        layout.addView(idea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Idea");
                // The text is read when Send is tapped, so an empty field sends an empty text.
                intent.putExtra(Intent.EXTRA_TEXT, idea.getText().toString());
                startActivity(Intent.createChooser(intent, "Send idea"));
                // The screen closes right after starting the chooser, so if the user backs out of
                // the chooser, the typed idea is gone and they land on the previous screen.
                finish();
            }
        });
        layout.addView(send);

        setContentView(layout);
    }
}
