package com.selverel.libs.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.hairstyles.common.libs.widget.ProgressOverlay;

import java.util.ArrayList;

/**
 * The busy overlay of an activity, shown while any processing object is registered.
 */
public class ProgressOverlay2 extends ProgressOverlay {

    final ArrayList<Object> processing = new ArrayList<Object>();

    ProgressOverlay2(Activity activity) {
        super(activity);
        setVisibility(GONE);
    }

    /** The overlay over the activity's content, made on first use. */
    public static ProgressOverlay2 inView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressOverlay2)
                return (ProgressOverlay2) content.getChildAt(i);
        }
        ProgressOverlay2 overlay = new ProgressOverlay2(activity);
        overlay.attachTo(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * Registers a processing object (key may be null) and shows the overlay. The returned runnable
     * removes it again, once, from any thread; the overlay hides when none is left.
     */
    public Runnable addProcessingObject(Object key) {
        final Object token = new Object();
        synchronized (processing) {
            processing.add(token);
        }
        show(true);
        return new Runnable() {
            @Override
            public void run() {
                synchronized (processing) {
                    if (!processing.remove(token))
                        return;
                    if (processing.isEmpty())
                        show(false);
                }
            }
        };
    }
}
