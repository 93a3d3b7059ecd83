/*
 * Captures a photo with the system camera and turns the result into an upright Bitmap. takePhoto
 * starts ACTION_IMAGE_CAPTURE with cam.jpg as its output and records the capture time. The
 * matching result must then reach onActivityResult, or getBitmap, doActivityResult or
 * getBitmapPath, which resolve the file, work out its rotation and decode it. The decoded bitmap
 * waits in a field until getBitmap() hands it over. The static helpers rotate bitmaps in 90-degree
 * steps, decode at a smaller size through a private temp file when memory runs out, and read EXIF
 * orientation.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.ActivityPasser;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class PhoneCameraHelper  {
	/**
	 * The constructor replaces this with a code obtained for the host; results carrying any other
	 * request code are ignored.
	 */
	public int TAKE_PICTURE = RequestCodes.nextCode(this);
	/**
	 * Milliseconds when the camera was launched; it stays 0 until takePhoto runs, and
	 * orientationHack gives up while it is 0.
	 */
	private long captureTime;

	private Uri imageUri = null;

	public PhoneCameraHelper(Object host) {
		TAKE_PICTURE = getRequestCode(host);
	}

	public static int getRequestCode(Object host) {
		return RequestCodes.nextCode(PhoneCameraHelper.class, host);
	}

	private static final String TAG = "PhoneCameraHelper";
	
	 /**
	  * Hands over the decoded photo and clears the field, so a second call returns null until the
	  * next result.
	  */
	 public Bitmap getBitmap(){
		  Bitmap temp = bitmap;
		  bitmap = null;
		  return temp;
	  }
	  
	  Bitmap bitmap = null;
	  public int rotateDegrees;
	  
	  public int getInverseRotation(){
		  return rotateDegrees;
	  }

	public void setCaptureTime() {
		captureTime = System.currentTimeMillis();
	}
		  
	  /**
	   * Only fills imageUri when takePhoto has not set it on this instance: first from the result
	   * intent, then from cam.jpg if that is missing or at most 3 characters long.
	   */
	  public void updateImageUri(Intent data){
		  if(imageUri == null){
		        if(data != null)
		        	imageUri = data.getData();

		        if(imageUri == null || imageUri.toString().length() <= 3) {
		        	File f = FilePaths.getFile("cam.jpg");
		        	imageUri = Uri.fromFile(f);
		        }
		  }
	  }
	    
	  /**
	   * imageUri points at cam.jpg before launch, so updateImageUri keeps it; captureTime is set
	   * even when the camera cannot be started.
	   */
	  public boolean takePhoto(Activity context){
		    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		    File f = FilePaths.getFile("cam.jpg");
		    
		    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	        imageUri = Uri.fromFile(f);
	        boolean ok = true;
	        try {
		        context.startActivityForResult(cameraIntent, TAKE_PICTURE);
	        } catch (Exception e) {
	        	ok = false;
		        DialogUtils.makeToast("Camera not supported");
	        }

		 setCaptureTime();
		 return ok;
	  }

	public boolean takePhoto(Fragment frag){
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File f = FilePaths.getFile("cam.jpg");

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		imageUri = Uri.fromFile(f);
		boolean ok = true;
		try {
			frag.startActivityForResult(cameraIntent, TAKE_PICTURE);
		} catch (Exception e) {
			ok = false;
			DialogUtils.makeToast("Camera not supported");
		}
		setCaptureTime();
		return ok;
	}

	/**
	 * Accepts both EXIF orientation codes and degree values. EXIF 6, 3 and 8 give 90, 180 and 270,
	 * the MediaStore values 90, 180 and 270 pass through, and -1 or anything else gives 0.
	 */
	public static int rotationDegrees(int orientation) {
		int degrees = 0;
		if(orientation != -1){
	        switch(orientation){
	        case 0: degrees = 0;
	            break;
	        case 1: degrees = 0;
	            break;
	        case 6: degrees = 90;
	            break;
	        case 3: degrees = 180;
	            break;
	        case 8: degrees = 270;
	            break;
	            
	        case 90: degrees = 90;
	            break;
	            
	        case 180: degrees = 180;
	            break;
	            
	        case 270: degrees = 270;
	            break;
	        }
		}
		return degrees;
	}

	/**
	 * Returns the ORIENTATION column, in degrees, of the first MediaStore row whose size equals
	 * the file's length, or -1. Rows are scanned newest first from one second before captureTime,
	 * which is converted to seconds because DATE_ADDED is stored in seconds.
	 */
	public int orientationHack(String filePath, Activity act) {
		int orientation = -1;
		long size = new File(filePath).length();
		ContentResolver cr = act.getContentResolver();
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE },
				MediaStore.Images.ImageColumns.DATE_ADDED + ">=?", new String[] { String
				.valueOf(captureTime / 1000 - 1) }, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
		if (c != null && captureTime != 0 && (c.getCount() != 0)) {
			while (c.moveToNext()) {
				long rowSize = c.getLong(1);
				if (rowSize == size) {
					orientation = c.getInt(0);
					break;
				}
			}
		}
		if (c != null) c.close();
		return orientation;
	}
	  
