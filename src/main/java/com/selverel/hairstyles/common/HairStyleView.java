/*
 * Drives a native hair-style renderer that lives inside a GL view. It feeds the renderer a model
 * photo with its landmark points, a hair image combined with its alpha mask plus hair points,
 * color histograms, zoom limits, addon bitmaps, camera frames and a view matrix. Most setters
 * check isOnRenderThread and, when called from another thread, repost themselves with
 * postOnRenderThread so the native call happens on the render thread. setHair, setModelPoints,
 * setHairColor and renderBefore call native code on whatever thread calls them. renderAfter blocks
 * its caller until the render thread has run.
 */
package com.selverel.hairstyles.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.selverel.data.HairManager;
import com.selverel.data.Model;
import com.selverel.glView;
import com.selverel.haircolor.ColorData;
import com.selverel.hairstyles.common.libs.thread.RunnableWaiter;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vectord2D;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DialogUtils;

import java.io.IOException;

public class HairStyleView extends glView {

	private static final String TAG = "HairStyleView";
	
	/**
	 * Returned unchanged by getHairStyleNativeState.
	 */
	long 	nativeState;

	HairStyleView.Delegate delegate;
	
	
	public HairStyleView(Context context) {
		// The natives are registered before the first instance native call,
		// initHairStyleApplication.
		super(context);
		// register native methods
		HairStyleView.registerHairStyleNatives();
		
		// setup application
		initHairStyleApplication();
	}
	
    //******************************************************************
    //************ external methods
    //******************************************************************

	// delegate interface
	public static interface Delegate {
		public void captureCamera();
		public void switchCamera();
	}

	public void setHairStyleDelegate(HairStyleView.Delegate del) {
		this.delegate = del;
	}
	// give it input bitmap
	public void setBitmap(final String file) {
		// pass on to render thread
		postOnRenderThread(new Runnable() {
			public void run() {
				// Queued rather than called directly so the native load runs on the render thread.
				jniSetBitmap(file);
			}
		});
	}
	
	/**
	 * Ratio of decoded bitmap width to file width, as set by setModel_; it is 1 when the model
	 * already holds a bitmap.
	 */
	public double	modelScale = 1;
	/**
	 * Set to -1 by setModel while a change is pending, and set to the decoded size once setModel_
	 * succeeds; getScale divides by the width.
	 */
	public int bitmapWidth;
	public int bitmapHeight;
	/**
	 * Set true on the caller's thread and cleared on the render thread after setModel_ returns,
	 * including when it returns early.
	 */
	boolean modelChanging = true;
	public void setModel(final Model model) {
		modelChanging = true;
		bitmapWidth = -1;
		bitmapHeight = -1;
		postOnRenderThread(new Runnable() {
			public void run() {
				setModel_(model);
				modelChanging = false;
			}
		});
	}
	
