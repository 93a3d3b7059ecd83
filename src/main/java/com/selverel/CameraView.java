/*
 * Hosts a live camera preview inside a RelativeLayout and overlays the capture, camera-switch,
 * flash and close controls from the camera layout. start() posts a delayed setUpPreview() on the
 * Handler. setUpPreview() builds a Preview for the chosen camera index, adds it, inflates the
 * controls and positions them. detach() cancels any pending start and tears down the Preview and
 * every child view. Preview calls back into captured() and onFrameCapture(), which forward to the
 * Delegate, and onMeasure() sizes the view to the Preview's computed size, which is remembered in
 * lastWidth/lastHeight.
 */
package com.selverel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selverel.hairstyles.common.R;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraView extends RelativeLayout implements Preview.Capture, Preview.FrameCapture, SignalManager.SignalListener {
    private static final String TAG = "CameraView";
    /**
     * Receives capture results, preview failures, close-button clicks and raw preview frames; the
     * close button and previewFailed paths call it without a null check, so it must be set before
     * start().
     */
    public Delegate delegate;
    public Activity context;

    public CameraView(Context ctx) {
        super(ctx);
        // The Activity is used for its cache directory, string resources and layout inflater.
        this.context = (Activity) ctx;
        // Bound to the constructing thread's looper; start() posts setUpPreview through it.
        handler = new Handler();
        if (context instanceof Activity) {
            Log.v(TAG, "same class");
        }
        else {
            Log.e(TAG, "Context is not an activity class");
        }

        setBackgroundColor(Color.BLUE);

        // Screen size is read once; only screenHeight is used later, to raise the switch button
        // when the close button is hidden.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }
    /**
     * Created lazily in start() and reused, so detach() can cancel a pending setup with
     * removeCallbacks.
     */
    Runnable startRunnable;
    Handler handler;
    /**
     * Non-null only between setUpPreview() and detach(); several methods use it as the "preview
     * exists" test.
     */
    public Preview cam = null;
    boolean inited = false;

    /**
     * Chooses the control layout in setUpPreview; hideCloseButton() clears it for every later
     * setup.
     */
    public boolean mShowClose = true;
    /**
     * When set, onMeasure shrinks the view to 1x1 once a preview size is known, so the camera
     * keeps running while the view occupies a single pixel.
     */
    public boolean b1Pixel = false;

    /**
     * -1 means no camera chosen yet; setUpPreview fills it from defaultCamera() and nextCamera
     * cycles it.
     */
    int cam_to_use = -1;
    int screenWidth, screenHeight;
    /**
     * Must be set before setUpPreview for the Preview to deliver raw frames to onFrameCapture.
     */
    public boolean bRequestPreviewFrames = false;

    /**
     * Requires a running preview, because cam is null after detach().
     */
    public void capture() {
        cam.capture();
    }

    boolean mIsShown = false;
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        // Reacts only to real changes in effective visibility (isShown also accounts for
        // ancestors). Becoming shown restarts the preview unless one already exists; becoming
        // hidden releases the camera.
        if (isShown() != mIsShown) {
            mIsShown = isShown();
            if (mIsShown) {
                if (cam != null)
                    return;
                detach();
                start();
            } else {
                detach();
            }
        }
    }

    @Override
    public void captured(Bitmap pic) {
        if (delegate != null) {
            // A null bitmap means decoding failed in Preview, and it is reported as a
            // cancellation.
            if (pic == null) delegate.cancelCapture();
            else delegate.imageCaptured(pic);
        }
        // Taking a picture stops the camera preview, so the view is rebuilt; detach releases the
        // old Preview first so start() sees cam == null and schedules a new one.
        detach();
        start();
    }
    private boolean pictureTaken = false;
    @Override
    public File pictureFile() {
        // Every call returns the same fixed file in the app cache directory, named after this
        // class.
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, CameraView.class.getCanonicalName());
    }

    public void showCloseButton() {
        // The button exists only after setUpPreview has inflated the camera layout; before that
        // nothing happens.
        ImageButton closeBtn = (ImageButton) findViewById(R.id.close_cam);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "ON CLOSE TOUCH DETECTED FOR PAINT VIEW CAMERA");
                    delegate.onCloseButtonSelected();
                }
            });
            closeBtn.invalidate();

        }
    }

    public void hideCloseButton() {
        Log.d(TAG, "close button");
        mShowClose = false;
        ImageButton closeBtn = (ImageButton) findViewById(R.id.close_cam);
        if (closeBtn != null) {
            Log.d(TAG, "closeButton gone");
            closeBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        if (!inited){
            inited = true;
        }
    }

    public void start() {
        // Throws at once if the device has no camera. Otherwise setup runs one second later on the
        // handler, and a RuntimeException inside it is reported to the delegate instead of being
        // thrown.
        if (!DeviceInfo.supportsCamera())
            throw new RuntimeException("There is no camera supported on this device");

        if (startRunnable == null) {
            startRunnable = new Runnable() {
                @Override
                public void run() {
                    try{
                        setUpPreview();
                    }catch (RuntimeException e){
                        delegate.previewFailed(CameraView.this);
                    }
                }
            };
        }
        if (cam == null) {
            // Removes any earlier pending post, so repeated start() calls schedule only one setup.
            detach();
            handler.postDelayed(startRunnable, 1000);
        }
    }

    public void stop() {
        detach();
    }

    public int getCameraNumber() {
        return cam_to_use;
    }

    @SuppressLint("NewApi")
    public void setUpPreview() {
        // Returns early while a preview exists, so a second run adds no duplicate views.
        if (cam != null)
            return;
        if (cam_to_use < 0) {
            cam_to_use = defaultCamera();
        }
        // Constructing Preview opens the camera and computes its size immediately, so sizeComputed
        // may already be true here.
        cam = new Preview(context, cam_to_use);
        cam.delegate = this;
        if (bRequestPreviewFrames)
            cam.mFrameCapture = this;

        LayoutParams params;
        // Uses the Preview's screen-width-fitted size when it is known; otherwise the Preview
        // fills the parent.
        if (cam.sizeComputed) {
            params = new LayoutParams(cam.computedWidth, cam.computedHeight);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        cam.setLayoutParams (params);
        if (cam.sizeComputed) {
            // Remembered so onMeasure keeps this size even after cam is set to null.
            lastWidth = cam.computedWidth;
            lastHeight = cam.computedHeight;
        }

        this.addView(cam);
        LayoutInflater flate = context.getLayoutInflater();


        // Inflated on every setup; detach's removeAllViews clears it, so the controls never pile
        // up.
        flate.inflate(R.layout.camera, this);

        ToggleButton flashTog = (ToggleButton)findViewById(R.id.flash_but);
        flashTog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Camera.Parameters p = cam.mCamera.getParameters();
				if (p.getFlashMode() == null)
					return;
				List<String> supported = p.getSupportedFlashModes();
				if (supported == null)
					return;
				String flashModes[];
				// Checked tries ON then AUTO and takes the first one supported; unchecked uses
				// OFF.
				if (flashTog.isChecked())
					flashModes = new String[] { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO };
				else
					flashModes = new String[] { Camera.Parameters.FLASH_MODE_OFF };
				if (supported != null) {
					for (String st : flashModes) {
						if (supported.contains(st)) {
							Log.d("CV", "flash mode = " + st);
							p.setFlashMode(st);
							break;
						}
					}
				}
				cam.mCamera.setParameters(p);
			}

		});

        // Hidden right after being wired, so the listener runs only if something shows the toggle
        // again.
        flashTog.setVisibility(View.GONE);

        ImageButton captureBtn = (ImageButton)findViewById(R.id.capture);
        ImageButton switchBtn = (ImageButton)findViewById(R.id.switch_cam);

        LayoutParams switchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams captureParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        switchParams.setMargins(20, 0, 20, 0);
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        // With the close button shown, switch sits top-right and capture bottom-center. Without
        // it, switch moves to bottom-right, raised by 35% of the screen height; a 1920 px screen
        // gives a 672 px bottom margin.
        if (mShowClose) {
            switchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            captureParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            captureParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }else {
            switchParams.setMargins(20, 0, 20, (int)(screenHeight*.35));
            switchParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            captureParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            captureParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }


        switchBtn.setLayoutParams(switchParams);

        captureBtn.setLayoutParams (captureParams);

        // Switching is offered only on API 9+ with at least two cameras; otherwise the switch
        // button is hidden.
        if (DeviceInfo.getAPILevel() >= 9 && android.hardware.Camera.getNumberOfCameras() >= 2) {
            switchBtn.setOnClickListener (new OnClickListener() {

                @Override
                public void onClick(View v) {
                    nextCamera();
                }
            });
            switchBtn.setVisibility(View.VISIBLE);
            captureBtn.setVisibility(View.VISIBLE);
        } else {
            switchBtn.setVisibility(View.GONE);
        }
        // A full-width view 1000 px tall, with no image set here, anchored to the bottom and added
        // after the preview, so it lies over the lower part of it.
        ImageView bufferBottom = new ImageView(getContext());
        LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1000);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bufferBottom.setLayoutParams(lparams);

        this.addView(bufferBottom);

        if (!mShowClose)
            hideCloseButton();
        else
            showCloseButton();
    }

    @TargetApi(9)
	public int nextCamera() {
        if (DeviceInfo.getAPILevel() >= 9 && android.hardware.Camera.getNumberOfCameras() >= 2) {
            try {
                detach();
                cam_to_use++;
                if (cam_to_use >= android.hardware.Camera.getNumberOfCameras())
                    cam_to_use = 0;
                start();
                return cam_to_use;
            }
            catch (Exception e) {
                Log.d("CV", Log.getStackTraceString(e));
                DialogUtils.makeToast(context.getString(R.string.take_picture_fail));
                return -1;
            }

        }
        cam_to_use = 0;
        return 0;
    }

    public void detach() {
        // Cancels any pending setup, then stops and releases the camera and removes every child,
        // including the inflated controls and the bottom view.
        if (startRunnable != null)
            handler.removeCallbacks(startRunnable);
        if (cam != null) {
            cam.stopPreview();
            removeAllViews();
            cam = null;
        }
    }

    public static interface Delegate {
    	public void cancelCapture();
    	public void imageCaptured(Bitmap image);
        public void willCapture();
        public void previewFailed(CameraView view);
        public void onCloseButtonSelected();
        public void onPreviewFrame(byte[] data, int width, int height);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(9)
    public int defaultCamera() {
        // The facing constant is passed on as the camera index when two or more cameras exist.
        if (DeviceInfo.getAPILevel() >= 9 && android.hardware.Camera.getNumberOfCameras() >= 2) {
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        return 0;
    }

    public void onSizeChanged() {
    }


    int lastHeight;
    /**
     * -1 means no size recorded yet; onMeasure stores the last forced size here.
     */
    int lastWidth = -1;
    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        // Forces an exact size once one is known, either from the live Preview or from an earlier
        // measure. Zero, negative, MATCH_PARENT (-1) and WRAP_CONTENT (-2) values fall back to the
        // parent's specs. Example: a computed 1080x1440 is measured exactly 1080x1440, or 1x1 with
        // b1Pixel.
        if (lastWidth > 0 || (cam != null && cam.started && cam.sizeComputed)) {
            int width, height;
            if (cam != null) {
                width = cam.computedWidth;
                height = cam.computedHeight;
            } else {
                width = lastWidth;
                height = lastHeight;
            }

            if (width <= 0 || width == -1 || width == -2) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (height <= 0 || height == -1 || height == -2) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (b1Pixel) {
                width = 1;
                height = 1;
            }

            lastWidth = width;
            lastHeight = height;

            super.onMeasure (MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFrameCapture(byte[] data, int width, int height) {

        if (delegate != null) {
            delegate.onPreviewFrame(data, width, height);
        }

    }

    @Override
    public void onSignal(Object obj, Comparable<?> signal, Object[] subjects) {
        // Only the onPause signal is handled, and it releases the camera.
        if (signal.equals("onPause")) {
            stop();
        }
    }
}