private Bitmap decodeFileSmart(File f) throws FileNotFoundException, IOException{
  Bitmap check = null;
  if(getInverseRotation() != 0){
    check = BitmapUtils.decodeFile(f, null, true, BitmapUtils.getDefaultPixelCount());
  }else{
    check =  BitmapUtils.decodeFile(f, Bitmap.Config.ARGB_8888, true, BitmapUtils.getDefaultPixelCount());
  }
  
  if(check != null)
    return check;
  return null;
}

	/**
	 * Rotates clockwise into a new ARGB_8888 bitmap and recycles the input, so callers must switch
	 * to the returned bitmap. Degrees are first folded into 0..359, so -90 becomes 270 and 450
	 * becomes 90. An angle of 0 returns the input unchanged, angles that are not multiples of 90
	 * throw, and a null input shows a toast and returns null.
	 */
	public static Bitmap rotate(Bitmap old, int degrees) {
		while (degrees < 0)
			degrees += 360;
		while (degrees >= 360)
			degrees -= 360;

		if (degrees != 0){
			if (degrees % 90 != 0) {
				throw new InvalidParameterException("degrees = " + degrees + " rotate() only supports multiples of 90");
			}
			if (degrees != 90 && degrees != 180 && degrees != 270) {
				throw new RuntimeException("invalid angle " + degrees + " expected multiple of 90");
			}

			// perform rotation
			if (old != null) {
				// For 90 and 270 degrees the width and height swap, so a 400x300 bitmap becomes
				// 300x400.
				int w = degrees % 180 == 0 ? old.getWidth() : old.getHeight();
				int h = degrees % 180 == 0 ? old.getHeight() : old.getWidth();

				Bitmap unrotated= old;
				old = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(old);
				if (degrees == 90) {
					// Each translation moves the origin to the corner where the source's top-left
					// lands after rotating about (0, 0); for 90 degrees that is the top-right
					// corner (w, 0).
					c.translate(w, 0);
				} else if (degrees == 180) {
					c.translate(w, h);
				} else if (degrees == 270) {
					c.translate(0, h);
				}
				c.rotate(degrees, 0, 0);
				c.drawBitmap(unrotated, 0, 0, null);

				unrotated.recycle();
			} else {
				DialogUtils.makeToast("Could not rotate picture");
				old = null;
			}
		}
		return old;
	}//end of rotate

/**
 * Angles that are not 90, 180 or 270 throw RuntimeException; when memory runs out, the rotation is
 * retried at a reduced size.
 */