	// make sure this happens in the render thread
	private void setModel_(Model model) {
		// The model bitmap comes from one of two sources. An in-memory bitmap uses its own size as
		// bounds, so the scale is 1. Otherwise the file's header bounds are read, the image is
		// decoded under the default pixel cap, and the result is made mutable RGBA.
		try {
			Bitmap bmp = null;
			BitmapFactory.Options bounds = null;
			if (model.bmp != null) {
				bmp = model.bmp;
				bounds = new BitmapFactory.Options();
				bounds.outWidth = bmp.getWidth();
				bounds.outHeight = bmp.getHeight();
			} else {
				bounds = BitmapUtils.decodeBounds(model.fileName);
				bmp = BitmapUtils.decodeWPC(model.fileName, Bitmap.Config.ARGB_8888, BitmapUtils.getDefaultMaxPixelCount());
				bmp = BitmapUtils.makeMutableRGBA(bmp);
			}
			// On a failed decode nothing is sent, and bitmapWidth and bitmapHeight stay -1.
			if (bounds == null || bmp == null) {
				return;
			}
			
			// get the scale for adjusting the points
			double scale = (double)bmp.getWidth() / (double)bounds.outWidth;
			// Points are in file pixels and must be rescaled to the decoded bitmap. For example, a
			// 4000-wide file decoded to 2000 gives a scale of 0.5, so the point (1000, 800)
			// becomes (500, 400).
			modelScale = scale;
			
			// set the model points
			for (int i=0; i<model.points.length; i++) {
				setModelPoint(i, model.points[i].x * scale, model.points[i].y * scale);
			}
	
			// record the bitmap size
			bitmapWidth = bmp.getWidth();
			bitmapHeight = bmp.getHeight();
			// The bitmap is sent after all model points have been set.
			jniSetBitmap(bmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues an in-memory bitmap for the render thread, like the path overload.
	 */
	private void setBitmap(final Bitmap bmp) {
		postOnRenderThread(new Runnable() {
			public void run() {
				jniSetBitmap(bmp);
			}
		});
	}

	// get native state
	public long getHairStyleNativeState() {
		return nativeState;
	}

	/**
	 * A null hair clears the native hair bitmap. Bounds come from the alpha file, while the front
	 * image is either decoded or supplied already processed. alpha is recycled after
	 * jniCombineHair. On out-of-memory both bitmaps are recycled, including a supplied
	 * processedFront, and the user gets a dialog. IOException is rethrown unchecked.
	 */
	public void setHair(HairManager hairManager, HairstylesData hair, Bitmap processedFront) {
		if (hair == null) {
			jniSetHairBitmap(null);
			return;
		}
		Bitmap front = null;
		Bitmap alpha = null;
		String frontPath = hairManager.getHairImagePath(hair, HairManager.ImageTypeEnum.front);
		String alphaPath = hairManager.getHairImagePath(hair, HairManager.ImageTypeEnum.alpha);
		BitmapFactory.Options bounds;
		try {
			bounds = BitmapUtils.decodeBounds(alphaPath);
			if (processedFront == null) {
				front = BitmapUtils.decodeWPC(frontPath, Bitmap.Config.ARGB_8888, BitmapUtils.getDefaultMaxPixelCount());
			} else {
				front = processedFront;
			}
			alpha = BitmapUtils.decodeWPC(alphaPath, Bitmap.Config.ARGB_8888, BitmapUtils.getDefaultMaxPixelCount());
			
			// send to jni
			jniCombineHair(front, alpha);
			alpha.recycle();
		} catch (IOException e) {
			throw new RuntimeException("could not load hair bitmap ", e);
		} catch (OutOfMemoryError e) {
			if (front != null) 
				front.recycle();
			if (alpha != null)
				alpha.recycle();
			DialogUtils.showOk(this.getContext(), "Not enough memory to load hair style");
			return;
		}
			
		// Hair points are in alpha-file pixels. For example, an alpha file 2048 wide with a front
		// bitmap 1024 wide gives a scale of 0.5.
		float scale = (float)front.getWidth() / (float)bounds.outWidth;
		for (int i=0; i<hair.points.length; i++) {
			jniSetHairPoint(i, hair.points[i].x * scale, hair.points[i].y * scale);
		}
		
		jniSetHairBitmap(front);
	}
	
	/**
	 * Points are passed as given, without the modelScale that setModel_ applies.
	 */
	public void setModelPoints(Vectord2D[] points) {
		for (int i=0; i<points.length; i++) {
			setModelPoint(i, points[i].x,  points[i].y);
		}
	}

	public void setModelPoint(int i, float x, float y) {
		jniSetModelPoint(i, x, y);
	}
	public void setModelPoint(int i, double x, double y) {
		jniSetModelPoint(i, (float)x,  (float)y);
	}
	
	// hair color
	public void setHairColor(ColorData color) {
		jniSetHairColor(color.rhistogram, color.ghistogram, color.bhistogram, color.colorhistogram);
	}
	
	// constraints
	public void setMaxZoom(final float maxZm) {
		// Validation runs only on the render thread, so when the call is posted the exception is
		// thrown there and not to the caller. NaN, infinities, zero and negative values are all
		// rejected.
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					setMaxZoom(maxZm);
				}
			});
		} else {
			if (NumberUtils.isFinite(maxZm) == false || maxZm <= 0) {
				throw new IllegalArgumentException("not finite: " + maxZm);
			}
			jniSetMaxZoom(maxZm);
		}
	}
	public void setMinZoom(final float minZm) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					setMinZoom(minZm);
				}
			});
		} else {
			if (NumberUtils.isFinite(minZm) == false || minZm <= 0) {
				throw new IllegalArgumentException("not finite: " + minZm);
			}
			jniSetMinZoom(minZm);
		}
	}
		
	
	public float getScale() {
		// Native horizontal size over model bitmap width in float, for example 1080 / 2000 = 0.54.
		// During a model change the width is -1.
		return jniGetXSize() / bitmapWidth;
	}
	
	public float getXOffset() {
		return jniGetXOffset();
	}
	
	public float getYOffset() {
		// The native offset is subtracted from the view height. For example, a view height of 1000
		// and a native offset of 200 give 800.
		return this.getHeight() - jniGetYOffset();
	}
	
	
	// native methods
	public native void initHairStyleApplication();
	
	// register it
	public static native void registerHairStyleNatives();
	

	// hair api
	public native void jniSetModelPoint(int i, float x, float y);
	public native void jniSetHairPoint(int i, float x, float y);
	public native void jniSetBitmap(Bitmap bmp);
	public native void jniSetBitmap(String path);
	public native void jniCombineHair(Bitmap front, Bitmap alpha);
	public native void jniSetHairBitmap(Bitmap hair);
	public native float jniGetYSize();
	public native float jniGetXSize();
	public native float jniGetYOffset();
	public native float jniGetXOffset();
	public native void jniSetHairColor(int[] rhistogram, int[] ghistogram, int[] bhistogram, int[] colorhistogram);
	public native void jniSetMaxZoom(float maxZoom);
	public native void jniSetMinZoom(float minZoom);
	public native void jniShowHair(int show);

	// addons
	public native void jniAddAddon(Bitmap bmp);
	public native void jniRemoveAddon(int index);
	public native void jniSetAddonMatrix(int index, float dx, float dy, float rot, float scale);
	public native void jniSetAddonMatrixVals(int index, float m00, float m01, float m02, 
			float m10, float m11, float m12, 
			float m20, float m21, float m22);
	
	// camera
	public native void jniUpdateCamera(byte[] yuv, int width, int height);
	public native void jniEnableCameraMove(int enabled);
	public native void jniShowCamera(int shown);
	public native void jniShowCapture(int shown);
	public native void jniCameraFlip(int shown);
	public native void jniCameraRotate180(int shown);
	public native void jniGotoAdjustMode(int adjust);
	public native void jniSetHairMoveEnabled(int enabled);
	public native void jniSetMatrixVals(float m00, float m01, float m02,
			float m10, float m11, float m12,
			float m20, float m21, float m22);

	public native void jniRenderBefore(Bitmap bmp);
	public native void jniRenderAfter(Bitmap bmp);
	
	//******************************************************************
	//************ callbacks
	//******************************************************************

	// addon callbacks
	public void captureCamera() {
		// postDelayed runs the delegate call on the view's message queue, outside the current call
		// stack. With no delegate nothing happens.
		if (delegate != null) {
			postDelayed(new Runnable() {
				public void run() {
					delegate.captureCamera();
				}
			}, 1);
		}
	}
	public void switchCamera() {
		if (delegate != null) {
			postDelayed(new Runnable() {
				public void run() {
					delegate.switchCamera();
				}
			}, 1);
		}
	}
	

	/**
	 * tmpVals is read only on the render thread, while testVals is filled under its own lock by
	 * callers on any thread.
	 */
	float[] tmpVals = new float[9];
	float[] testVals = new float[9];
	public void addAddon(final Bitmap bmp) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					addAddon(bmp);
				}
			});
		} else {
			jniAddAddon(bmp);
		}
	}
	public void removeAddon(final int index) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					removeAddon(index);
				}
			});
		} else {
			jniRemoveAddon(index);
		}
	}
	
	Matrix tmpMatrix = new Matrix();
	/**
	 * Values are validated first on the caller's thread, so non-finite entries throw to the
	 * caller. Off the render thread the matrix is copied into the shared tmpMatrix and a re-entry
	 * is posted. That re-entry holds the tmpMatrix lock, validates again and sends the nine
	 * values. A second call before the posted one runs overwrites tmpMatrix, so the latest values
	 * win.
	 */
	public void setInnerMatrix(Matrix mat) {
		synchronized(testVals) {
			mat.getValues(testVals);
			for (int i=0; i<testVals.length; ++i) {
				if (Float.isNaN(testVals[i]) || Float.isInfinite(testVals[i])) {
					String msg = "bad balue for index "+ i + " (" + testVals[i] + ")";
					Log.e(TAG, msg);
					throw new RuntimeException(msg);
				}
			}
		}
		
		if (isOnRenderThread() == false) {
			synchronized (tmpMatrix) {
				if (tmpMatrix == mat) {
					throw new RuntimeException("tmpMatrix == mat WTF? should never happen");
				}
				tmpMatrix.set(mat);
			}
			postOnRenderThread(new Runnable() {
				public void run() {
					synchronized (tmpMatrix) {
						setInnerMatrix(tmpMatrix);
					}
				}
			});
		} else {
			mat.getValues(tmpVals);
			for (int i=0; i<tmpVals.length; ++i) {
				if (Float.isNaN(tmpVals[i]) || Float.isInfinite(tmpVals[i])) {
					String msg = "bad balue for index "+ i + " (" + tmpVals[i] + ")";
					Log.e(TAG, msg);
					throw new RuntimeException(msg);
				}
			}
			// Matrix.getValues yields row-major order, so the arguments follow m00 through m22.
			jniSetMatrixVals(tmpVals[0], tmpVals[1], tmpVals[2],
					tmpVals[3], tmpVals[4], tmpVals[5],
					tmpVals[6], tmpVals[7], tmpVals[8]);
		}
	}
	
	public void updateCamera(byte[] data, int width, int height) {
		// Camera frames are not reposted; calling from any other thread throws.
		if (isOnRenderThread() == false) {
			throw new RuntimeException("Should be on render thread");
		} else {
			jniUpdateCamera(data, width, height);
		}
	}
		
	public void showCamera(final boolean show) {
		// Each toggle from here to gotoAdjustMode follows the same pattern: repost if needed, then
		// pass the boolean to native code as 1 or 0.
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					showCamera(show);
				}
			});
		} else {
			jniShowCamera(show ? 1 : 0);
		}
	}
	public void showCapture(final boolean show) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					showCapture(show);
				}
			});
		} else {
			jniShowCapture(show ? 1 : 0);
		}
	}
	
	public void cameraFlip(final boolean flip) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					cameraFlip(flip);
				}
			});
		} else {
			jniCameraFlip(flip ? 1 : 0);
		}
	}
	
	public void cameraRotate180(final boolean rotate) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					cameraRotate180(rotate);
				}
			});
		} else {
			jniCameraRotate180(rotate ? 1 : 0);
		}
	}
	
	public void setHairMoveEnabled(final boolean enabled) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					setHairMoveEnabled(enabled);
				}
			});
		} else {
			jniSetHairMoveEnabled(enabled ? 1 : 0);
		}
	}
	
	
	public void showHair(final boolean show) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					showHair(show);
				}
			});
		} else {
			jniShowHair(show ? 1 : 0);
		}
	}

	public void gotoAdjustMode(final boolean adjust) {
		if (isOnRenderThread() == false) {
			postOnRenderThread(new Runnable() {
				public void run() {
					gotoAdjustMode(adjust);
				}
			});
		} else {
			jniGotoAdjustMode(adjust ? 1 : 0);
		}
	}
	
	// render on the render thread and wait for it to finish
	public void renderAfter(final Bitmap output) {
		RunnableWaiter runnable = new RunnableWaiter(new Runnable() {
			@Override
			public void run() {
				jniRenderAfter(output);
			}
		});
		// The waiter is locked before it is posted and waited on after, so the caller does not
		// continue until the render thread has run jniRenderAfter.
		runnable.lock();
		postOnRenderThread(runnable);
		runnable.unlockOnSignal();
	}

	public void renderBefore(final Bitmap output) {
		// Runs on the caller's thread, with no reposting or waiting, unlike renderAfter.
		jniRenderBefore(output);
	}
	
}
