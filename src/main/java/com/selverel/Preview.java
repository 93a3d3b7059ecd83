/*
 * A SurfaceView that opens an Android camera as soon as it is constructed and sizes itself to the
 * screen width at the preview's aspect ratio. Surface callbacks drive the lifecycle:
 * surfaceCreated attaches the display, surfaceChanged sets preview size, flash and focus and
 * starts the preview once, and surfaceDestroyed releases the camera. capture() takes a JPEG,
 * rotates and rescales it, and hands it to the Capture delegate. When mFrameCapture is set,
 * preview frames arrive through a single reused callback buffer.
 */
package com.selverel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.facedetector.widgets.camera.CameraHelper;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.util.List;

/**
 * A class that displays the a camera live-preview.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CameraPreview";

	SurfaceHolder mHolder;
	public boolean started = false;
    public Bitmap cameraBits;
    public boolean needstop = false;


    /**
     * Opening here lets the caller read computedWidth/Height before layout; a Camera.open failure
     * propagates to the caller.
     */
    Preview(Context context, int camNum) {
        super(context);
        cam_to_use = camNum;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();

        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        openCamera();
    }

    public Bitmap thepic;
    public void capture() {
        // Only the JPEG callback is given; no shutter, raw or postview callbacks are set.
        mCamera.takePicture(null, null, null,
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera c) {

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        opts.inPurgeable = true;
                        System.gc();
                        try {
                            thepic = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                            CameraHelper.CameraParamsGetter camGetter = new CameraHelper.CameraParamsGetter(getContext(), mCamera, cam_to_use);
                            int rot = camGetter.cameraTotalRotation();
                            // Rotates by the angle reported for this camera index before taking
                            // the ratio, so width and height belong to the rotated image.
                            thepic = PhoneCameraHelper.rotate(thepic, rot);
                            float ratio = (float)thepic.getWidth() / thepic.getHeight();

                            // Rescales to a fixed 1024 px height while keeping the ratio. A 3:4
                            // portrait image gives 768; since 768 is not a power of 2, it is
                            // replaced by NumberUtils.getNextMultiple(2, 768).
                            int height = 1024;
                            int width = (int)(height*ratio);

                            if (!NumberUtils.isPowerOf(2, width))
                                width = NumberUtils.getNextMultiple(2, width);

                            thepic = BitmapUtils.resize(thepic, width, height, Bitmap.Config.ARGB_8888);
                        }
                        catch (NullPointerException e) {
                            // Any null on the way, such as undecodable data, ends up as a null
                            // picture for the delegate.
                            Log.d("CV", Log.getStackTraceString(e));
                            thepic = null;
                        }

                        // delegate must be set. A picture that could not be read is passed as null.
                        delegate.captured(thepic);

                    }
                });
    }
    public boolean sizeKnown = false;
    public Camera mCamera;

    int previewW = 0, previewH = 0;
    /**
     * Opens the camera only when none is held. Before API 9 the default camera is opened and the
     * index recorded as 0. Display orientation is fixed at 90 degrees, then the size is computed
     * if it is still unknown.
     */
    public void openCamera() {
        if (mCamera == null) {
            if (DeviceInfo.getAPILevel() >= 9) {
                int cams = Camera.getNumberOfCameras();
                // Reached only with a negative index; it picks front when two or more cameras
                // exist, otherwise back.
                if (cam_to_use < 0) {
                    if (cams >= 2)
                        cam_to_use = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    else
                        cam_to_use = Camera.CameraInfo.CAMERA_FACING_BACK;
                }

                // Checked before opening, so a device without cameras fails with a clear message.
                if (cams == 0)
                    throw new RuntimeException("there are no cameras");

                mCamera = Camera.open (cam_to_use);
            }
            else {
                cam_to_use = 0;
                mCamera = Camera.open ();
            }
            mCamera.setDisplayOrientation(90);
        }

        if (!sizeComputed)
            computeSize();
    }

    @Override
    public void  surfaceCreated(SurfaceHolder holder) {
        // May follow a surfaceDestroyed that released the camera, so it reopens first. On failure
        // the camera is released and set to null, which makes surfaceChanged skip configuration.
        try {
            openCamera();
            mCamera.setPreviewDisplay (holder);
        }
        catch (Exception exception) {
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
            Log.d(TAG, Log.getStackTraceString(exception ));
            DialogUtils.makeToast("???");
        }
    }


    public void cameraEnd(){
        // Releases the camera entirely; reopening happens in surfaceCreated.
        stopPreview();
    }

    @Override
    public void  surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        cameraEnd();
    }

    Camera.Size optimalSize = null;

    /**
     * Returns the supported size with the largest height/width ratio, keeping the first one on
     * ties, or null for an empty list. Among 1920x1080, 1280x720 and 640x480 it returns 640x480
     * (0.75 against 0.5625).
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        Log.i("Camera Preview", "starting getOptimalPreviewSize");
        for (Camera.Size camSz : sizes) {
            Log.i("Camera Preview", "sizes dump:" +camSz.width+", "+camSz.height);
        }
        double targetRatio = -1;
        if (w > 0 && h > 0)
            targetRatio = (double)w/(double)h;

        double minH = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (Math.abs(size.height - h) < minH) {
                minH = Math.abs(size.height - h);
            }
        }

        double minX = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double hRatio = (double)size.height/(double)size.width;
            if (Math.abs(hRatio - targetRatio) < minX) {
                minX = Math.abs(hRatio - targetRatio);
            }
        }

        // Pick the size with the largest height to width ratio
        Camera.Size optimalSize = null;
        minX = Double.MIN_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = ((double) size.height)/((double)size.width);
            if (ratio > minX) {
                optimalSize = size;
                minX = ratio;
            }
        }

        return optimalSize;
    }


    boolean sizeComputed = false;
    int computedWidth;
    int computedHeight;

	/**
	 * Fits the preview to the screen width in portrait: the camera height maps to view width and
	 * the camera width to view height. Example: 640x480 on a 1080 px screen gives inverseScale
	 * 480/1080, width 1080 and height 1440.
	 */
	public boolean computeSize() {
		if (mCamera == null)
			return false;
		
		android.hardware.Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        optimalSize = getOptimalPreviewSize(sizes, 0, 0);
        
        
        if (optimalSize == null) {
        	DialogUtils.makeToast("Could not get optimal size for camera");
        	return false;
        }
        
       Log.i(TAG, "optimal size: " + optimalSize.width +", " + optimalSize.height);
       
       int widthAct = DeviceInfo.getScreenWidth();
       float inverseScale = (float)optimalSize.height/ widthAct;

        ViewGroup.LayoutParams layout = getLayoutParams();
        int width, height;
        width = Math.round(optimalSize.height/inverseScale);
        height = Math.round(optimalSize.width/inverseScale);

        this.computedWidth = width; this.computedHeight = height;
        sizeComputed = true;

        // The layout params are changed when the width or the height differs.
        if (layout != null && (width != layout.width || height != layout.height)) {
            sizeComputed = true;
            layout.width = width;
            layout.height = height;

            this.getParent().requestLayout();
             ((View)this.getParent()).forceLayout();
        }

        Log.d(TAG, "Computed size = " +computedWidth +", " + computedHeight);
        return true;
	}

    @Override
    public void  surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	// Configures once per start; a further call while started throws. Flash prefers ON then
    	// AUTO, and focus prefers CONTINUOUS_VIDEO, EDOF, then INFINITY, each taking the first
    	// supported; if the list is missing, the defaults stay.
    	if (mCamera != null && (sizeComputed || computeSize())) {
	        if (started)
	            throw new RuntimeException("camera already started");
	       
	        Camera.Parameters params = mCamera.getParameters();
	        params.setPreviewSize(optimalSize.width, optimalSize.height);
	        params.setJpegQuality(100);
	        String flashModes[];
	        List<String> supported = params.getSupportedFlashModes();
	        flashModes = new String[] { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO };
	        if (supported != null) {
		        for (String st : flashModes) {
		            if (supported.contains(st)) {
		                Log.d(TAG, "flash mode = " + st);
		                params.setFlashMode(st);
                        break;
		            }
		        }
	        }
	        
	        String focuses[] = { Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_EDOF, Camera.Parameters.FOCUS_MODE_INFINITY};
	        List<String> supportedFocus = params.getSupportedFocusModes();
	        if (supportedFocus != null) {
		        for (String o : focuses) {
		        	if (supportedFocus.contains(o)) {
		        		Log.d("CV", "focus mode = " + o);
		        		params.setFocusMode(o);
		        		break;
		        	}
		        }
	        }
	        mCamera.setParameters(params);
	        if (!started) {
	        	startPreview();
	
	        	started = true;
	        }
	
	        // Important: Call startPreview() to start updating the preview
	        // surface. Preview must be started before you can take a picture.
    	}
    }
    int numberOfBuffers = 1;
    public FrameCapture mFrameCapture = null;
    /**
     * Allocates 2 bytes per pixel of the current preview size (640x480 gives 614400 bytes), enough
     * for formats up to 16 bits per pixel; it also switches the flash off.
     */
    public byte[] newCallbackBuffer() {
        if (mCamera == null)
            return null;
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode("off");
        mCamera.setParameters(params);
        Camera.Size size = params.getPreviewSize();
        int format = params.getPreviewFormat();
        int bits;
        bits = ImageFormat.getBitsPerPixel(format);
        int bytes = 2;
        int datasz;
        datasz = size.width*size.height*bytes;
        Log.i(TAG, "new buffer created bits = " + bits + " for format " + format);
        return new byte[datasz];
    }

    public Capture delegate = null;
    public void startPreview() {
         if (mCamera != null) {
             // A single buffer is queued, and onPreviewFrame re-queues it after each frame, so at
             // most one frame is in flight.
             if (mFrameCapture != null) {
                 mCamera.setPreviewCallbackWithBuffer(null);
                 mCamera.setPreviewCallbackWithBuffer(this);
                 mCamera.addCallbackBuffer(newCallbackBuffer());
             }
             mCamera.startPreview();
             needstop = true;
         }
    }

    public void stopPreview() {
        // Resets started so a later surfaceChanged can configure again, then releases the camera.
        if (mCamera != null) {
            started = false;
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public interface Capture {
        public void captured(Bitmap pic);
        public File pictureFile();
        void onSizeChanged();
        void onStarted();
    };

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    	// Reads the size from the current parameters on every frame before handing the data over.
    	if (mFrameCapture != null) {
            Camera.Parameters params = camera.getParameters();

            Camera.Size size = params.getPreviewSize();

            mFrameCapture.onFrameCapture(data, size.width, size.height);
        }
        // Returning the array keeps frames coming; with the buffered callback, no free buffer
        // means no further frames.
        mCamera.addCallbackBuffer(data);
    }


    /**
     * -1 lets openCamera choose front or back by camera count.
     */
    public int cam_to_use = -1;


    public static interface FrameCapture {
        public void onFrameCapture(byte[] data, int width, int height);
    }
}