public static Bitmap rotate(Bitmap bmp, Context context,  int degrees) {
	while (degrees < 0)
		degrees += 360;
	while (degrees >= 360)
		degrees -= 360;

	if (degrees != 0){
		if (degrees != 90 && degrees != 180 && degrees != 270) {
				throw new RuntimeException("invalid angle " + degrees + " expected multiple of 90");
		}
		try {
			if (bmp != null) {
				int w = degrees % 180 == 0 ? bmp.getWidth() : bmp.getHeight();
				int h = degrees % 180 == 0 ? bmp.getHeight() : bmp.getWidth();

				Bitmap unrotated= bmp;
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmp);
				if (degrees == 90) {
					c.translate(w, 0);
				} else if (degrees == 180) {
					c.translate(w, h);
				} else if (degrees == 270) {
					c.translate(0, h);
				}
				c.rotate(degrees, 0, 0);
				c.drawBitmap(unrotated, 0, 0, null);

				unrotated.recycle();
			} else {
				DialogUtils.makeToast("Could not rotate picture");
				bmp = null;
			}
		} catch (OutOfMemoryError oom) {
			// contingence for handling configurations with less memory available
			try {
				if (bmp.isRecycled()) {
					Log.e(TAG, "theFace.isRecycled()!!");
				}
				// When createBitmap fails, bmp still holds the source because the assignment never
				// happened; scaleDown halves it and the call recurses, halving again on each
				// further failure.
				System.gc();
				bmp = scaleDown(bmp, context, 2);
				bmp = rotate(bmp, context, degrees);
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage());
				bmp = null;
			}
		}
	}
	return bmp;
}//end of rotate


/**
 * Only scale 2 writes bmp as a quality-90 JPEG to the private file resizingTheFace and recycles
 * it. Every scale then decodes that file with inSampleSize = scale. On OutOfMemoryError the scale
 * doubles (2, 4, 8) and the same file is reused.
 */
