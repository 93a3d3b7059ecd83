/*
 * Holds only a static log tag taken from its simple class name.
 */
package com.selverel.makeup.base.data;

public class AssetLoader {
	static String TAG = AssetLoader.class.getSimpleName();

}
