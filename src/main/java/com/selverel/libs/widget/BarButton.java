/*
 * Builds one clickable bar item: an icon over a single-line white label on a ButtonDrawable
 * background. It keeps the id that the menu passes to its delegate on a click, and it dims both
 * children when disabled.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.ButtonDrawable;

/**
 * One item of a BarMenu: an icon over a label, highlighted while pressed.
 */
public class BarButton extends LinearLayout {

    final Object itemId;
    final ImageView icon;
    final TextView label;

    public BarButton(Context context, Drawable iconDrawable, String text, Object itemId) {
        super(context);
        this.itemId = itemId;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setBackgroundDrawable(new ButtonDrawable());

        icon = new ImageView(context);
        icon.setImageDrawable(iconDrawable);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero height with weight 1 lets the icon take whatever height the wrapped label leaves.
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setSingleLine(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha only changes the look; the enabled state itself comes from super.setEnabled.
        icon.setAlpha(enabled ? 1f : 0.4f);
        label.setAlpha(enabled ? 1f : 0.4f);
    }
}
