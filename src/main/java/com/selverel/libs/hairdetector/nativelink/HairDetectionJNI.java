package com.selverel.libs.hairdetector.nativelink;

import android.graphics.Bitmap;

/**
 * Static entry point into the native hair detector. Like GpuColorJNI, the native library must be
 * loaded before this class is touched.
 */
public class HairDetectionJNI
{
	static { registerNatives(); }

	/*
	 *  jniDetectHair:
	 *  Write the hair mask of src into mask (same size): 255 for hair, 0 elsewhere.
	 *  param face, leftEye, rightEye, mouth: boxes {left, top, right, bottom} in src pixels
	 *  param params: detection parameters laid out by MFHairDetectionParams
	 */
	public static native void jniDetectHair(Bitmap src, Bitmap mask, int[] face, int[] leftEye, int[] rightEye, int[] mouth, float[] params, int mode);

	public static native void registerNatives();
}