public static Bitmap scaleDown(Bitmap bmp, Context context, int scale) throws IOException {
	Log.d(TAG, "scaleDown = " + scale);
	if (scale == 2) {
		FileOutputStream out = context.openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		bmp.recycle();
		bmp = null;
	}
	FileInputStream in = context.openFileInput("resizingTheFace");
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	options.inSampleSize = scale;
	try {
		bmp = BitmapFactory.decodeStream(in, null, options);
		in.close();
	} catch (OutOfMemoryError oom) {
		Log.d(TAG, "handled OutOfMemoryError: " + oom.getMessage());

		in.close();
		System.gc();
		bmp = scaleDown(bmp, context, scale * 2);
	}
	return bmp;
}//end of scaleDown

	/**
	 * Returns the raw EXIF code, ORIENTATION_NORMAL when the tag is absent, or -1 when the file
	 * cannot be read.
	 */
	public static int getEXIFOrientation(String filePath) {
		int orientation = -1;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			// let it just use the default orientation
		}
		return orientation;
	}
	  
  public static int getEXIFDegrees(String filePath)
  {
    int orientation = getEXIFOrientation(filePath);
    return PhoneCameraHelper.rotationDegrees(orientation);
  }
  
  public static Bitmap rotateByEXIF(Bitmap bmp, String filePath)
  {
    int rotate = getEXIFDegrees(filePath);
    if(rotate != 0)
      bmp = PhoneCameraHelper.rotate(bmp, AppKeys.getContext(), rotate);
    return bmp;
  }

	public static Bitmap decodeFileForIP(String filePath)
			throws FileNotFoundException, IOException {
		return decodeFileForIP(filePath, BitmapUtils.getDefaultPixelCount());
	}

	/**
	 * A failed decode throws IOException instead of returning null; rotation uses the context from
	 * AppKeys for its low-memory temp file.
	 */
	public static Bitmap decodeFileForIP(String filePath, int pixelCount)
			throws FileNotFoundException, IOException {
		// check path
		if (filePath == null)
			throw new NullPointerException("filePath should not be null");

		// load bitmap
		Bitmap bmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, true,
				pixelCount);
		if (bmp == null) {
			throw new IOException("could not load bitmap: " + filePath);
		}

		// rotate if there's EXIF
		int rotate = getEXIFDegrees(filePath);
		if (rotate != 0) {
			bmp = PhoneCameraHelper.rotate(bmp, AppKeys.getContext(), rotate);
		}

		// return bitmap
		return bmp;
	}

	/**
	 * Runs the same checks as onActivityResult but stops at the path, without reading orientation
	 * or decoding.
	 */
	public String getBitmapPath(Activity context, int requestCode,
			int resultCode, Intent data) {
		if (requestCode != TAKE_PICTURE) {
			return null;
		}

		if (resultCode != Activity.RESULT_OK) {
			return null;
		}

		updateImageUri(data);

		Uri selectedImage = imageUri;
		String filePath = FilePaths.pathFromURI(selectedImage);

		Log.d(TAG, "filepath = " + filePath);
		context.getContentResolver().notifyChange(selectedImage, null);
		return filePath;
	}

	public boolean onActivityResult(Activity context, int requestCode,
			int resultCode, Intent data) {
		if (requestCode != TAKE_PICTURE) {
			return false;
		}

        if (resultCode == Activity.RESULT_OK) {
            updateImageUri(data);
            
            Uri selectedImage = imageUri;

			String filePath = FilePaths.pathFromURI(selectedImage);

			File f = new File(filePath);
			Log.d(TAG, "filepath = " + filePath);
			context.getContentResolver().notifyChange(selectedImage, null);

            int orientation = -1;
			String strOrientation = null;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				// The MediaStore degree value is preferred, and the EXIF code is used when that
				// value is 0 or unknown; rotationDegrees accepts both. If ExifInterface fails,
				// orientation stays -1, meaning no rotation.
				orientation = orientationHack(filePath, context);
				if (orientation <= 0) {
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				}
				strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			} catch (IOException e) {
				// let it just use the default orientation
			}

			if (strOrientation == null) {
				strOrientation = "(null)";
			}
			rotateDegrees = PhoneCameraHelper.rotationDegrees(orientation);
			Log.d(TAG, "rotate orientation " + orientation + " = " + strOrientation);
			Log.d(TAG, "photo is rotated by " + rotateDegrees);

			try {
				// The decoded bitmap stays in the field for getBitmap(); any exception shows a
				// toast and reports failure.
				bitmap = decodeFileSmart(f);

				if (bitmap == null) {
					return false;
				}
			} catch (Exception e) {
				Toast.makeText(context, "Failed to load", Toast.LENGTH_SHORT).show();
				Log.e("Camera", e.toString());
				return false;
			}
          return true;
        }
        return false;
  }//end of onActivityResult
 
  /**
   * Returns false for another request code, a cancelled capture or a failed decode; on success the
   * already rotated bitmap and rotateDegrees are stored under image and rotate before next starts.
   */
  public boolean doActivityResult(Activity context, int requestCode, int resultCode, Intent data, Intent next) {
	// These lines check if an image is valid before reloading your
      // intent
      Bitmap validBitmap = getBitmap(context, requestCode, resultCode, data);

      if(validBitmap != null) {
        ActivityPasser.put("image", validBitmap);
        ActivityPasser.put("rotate", getInverseRotation());
        context.startActivity(next);
        return true;
    }

    return false;
  }

/**
 * Takes ownership of the bitmap decoded by onActivityResult and rotates it by rotateDegrees; for a
 * non-zero angle, rotate recycles the unrotated bitmap.
 */
public Bitmap getBitmap(Activity context, int requestCode, int resultCode, Intent data) {
	// These lines check if an image is valid before reloading your
	// intent
	Bitmap validBitmap = null;
	if( !onActivityResult(context, requestCode, resultCode, data)){
		return null;
	}
	else {
		validBitmap = getBitmap();
		validBitmap = rotate(validBitmap, context, getInverseRotation());
		return validBitmap;
	}
  }

  
}
