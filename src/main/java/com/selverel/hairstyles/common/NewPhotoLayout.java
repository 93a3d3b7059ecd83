/*
 * Lets the user pick a photo source (model, Facebook, camera or gallery) from a bar menu or a
 * popup, and passes the resulting picture to a Delegate. barPressed starts the chosen source
 * through the host activity and sets mGettingPhoto. The result comes back through
 * onActivityResult, usually forwarded by onSignal. onActivityResult tries the camera helper, then
 * Facebook, then the model picker, then the gallery. A decoded bitmap goes to onBitmapChosen and a
 * picked model goes to onModelChosen.
 */
package com.selverel.hairstyles.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.selverel.data.Model;
import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.activities.ModelPickerActivity;
import com.selverel.libs.drawable.SeparatorDrawable;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.widget.BarButton;
import com.selverel.libs.widget.BarMenu;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.GalleryUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class NewPhotoLayout extends LinearLayout 
	implements BarMenu.BarMenuClicked, SignalManager.SignalListener, GalleryUtils.OnFileObtainedListener {
	private static final String TAG = "NewPhotoLayout";
	
	/**
	 * Menu and popup choices are tagged with these values. barPressed casts the tag back to choose
	 * the source; matching_camera is reachable only from matchingPopup.
	 */
	enum SelectEnum {
		model,
		facebook,
		camera,
		gallery,
		matching_camera,
	}

    /**
     * Receives the outcome of a pick; every call site skips the call when no delegate is set.
     */
    public interface Delegate {
        void onModelChosen(NewPhotoLayout sender, Model model);
        void onBitmapChosen(NewPhotoLayout sender, Bitmap bmp);
        void onMatchingCameraChosen();
    }

    /**
     * Request code obtained from RequestCodes for this instance; onActivityResult compares against
     * it to recognise the model picker's reply.
     */
    final int REQUEST_MODEL = RequestCodes.nextCode(this);
	
	/**
	 * Host activity used to launch every picker and to read results; it must be set before any
	 * source is chosen.
	 */
	Activity activity;
    Delegate delegate;
	BarMenu barMenu;
	GalleryUtils gallery;
	PhoneCameraHelper phoneCameraHelper;
	/**
	 * True while an external picker has been launched and no activity result has arrived yet.
	 */
	boolean mGettingPhoto;

    public void setDelegate(Delegate del) {
        delegate = del;
    }

	public NewPhotoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        initNewPhotoLayout();
	}
	
	public NewPhotoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initNewPhotoLayout();
    }

    public NewPhotoLayout(Context context) {
        this(context, null);
    }

    /**
     * Builds the view: inflates the layout, fills the bar menu with four sources and registers
     * itself as the menu's click delegate.
     */
    void initNewPhotoLayout() {
        setClickable(true);

        setOrientation(VERTICAL);

        WidgetManager.makeWidget(this);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_newphoto, this, true);

        barMenu = (BarMenu) WidgetManager.findViewById(this, R.id.barMenu);
        WidgetManager.makeWidget(barMenu);

        barMenu.addItem(R.drawable.btn_model, "Model", SelectEnum.model);
        barMenu.addItem(R.drawable.btn_facebook, "Facebook", SelectEnum.facebook);
        barMenu.addItem(R.drawable.btn_camera, "Camera", SelectEnum.camera);
        barMenu.addItem(R.drawable.btn_gallery, "Gallery", SelectEnum.gallery);

        barMenu.rowReady();

        // The separator background is sized by the item count, so it must be built after all items
        // are added and rowReady is called.
        SeparatorDrawable sd = new SeparatorDrawable(barMenu.getItemCount());
        sd.setColor(0xFF333333);
        barMenu.setBackgroundDrawable(sd);

        barMenu.delegate = this;

        mGettingPhoto = false;

        Log.d(TAG, "NewPhotoLayout created");
    }
    public boolean isGettingPhoto() {
        return mGettingPhoto;
    }

	/**
	 * The camera helper is created lazily; mGettingPhoto takes takePhoto's return value, so a
	 * launch that reports false leaves the flag clear.
	 */
	public void startCamera() {
        if (phoneCameraHelper == null) phoneCameraHelper = new PhoneCameraHelper(this);
        mGettingPhoto = phoneCameraHelper.takePhoto(activity);
    }

    /**
     * Offers only gallery and, if the device has a camera, the matching camera. cancelListener
     * runs when the dialog is cancelled, including by a touch outside it.
     */
    public void matchingPopup(DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        ArrayList<String> arrayBuilder = new ArrayList<String>();
        arrayBuilder.add(DialogOptions.gallery());
        if (DeviceInfo.supportsCamera()) {
            arrayBuilder.add(DialogOptions.camera());
        }
        final String items[] = arrayBuilder.toArray(new String[arrayBuilder.size()]);


        builder.setTitle("Choose photo from")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The item list varies with camera support, so the tapped label is
                        // compared instead of the index. Without a camera the list is just
                        // [gallery], and index 0 maps to gallery.
                        String whichStr = items[which];
                        if (whichStr.equals(DialogOptions.gallery()))
                            barPressed(null, null, SelectEnum.gallery);
                        else if (whichStr.equals(DialogOptions.camera()))
                            barPressed(null, null, SelectEnum.matching_camera);

                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    /**
     * Same label-based dispatch as matchingPopup, plus a model entry; the cancel entry matches no
     * branch, so tapping it only closes the dialog.
     */
    public void easyPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        ArrayList<String> arrayBuilder = new ArrayList<String>();
        arrayBuilder.add(DialogOptions.model());
        arrayBuilder.add(DialogOptions.gallery());
        if (DeviceInfo.supportsCamera()) {
            arrayBuilder.add(DialogOptions.camera());
        }
        arrayBuilder.add(DialogOptions.cancel());
        final String items[] = arrayBuilder.toArray(new String[arrayBuilder.size()]);


        builder.setTitle("Choose photo from")
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	String whichStr = items[which];
                    if (whichStr.equals(DialogOptions.model())) barPressed(null, null, SelectEnum.model);
                    else if (whichStr.equals(DialogOptions.gallery())) barPressed(null, null, SelectEnum.gallery);
                    else if (whichStr.equals(DialogOptions.camera())) barPressed(null, null, SelectEnum.camera);

                }
            });
        builder.show();
    }

    /**
     * Shared entry for bar taps and popup choices; popups pass null for the menu and button, which
     * are never read here.
     */
    @Override
    public void barPressed(BarMenu barMenu, BarButton button, Object id) {
        SelectEnum which = (SelectEnum)id;

        switch(which) {
            case camera:
                startCamera();
                break;

            case facebook:
                FacebookHelper.getPicture(activity);
                mGettingPhoto = true;
                break;

            case gallery:
                gallery = new GalleryUtils(activity, this);
                GalleryUtils.startGalleryIntent(activity, this);
                mGettingPhoto = true;
                break;

            case model:
            	Intent intent = new Intent(activity, ModelPickerActivity.class);
            	activity.startActivityForResult(intent, REQUEST_MODEL);
                mGettingPhoto = true;
                break;
                
            case matching_camera:
            	if (delegate != null) delegate.onMatchingCameraChosen();
            	break;
        }
	}

    /**
     * Single exit for decoded bitmaps from the camera, Facebook or the gallery.
     */
    public void newBitmap(Bitmap bmp) {

        if (delegate != null) delegate.onBitmapChosen(this, bmp);
    }

    /**
     * Gallery callback: decodes the file and reports failures as a toast or, for out-of-memory, as
     * a dialog. When decoding fails bmp stays null and no bitmap is delivered.
     */
    @Override
    public void OnFileObtained(String fileName) {
        if (fileName != null) {
            Bitmap bmp = null;
            try {
                bmp = PhoneCameraHelper.decodeFileForIP(fileName);
            } catch (FileNotFoundException e) {
                DialogUtils.makeToast("File not found");
            } catch (IOException e) {
                DialogUtils.makeToast("Could not read file");
            } catch (OutOfMemoryError e) {
                DialogUtils.showOk(getContext(), "Not enough memory (RAM) to load picture");
            }
            if (bmp != null) newBitmap(bmp);
        }
    }
    /**
     * The index comes from the model picker's result URI and selects an entry of
     * Application.publicModels after getAssetModels is called.
     */
    public void modelChosen(int index) {
    	Application.getSelf().getAssetModels();
        Model modelEntry = Application.publicModels[index];
        if (delegate != null) delegate.onModelChosen(this, modelEntry);
    }

    /**
     * Results are matched in a fixed order: camera bitmap, Facebook, model picker, then gallery as
     * the fallback for any other request code. The flag is cleared first, so even a cancelled pick
     * ends the getting-photo state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mGettingPhoto = false;

        Bitmap bmp = null;

        phoneCameraHelper = new PhoneCameraHelper(this);
        if (phoneCameraHelper != null)  {
            bmp = phoneCameraHelper.getBitmap(activity, requestCode, resultCode, data);
        }

        if (bmp != null) {
            newBitmap(bmp);
        }

        else if (FacebookHelper.onActivityResult(activity, requestCode, resultCode, data)) {
            // the result was handled by FacebookHelper
        }

        else if (requestCode == REQUEST_MODEL) {
        	if (resultCode != Activity.RESULT_CANCELED) {
        		String modelStr = data.getDataString();
        		String str = modelStr.substring("public_model://".length());
        		int index = Integer.parseInt(str);
        		modelChosen(index);
        	}
        }
        else {
            gallery = new GalleryUtils(activity, this);
            // Only a successful result is passed to the gallery; its file comes back through
            // OnFileObtained.
            if (resultCode == Activity.RESULT_OK && gallery != null) gallery.start(requestCode, resultCode, data, this);
        }
    }
    
    @Override
    public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
		// The host re-broadcasts activity results as this signal with params [requestCode,
		// resultCode, Intent].
		if (signalName.equals("onActivityResult")) {
        	onActivityResult(SignalManager.toInt(params[0]), SignalManager.toInt(params[1]), (Intent)params[2]);
        }
    }

}
