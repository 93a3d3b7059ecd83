// Stand-in for the developer's "more apps" drawer (its page comes from the developer's service,
// not reachable here): a side panel showing the app name, laid over the activity's content. It
// holds none of the activity's views and is not made a widget.
package com.selverel.libs.modipage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmartDrawerLayout extends FrameLayout {

    /**
     * Adds a closed drawer on top of the activity's content.
     */
    public static SmartDrawerLayout basicSetup(Activity activity, ModiPageConfig config) {
        SmartDrawerLayout drawer = new SmartDrawerLayout(activity, config);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(drawer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return drawer;
    }

    public SmartDrawerLayout(Context context, ModiPageConfig config) {
        super(context);
        setVisibility(GONE);
        // a tap beside the panel closes the drawer
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.DKGRAY);
        panel.setClickable(true);

        TextView name = new TextView(context);
        name.setText(config.appName);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        name.setPadding(30, 30, 30, 30);
        StateListDrawable rowBackground = new StateListDrawable();
        rowBackground.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(config.highlightColor));
        rowBackground.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        name.setBackgroundDrawable(rowBackground);
        name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
        panel.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280,
                context.getResources().getDisplayMetrics());
        addView(panel, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void openDrawer() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void closeDrawer() {
        setVisibility(GONE);
    }

    public boolean isDrawerOpen() {
        return getVisibility() == VISIBLE;
    }
}
