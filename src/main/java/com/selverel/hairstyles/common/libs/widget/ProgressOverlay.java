package com.selverel.hairstyles.common.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.libs.utils.ThreadUtils;

// progress overlay for showing busy state, shows a full screen spinner
// with a semi-transparent hue to indicate to the user they shouldn't interact
// with the app
public class ProgressOverlay extends FrameLayout {

    ProgressBar progress;
    LinearLayout centerItems;

    public ProgressOverlay(Context context) {
        this(context, null);
    }

    public ProgressOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        WidgetManager.makeWidget(this);
        // Clickable, so taps on the dimmed area are consumed instead of reaching the views
        // underneath.
        setClickable(true);
        setBackgroundColor(0x88000000);


        FrameLayout.LayoutParams params;
        centerItems = new LinearLayout(getContext());
        centerItems.setOrientation(LinearLayout.VERTICAL);
        centerItems.setGravity(Gravity.CENTER);

        // With centre gravity, the spinner column sits in the middle.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        centerItems.setLayoutParams(params);
        addView(centerItems);

        progress = new ProgressBar(context);
        centerItems.addView(progress);
        progress.setIndeterminate(true);


    }

    public void attachTo(ViewGroup parent, ViewGroup.LayoutParams params) {
        params.width = LayoutParams.FILL_PARENT;
        params.height = LayoutParams.FILL_PARENT;
        parent.addView(this, params);
    }

    public synchronized void show(final boolean doIt) {
        // make it safe to show / hide on any thread
        if (!ThreadUtils.isUIThread()) {
            // Off the UI thread the call is posted to the main handler and returns at once, so the
            // visibility change happens later.
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(doIt);
                }
            });
            return;
        }

        // on the UI thread here
        if (doIt) {
            // Brought to front so it draws over siblings added after it.
            this.bringToFront();
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }
    }
}
