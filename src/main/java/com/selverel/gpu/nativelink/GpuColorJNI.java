package com.selverel.gpu.nativelink;

import android.graphics.Bitmap;

/**
 * Static entry points into the native library. Touching this class runs registerNatives, so the
 * native library must already be loaded (see the static block in the common Application class) or
 * class initialization fails with UnsatisfiedLinkError.
 */
public class GpuColorJNI 
{
	static { registerNatives(); }
	
	/*
	 *  jniMatchGrayScale:
	 *  shift the hues of a picture towards a target color
	 *  param targetR: what Red to shift to
	 *  param targetG: what Green to shift to
	 *  param targetB: what Blue to shift to
	 */
	public static native void jniMatchGrayScale(Bitmap intensiy, int targetR, int targetG, int targetB, int alpha, int index);
		
	/*
	 *  jniInvertHairMask:
	 *  invert hair mask
	 *  param binary_image: binary mask data, there are two types, 0 and 255.
	 */
	public static native void jniInvertHairMask(Bitmap binary_image);
	
	/*
	 *  jniCreateHistogramFromImage:
	 *  Create histogram from image.
	 *  param image: RGBA image
	 *  param mask: binary mask, there are two types, 0 and 255.
	 *  param pixelsInMask: total pixels covered by the mask
	 */
	public static native int jniCreateHistogramFromImage(Bitmap image, Bitmap mask, int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] chistogram, int[] pixelsInMask);
	
	/*
	 *  jniCreateSectorHistogramFromImage:
	 *  Create a sector histogram from image.
	 *  param image: RGBA image
	 *  param mask: binary mask, there are two types, 0 and 255.
	 *  param pixelsInMask: total pixels covered by the mask
	 */
	public static native int jniCreateSectorHistogramFromImage(Bitmap image, Bitmap mask, int sectorWidth, int sectorHeight, int sectorX, int sectorY, int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] chistogram, int[] pixelsInMask);
	
	/*
	 *  jniCombineBitmap:
	 *  Combine a set of bitmaps into a final one.
	 */
	public static native void jniCombineBitmap(Bitmap srcPixels, Bitmap[] dstPixels, int width);
	
	/*
	 *  jniProcessUserHistogramToBitmap:
	 *  Process user histogram to bitmap.
	 */
	public static native void jniProcessUserHistogramToBitmap(Bitmap image, int[]chistogram, int pixelsInMask);
	
	/*
	 *  jniProcessTargetColorHistogramToBitmap:
	 *  Process target color histogram to bitmap.
	 */
	public static native void jniProcessTargetColorHistogramToBitmap(Bitmap image, int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] chistogram, int pixelsInMask);
	
	/**
	 * Binds the native methods above. It runs once from the static initializer, before any other
	 * method here can be used.
	 */
	public static native void registerNatives();
}
