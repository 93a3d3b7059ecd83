package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A row of equal-width buttons. Items are added with addItem and laid out by rowReady; a click on
 * an enabled item calls the delegate with the id given to addItem.
 */
public class BarMenu extends LinearLayout implements View.OnClickListener {

    public static interface BarMenuClicked {
        void barPressed(BarMenu bar, BarButton button, Object id);
    }

    public BarMenuClicked delegate;
    final ArrayList<BarButton> buttons = new ArrayList<BarButton>();
    float textSize = 10;

    public BarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Icon from an "asset://" or file path. */
    public void addItem(String asset, String label, Object id) throws IOException {
        Bitmap bmp = BitmapUtils.decode(asset, null, false, -1);
        if (bmp == null)
            throw new IOException("Could not decode " + asset);
        addItem(new BitmapDrawable(getResources(), bmp), label, id);
    }

    /** Icon from a drawable resource. */
    public void addItem(int res, String label, Object id) {
        addItem(getResources().getDrawable(res), label, id);
    }

    void addItem(Drawable icon, String label, Object id) {
        BarButton button = new BarButton(getContext(), icon, label, id);
        button.label.setTextSize(textSize);
        button.setOnClickListener(this);
        buttons.add(button);
    }

    /** Lays out the added items, each taking an equal share of the width. */
    public void rowReady() {
        removeAllViews();
        for (BarButton b : buttons)
            addView(b, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    @Override
    public void onClick(View v) {
        BarButton button = (BarButton) v;
        if (button.isEnabled() && delegate != null)
            delegate.barPressed(this, button, button.itemId);
    }

    /** Label size in sp. */
    public void setTextSize(float size) {
        textSize = size;
        for (BarButton b : buttons)
            b.label.setTextSize(size);
    }

    public int getItemCount() {
        return buttons.size();
    }

    /** Index of the item added with this id, or -1. */
    public int getIndex(Object id) {
        for (int i = 0; i < buttons.size(); i++)
            if (buttons.get(i).itemId.equals(id))
                return i;
        return -1;
    }

    public void setText(int index, String text) {
        buttons.get(index).label.setText(text);
    }

    public void setItemEnabled(int index, boolean enabled) {
        buttons.get(index).setEnabled(enabled);
    }

    public void setAllItemsEnabled(boolean enabled) {
        for (BarButton b : buttons)
            b.setEnabled(enabled);
    }
}
