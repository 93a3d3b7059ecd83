/*
 * Marks views as widgets by storing a WidgetInfo in a view tag, and looks up views by id without
 * searching inside marked widgets. A view counts as a widget only while that tag holds a
 * WidgetInfo with isWidget true. makeWidget adds a tag once and leaves an existing one in place.
 */
package com.selverel.hairstyles.common.libs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.hairstyles.common.R;

public class WidgetManager {

	public static class WidgetInfo{
		// widget handling (automatic)
		static int lastId = 1;
		static Object lock = new Object();
		boolean isWidget = true;
		/**
		 * Each WidgetInfo takes the next value from the shared counter under the lock, starting at
		 * 1.
		 */
		int uid = getUID();
		static int getUID() {
			synchronized( lock ) {
				final int uid = lastId;
				lastId++;
				return uid;
			}
		}
	}

	public static void makeWidget( View w ) {
		WidgetInfo info = getInfo(w);
		if ( info == null ) {
			info = new WidgetInfo();
			w.setTag( R.id.widgetManager_widget, info );
		}
	}
	public static WidgetInfo getInfo( View w ) {
		final WidgetInfo info = (WidgetInfo)w.getTag( R.id.widgetManager_widget );
		return info;
	}
	public static boolean isWidget( View w ) {
		final WidgetInfo info = getInfo(w);
		return info == null ? false : info.isWidget;
	}

	public static View findViewById( Activity act, int id) {
		View v = act.findViewById( android.R.id.content );
		return findViewById( v, id );
	}
	public static View findViewById( View v, int id ) 
	{
		// A widget passed in as the root never matches its own id, but its children are still
		// searched.
		if ( !isWidget( v ) && v.getId() == id )
			return v;

		// recurse through children, but never into child widgets.
		View ret = null;	
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0, N = g.getChildCount(); i < N; i++) {
				View child = g.getChildAt(i);
				if ( isWidget( child ) ) {
					if ( child.getId() == id )
						return child;
				} else {
					View it = findViewById( child, id );
					if (it != null) {
						return it;
					}
				}
			}
		}
		return ret;
	}
}
