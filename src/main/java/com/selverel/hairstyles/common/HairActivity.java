/*
 * Runs a hairstyle try-on screen: a GL-backed HairStyleView renders the chosen model photo with a
 * hairstyle, colour and accessories, while overlay views (accessory items, painting, photo frames,
 * adjust dots) are kept aligned to it through one shared matrix. onCreate only prepares the logo,
 * operation queue and signals; all views are built in init(), which runs shortly after the logo's
 * first draw and ends by entering newPhoto and loading the first model. Screen modes are a
 * ViewState machine driven by gotoState, which tears down the old mode's views and configures the
 * new one's. Work that depends on rendered content is posted with postOnRenderThread and hops back
 * to the UI thread when it touches views. Hair matching runs a detector and MatchingProcessor in a
 * background task and hands the result, with a pending HairColorizer, to onHairSelected.
 */
package com.selverel.hairstyles.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selverel.CameraView;
import com.selverel.data.AddonItemManager;
import com.selverel.data.HairManager;
import com.selverel.data.Model;
import com.selverel.glView;
import com.selverel.gpu.HairColorizer;
import com.selverel.gpu.nativelink.GpuColorJNI;
import com.selverel.haircolor.ColorData;
import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.hairstyles.common.libs.thread.RunnableWaiter;
import com.selverel.hairstyles.common.libs.widget.Curve;
import com.selverel.hairstyles.common.libs.widget.DotView;
import com.selverel.hairstyles.common.libs.widget.ScreenInfoLayout;
import com.selverel.hairstyles.common.libs.widget.TimeDisplayLayout;
import com.selverel.hairstyles.common.matching.MatchingProcessor;
import com.selverel.hairstyles.common.widget.ExtraBar;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.activities.ideas.IdeaActivity;
import com.selverel.libs.ads.AdmobInterstitialAd;
import com.selverel.libs.ads.AdmobUtils;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ItemDisplay;
import com.selverel.libs.drawable.SeparatorDrawable;
import com.selverel.libs.drawable.SimpleProgressDrawable;
import com.selverel.makeup.base.data.FacePoints;
import com.selverel.libs.flurry.Flurry;
import com.selverel.libs.hairdetector.MainHairDetector;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.modipage.ModiPageConfig;
import com.selverel.libs.modipage.SmartDrawerLayout;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.signal.ActivitySignals;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.thread.BasicTask;
import com.selverel.libs.thread.OperationQueue;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.BannerImage;
import com.selverel.libs.widget.BarButton;
import com.selverel.libs.widget.BarMenu;
import com.selverel.libs.widget.BitmapPaintView;
import com.selverel.libs.widget.BitmapView;
import com.selverel.libs.widget.PhotosDisplay;
import com.selverel.libs.widget.ProgressOverlay2;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.libs.widget.logoview.IOLogoView;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.math.Vectord2D;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;

/**
 * The activity is the single callback target for its child views, the camera, the operation queue
 * and the matching processor, so every delegate method below runs against the fields that init()
 * fills in.
 */
public class HairActivity extends SignalActivity implements NewPhotoLayout.Delegate, BarMenu.BarMenuClicked,

		HairChooserView.Delegate, AddonItemManager.Delegate, glView.Delegate, ExtraBar.Delegate, CameraView.Delegate, HairStyleView.Delegate, DotView.Delegate,
		ItemDisplay.OnItemRemovedListener, ShareTab.Delegate, OperationQueue.OperationStatus, MatchingProcessor.Delegate
{
	/** True when the activity starts without a saved instance state. */
	boolean mIsCleanLaunch;

	static final String TAG = HairActivity.class.getSimpleName();

	NewPhotoLayout newPhotoLayout;
	BarMenu bottomBar;
	HairStyleView hairStyleView;
	HairChooserView hairChooserView;

	ViewGroup hairStyleViewContainer;

	ExtraBar extrasBar;
	BitmapPaintView painter;
	BitmapView addonView;

	ItemDisplay addonViewDrawable;
	Flurry flurry;
	PhotosDisplay photoView;
	CameraView cameraView;

	DotView adjustView;
	ViewGroup adjustContainer;

	ScreenInfoLayout cameraInfo;

	JNIHelper jniHelper;

	ShareTab shareTab;

	ProgressBar progressBar;

	/**
	 * Cleared while onRender pushes its matrix into synchMatrix, so a matrix-change callback
	 * raised during that push does not call hairStyleView.setInnerMatrix; set again afterwards so
	 * pan and zoom made on the addon view do reach the GL view.
	 */
	boolean setHairstyleMatrix = false;
	/**
	 * Set by modelChosen; adjustDone writes the dragged points into it, and onBitmapChosen checks
	 * it before treating a picked bitmap as input for matching.
	 */
	Model selectedModel = null;

	SynchMatrixListener synchMatrix;
	IOLogoView mfLogo;

	ScreenInfoLayout timeDisplay;
	/**
	 * The same zoom limits go to hairStyleView and to synchMatrix in init(), so the GL render and
	 * the overlay views clamp at the same factors.
	 */
	float mMaxZoom = 5.0f;
	float mMinZoom = 0.2f;
	/**
	 * False until the last steps of init(); while false, onActivityResult buffers its result and
	 * onBackPressed does nothing.
	 */
	boolean mActivityReady = false;

	/**
	 * Restored from the bundle; picks the loading animation instead of the logo in onCreate and
	 * gates the replay of a buffered activity result in restoreState.
	 */
	boolean mIsGettingPhoto;

	ImageView upgradeBtn;

	FrameLayout loaderOverlay;
	/**
	 * Current screen mode; after onCreate only gotoState assigns it, and only once the new mode's
	 * views are set up.
	 */
	ViewState	state = ViewState.init;

	/**
	 * Mode read from the bundle in onCreate; restoreState re-enters it once init() and the first
	 * model load are done.
	 */
	ViewState savedState = null;
	/**
	 * Counts show requests minus hide requests in showLoader, clamped so it never drops below
	 * zero.
	 */
	int loaderLevel = 0;
	AdmobInterstitialAd mAdmobInterstitial;
	SmartDrawerLayout mModiPageDrawer;

	/**
	 * The constant's name is the bundle key under which onSaveInstanceState stores the current
	 * ViewState name.
	 */
	enum SavingParams
	{
		CUR_STATE
	}

	/**
	 * onSaveInstanceState stores these names and onCreate restores them with valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant, so renaming a constant breaks
	 * restoring bundles saved under the old name.
	 */
	enum ViewState
	{
		init, newPhoto, main, addonView, photoView, painting, adjustView, camera, share, matching, matching_gallery, matching_camera
	}

	/**
	 * Passed as the item ids to bottomBar.addItem and handed back as the id argument of
	 * barPressed, which casts it back to this type.
	 */
	enum BarEnum
	{
		newPhoto, adjust, finalize, clear, extras
	}

	OperationQueue operations;

	/**
	 * Logs the class of the view and then of each parent up to the root.
	 */
	public static void printParents(View v)
	{
		Log.d(TAG, "==== " + v.getClass().getCanonicalName() + "====");
		ViewParent p = v.getParent();
		while (p != null)
		{
			Log.d(TAG, p.getClass().getCanonicalName());
			p = p.getParent();
		}
	}

	/**
	 * Sizes the bar from the screen: height is 0.8 × ppc × factor and text is 10 × factor, with
	 * factor 1.5 when screenSize exceeds 17, else 1; e.g. ppc 100 gives 80 px and 10 on a small
	 * screen, 120 px and 15 on a large one. The separator background takes the item count, so
	 * items must be added before this runs.
	 */
	public static void styleBarMenu(BarMenu bar) throws IOException
	{
		float sizefactor = 1;
		if (DeviceInfo.screenSize() > 17.0)
		{
			sizefactor = 1.5f;
		}

		{
			ViewGroup.LayoutParams p = bar.getLayoutParams();
			p.height = (int) (DeviceInfo.ppc() * 0.8 * sizefactor);
		}

		bar.setTextSize(10 * sizefactor);

		Bitmap on = BitmapUtils.decode("asset://libs/barmenu/bg.png", null, false, -1);
		Drawable back = new SeparatorDrawable(AppKeys.getContext().getResources(), on, on, bar.getItemCount());
		bar.setBackgroundDrawable(back);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mActivityReady = false;
		// Passed to hairChooserView.setAskForUpdate in init().
		mIsCleanLaunch = (savedInstanceState == null);

		if (savedInstanceState == null)
		{
			mIsCleanLaunch = true;
			mIsGettingPhoto = false;
		}
		else
		{
			mIsGettingPhoto = savedInstanceState.getBoolean(INSTANCE_STATE_GETTING_PHOTO, false);
			// The state is saved only once init() has run.
			String curState = savedInstanceState.getString(SavingParams.CUR_STATE.name());
			if (curState != null)
				savedState = ViewState.valueOf( curState );
		}

		jniHelper = JNIHelper.init(this);

		flurry = new Flurry(this);
		// The activity listens to the queue's status, so onStartedRunning and onFinishedRunning
		// show and hide the loader around each background run.
		operations = new OperationQueue();
		operations.addStatusListener(this);

		RequestCodes.registerWith(this);

		// SCREEN_ORIENTATION_SENSOR_PORTRAIT exists from API level 9; older devices get the fixed
		// portrait orientation.
		if (DeviceInfo.getAPILevel() >= 9)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		state = ViewState.init;

		// Covers the content view until init() finishes; a return from a photo pick shows the
		// loading animation instead of the logo.
		mfLogo = new IOLogoView(this, findViewById(android.R.id.content));
		if (mIsGettingPhoto)
			mfLogo.showDefaultLoading();
		else
			mfLogo.showDefaultLogo();

		// init() is started from here, 50 ms after the logo first draws, and is the only place the
		// views are built, so no other method may touch them before it has run.
		mfLogo.delegate = new IOLogoView.Delegate()
		{
			@Override
			public void onFirstDraw(IOLogoView caller)
			{
				// wait for a bit, to make sure that the ui has really been
				// made
				mfLogo.postDelayed(new Runnable()
				{
					public void run()
					{
						init();
					}
				}, 50);
			}

			public void onFadeOutStart(IOLogoView caller)
			{

				Log.d(TAG, "Fade out logo started");
			}

			public void onFadeOutDone(IOLogoView caller)
			{
				Log.d(TAG, "Logo completely fade out");
			}
		};

		// The application object, when it listens for signals, receives all of this activity's
		// signals too.
		if( getApplication() instanceof SignalManager.SignalListener) {
			getSignals().registerAll((SignalManager.SignalListener)getApplication());
		}

	}
	
	/**
	 * Writes nothing until init() has created newPhotoLayout; after that it saves whether a photo
	 * pick is in progress and the current mode's name.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(newPhotoLayout!=null) {
			boolean isGetting = newPhotoLayout.isGettingPhoto();
			outState.putBoolean(INSTANCE_STATE_GETTING_PHOTO, isGetting);
			Log.d(TAG, "onSaveInstanceState - getting photo? "+isGetting);
			outState.putString(SavingParams.CUR_STATE.name(), state.name());
		}

	}

	/**
	 * A resume while in the camera (mirror) mode hides the camera and drops back to addonView. Any
	 * purchase hides the banner ad, owning everything hides the upgrade button, and the delayed
	 * invalidate after 300 ms repaints the content, extras bar and chooser, including
	 * hairChooserView.wheels[2], so the chooser must hold at least three wheels.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Log.d(TAG, "onResume");

		if (state == ViewState.camera)
		{
			hideCamera();
			gotoState(ViewState.addonView);
		}

		if (UpgradeActivity.hasEverything() && upgradeBtn != null)
		{
			upgradeBtn.setVisibility(View.GONE);
		}

		if (UpgradeActivity.hasSomething())
		{
			View ad = findViewById(R.id.adView);
			if (ad != null)
				ad.setVisibility(View.GONE);
		}

		if (hairChooserView != null)
			hairChooserView.updateStars();

		ThreadUtils.getMainHandler().postDelayed(new Runnable()
		{
			public void run()
			{
				findViewById(android.R.id.content).postInvalidate();
				if (extrasBar != null)
					extrasBar.postInvalidate();
				if (hairChooserView != null)
				{
					hairChooserView.postInvalidate();
					hairChooserView.wheels[2].postInvalidate();
				}
			}
		}, 300);

	}

	

	/**
	 * Before init() is done only the latest result is kept, each call replacing the previous
	 * backup; restoreState replays it later.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult Called! request code: "+requestCode);
		
		if( ! mActivityReady) {	// keep the result until init() is done
			mActivityResultBackup = new ActivityResultBackup();
			mActivityResultBackup.requestCode = requestCode;
			mActivityResultBackup.resultCode = resultCode;
			mActivityResultBackup.data = data;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			// a match pick that brought no picture leaves matching, as cancelling its dialog does
			if (state == ViewState.matching) gotoState(ViewState.main);
		}

	}
	
	/**
	 * Holds the three onActivityResult arguments until restoreState can replay them.
	 */
	static class ActivityResultBackup {
		int requestCode;
		int resultCode;
		Intent data;
	}

	// done in the UI thread
	public void init()
	{
		// Builds the whole UI on the UI thread, finding every view before the first gotoState
		// because the state switch touches nearly all of them. Any asset failure for the bottom
		// bar finishes the activity and returns early, leaving mActivityReady false.
		setContentView(R.layout.activity_hair);
		mfLogo.forceFront();
		mfLogo.bringToFront();

		bottomBar = (BarMenu)WidgetManager.findViewById(this, R.id.barMenu);
		// Text size is ceil(ppc × 0.14) + 1, e.g. ppc 100 gives 15; styleBarMenu below then sets
		// its own size.
		bottomBar.setTextSize((float) Math.ceil(DeviceInfo.ppc() * 0.14) + 1);

		

		// Items are added in BarEnum order; styleBarMenu needs them present because its background
		// is built from the item count.
		try{
			bottomBar.addItem("asset://libs/barmenu/newphoto.png", "New Photo", BarEnum.newPhoto);
			bottomBar.addItem("asset://libs/barmenu/adjust.png", "Adjust", BarEnum.adjust);
			bottomBar.addItem("asset://libs/barmenu/finalize.png", "Finalize", BarEnum.finalize);
			bottomBar.addItem("asset://libs/barmenu/clear.png", "Clear", BarEnum.clear);
			bottomBar.addItem("asset://libs/barmenu/extras.png", "Extras", BarEnum.extras);
		}
		catch (java.io.IOException x){

			Log.e(TAG,"Could not load menu items. Exiting");
			finish();
			return;
		}
		// One ppc tall here; styleBarMenu below overwrites this with 0.8 × ppc × factor.
		bottomBar.getLayoutParams().height = (int) (1 * DeviceInfo.ppc());
		bottomBar.rowReady();
		bottomBar.delegate = this;

		try
		{
			styleBarMenu(bottomBar);
		}
		catch (IOException e)
		{
			finish();
			return;
		}

		WidgetManager.makeWidget(bottomBar);

		newPhotoLayout = (NewPhotoLayout)WidgetManager.findViewById(this, R.id.newPhotoLayout);
		getSignals().registerAll(newPhotoLayout);
		newPhotoLayout.setDelegate(this);
		newPhotoLayout.activity = this;

		Log.d(TAG, "onCreate done");

		hairChooserView = (HairChooserView)WidgetManager.findViewById(this, R.id.hairChooser);
		hairChooserView.setAskForUpdate(mIsCleanLaunch);
		printParents(hairChooserView);
		hairChooserView.delegate = this;
		getSignals().registerAll(hairChooserView);

		// Created in code and stretched to fill its container; the activity is both its GL
		// delegate (onRender, onRenderBegan) and its hairstyle delegate.
		hairStyleView = new HairStyleView(this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.MATCH_PARENT);

		hairStyleView.setLayoutParams(params);
		hairStyleView.setMaxZoom(mMaxZoom);
		hairStyleView.setMinZoom(mMinZoom);

		hairStyleViewContainer = (ViewGroup)WidgetManager.findViewById(this, R.id.hairStyleViewContainer);
		hairStyleViewContainer.addView(hairStyleView);

		getSignals().registerAll(hairStyleView);

		hairStyleView.setglViewDelegate(this);
		hairStyleView.setHairStyleDelegate(this);

		loaderOverlay = (FrameLayout)WidgetManager.findViewById(this, R.id.loader);

		progressBar = (ProgressBar)WidgetManager.findViewById(this, R.id.update_progress);
		// Determinate 0 to 100 bar, driven by onUpdateProgressChanged.
		SimpleProgressDrawable pdrawable = new SimpleProgressDrawable();
		pdrawable.setBackgroundColor(Color.DKGRAY);
		pdrawable.setFgColor(Color.WHITE);

		progressBar.setProgressDrawable(pdrawable);
		progressBar.setBackgroundDrawable(null);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setIndeterminate(false);
		progressBar.setIndeterminateDrawable(null);
		progressBar.setMinimumHeight(0);

		extrasBar = (ExtraBar)WidgetManager.findViewById(this, R.id.extraScroll);
		extrasBar.activity = this;
		extrasBar.setAddonDelegate(this);
		// Hidden until gotoState enters addonView or photoView.
		extrasBar.setVisibility(View.GONE);
		extrasBar.delegate = this;


		painter = (BitmapPaintView)WidgetManager.findViewById(this, R.id.painter);

		addonView = (BitmapView)WidgetManager.findViewById(this, R.id.addonView);

		// Draws the accessory items over the photo; any item change requests a render, because the
		// items' matrices reach the GL view only through UpdateAddonsRunner at the start of each
		// render.
		addonViewDrawable = new ItemDisplay(getResources());
		addonViewDrawable.setOnChangedListener(new ItemDisplay.OnChangedListener(){
			@Override
            public void OnChanged(ItemDisplay item)
			{
				hairStyleView.requestRender();
            }});
		addonView.setDrawable(addonViewDrawable);
		addonView.setOnTouchListener(addonViewDrawable);
		// Pan or zoom on the addon view is copied to its drawable and, outside a render pass, into
		// the GL view's inner matrix.
		addonView.setOnMatrixChangedListener(new ScrollZoomView.OnMatrixChangedListener(){
			@Override
        	public void onMatrixChanged(ScrollZoomView who, Matrix matrix)
			{
				addonViewDrawable.setMatrix(matrix);
				if (setHairstyleMatrix) hairStyleView.setInnerMatrix(matrix);
        	}});

		addonViewDrawable.setOnItemRemovedListener(this);

		photoView = (PhotosDisplay)WidgetManager.findViewById(this, R.id.photoDisplay);
		photoView.setActivity(this);
		// Static field, so it sets the default frame image for every PhotosDisplay.
		PhotosDisplay.defaultFile = "asset://libs/polarbg.png";

		adjustView = (DotView)WidgetManager.findViewById(this, R.id.dotView);

		adjustContainer = (ViewGroup)WidgetManager.findViewById(this, R.id.dotViewContainer);

		BannerImage sample = (BannerImage)WidgetManager.findViewById(this, R.id.sampleImage);

		adjustView.delegate = this;

		sample.setImageResource(R.drawable.sample);

		// Ties the four overlay views together so one matrix change is applied to all of them;
		// onRender feeds it the GL view's transform.
		SynchMatrixListener syncho = new SynchMatrixListener();
		syncho.add(addonView);
		syncho.add(painter);
		syncho.add(photoView);
		syncho.add(adjustView);

		synchMatrix = syncho;
		synchMatrix.setMaxZoom(mMaxZoom);
		synchMatrix.setMinZoom(mMinZoom);

		// With loaderLevel at 0 this keeps the counter at 0 and hides the overlay once the render
		// queue has run.
		showLoader(false);
		// Touch stays off until a mode turns it on: adjustView for the dot view, painting for the
		// painter.
		addonView.enableTouchEvent(false);
		photoView.enableTouchEvent(false);
		painter.enableTouchEvent(false);

		// Clock overlay attached to the painter; 0x88000000 is black at alpha 0x88, and it stays
		// hidden until onTimeDisplay toggles it.
		timeDisplay = new ScreenInfoLayout(this);
		timeDisplay.attach(painter);

		TimeDisplayLayout time = new TimeDisplayLayout(this);
		timeDisplay.addView(time);
		timeDisplay.wrapContent();
		timeDisplay.setBackgroundColor(0x88000000);
		int pad = DeviceInfo.dpToPixels(4);
		timeDisplay.setPadding(pad, pad, pad, pad);
		timeDisplay.fixSize();

		timeDisplay.setVisibility(ScreenInfoLayout.GONE);

		cameraInfo = new ScreenInfoLayout(this);
		cameraInfo.attach(painter);
		cameraInfo.wrapContent();

		// The camera preview lives inside cameraInfo; with preview frames requested, each frame
		// arrives in onPreviewFrame and is forwarded to the GL view.
		cameraView = new CameraView(this);
		cameraView.b1Pixel = true;
		cameraView.delegate = this;
		cameraView.bRequestPreviewFrames = true;
		getSignals().registerAll(cameraView);
		cameraInfo.addView(cameraView);

		cameraInfo.setVisibility(ScreenInfoLayout.GONE);


		ActivitySignals.registerAllChildren(this, getSignals());

		// Enters matching before the popup appears, so a bitmap picked from it goes down the
		// matching branch of onBitmapChosen; cancelling the popup returns to main.
		matchingButton = (Button)findViewById(R.id.activity_hair_matching_btn);
		matchingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoState(ViewState.matching);
				newPhotoLayout.matchingPopup(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						gotoState(ViewState.main);
					}
				});

			}
		});

		setupUpgradeBtn();

		setupModiPage();


		shareTab = (ShareTab)WidgetManager.findViewById(this, R.id.shareTab);
		shareTab.activity = this;
		shareTab.delegate = this;
		initBeforeAfter();

		// final State
		gotoState(ViewState.newPhoto);
		newPhotoLayout.modelChosen(0);
		
		UpgradeActivity.initializePurchases(this);

		// hide the loading screen
		showLoader(false);

		mfLogo.bringToFront();

		// Runs once the render thread reaches this point in its queue; mfLogo is null afterwards.
		hairStyleView.postOnRenderThread(new Runnable(){
			@Override
			public void run() {
				mfLogo.doneIniting();
				mfLogo = null;
				}});

		// Banner and interstitial ads are set up only when nothing has been purchased; otherwise
		// mAdmobInterstitial stays null and finalizePressed skips it.
		if(!UpgradeActivity.hasSomething()) {
			setupAdmob();
		}

		Log.d(TAG, "Done initializing");

		// From here on onActivityResult forwards results directly instead of buffering them.
		mActivityReady = true;

		// The restored state and a buffered result wait, through the render queue as in
		// modelChosen, until the model set above has loaded: the share state renders it.
		hairStyleView.postOnRenderThread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						restoreState();
					}
				});
			}
		});
	}

	/**
	 * Re-enters the saved mode first, then replays a buffered result only if a photo pick was in
	 * progress and it returned RESULT_OK; the backup is dropped in every case.
	 */
	void restoreState()
	{
		if(savedState!=null) {
			gotoState(savedState);
		}

		if(mIsGettingPhoto && mActivityResultBackup!=null && mActivityResultBackup.resultCode == RESULT_OK) {
			Log.d(TAG,"Redo onActivityResult");
			onActivityResult(mActivityResultBackup.requestCode, mActivityResultBackup.resultCode, mActivityResultBackup.data);
		}
		mActivityResultBackup = null;
	}
	
	

	/**
	 * Turns off test mode, attaches the banner to R.id.adView and keeps the interstitial for
	 * finalizePressed.
	 */
	void setupAdmob() {
		AdmobUtils.disableTesting = true;
		AdmobUtils.setupBannerAd(this, R.id.adView);
		mAdmobInterstitial = AdmobUtils.setupInterstitial(this);
	}

	/**
	 * The drawer exists only for app stores other than the one excluded here; when mModiPageDrawer
	 * stays null, the menu key and back key fall through to their normal handling.
	 */
	void setupModiPage() {
		if (AppKeys.getShared().appStore != AppKeys.AppStore.SlideME) {
			ModiPageConfig config = new ModiPageConfig();

			config.appName = AppKeys.getAppName();
			// Grey at half alpha: each channel is 127 of 255.
			config.highlightColor = Color.argb(127,127,127,127);

			mModiPageDrawer = SmartDrawerLayout.basicSetup(this, config);

		}
	}

	/**
	 * A missing upgrade image is turned into a RuntimeException. The button is a square of 1.5 ×
	 * ppc, e.g. 150 px for ppc 100.
	 */
	public void setupUpgradeBtn()
	{
		upgradeBtn = (ImageView)findViewById(R.id.upgradeBtn);
		Bitmap upgrade = null;
		try
		{
			upgrade = BitmapUtils.decode("asset://libs/promo/upgrade.png", null, false, -1);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Could not load upgrade.png pic", e);
		}
		upgradeBtn.setImageBitmap(upgrade);
		int size = (int) Math.round(1.5 * DeviceInfo.ppc());
		ViewGroup.LayoutParams p = upgradeBtn.getLayoutParams();
		p.width = size;
		p.height = size;
		upgradeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startBuyActivity();
			}
		});

		// only touches in the lower-right triangle of the button are handled
		upgradeBtn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The touch is normalised to 0..1 of the view's size. Returning true consumes the
				// event before the view's own touch handling, so events with x + y > 1 never reach
				// the click listener and the rest do; e.g. (0.2, 0.3) sums to 0.5 and goes on to
				// the click listener, while (0.8, 0.6) sums to 1.4 and is consumed here.
				double x = event.getX();
				double y = event.getY();
				x /= v.getWidth();
				y /= v.getHeight();

				return (x + y > 1);
			}
		});

		if (UpgradeActivity.hasEverything() && upgradeBtn != null)
		{
			upgradeBtn.setVisibility(View.GONE);
		}
	}



	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG,"onDestroy called");
	}
	

	/**
	 * Android shows the options menu only when this returns true, so the menu exists only when
	 * Debug.feedBack is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		boolean used = false;
		if (Debug.feedBack)
		{
			getMenuInflater().inflate(R.menu.activity_hair, menu);
			used = true;

		}
		return used;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.idea)
		{
			IdeaActivity.start(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In matching mode with a model loaded, the bitmap is the input for matching. Otherwise a new
	 * Model gets default points on the operation queue's background thread, then becomes current
	 * on the UI thread and opens adjustView so the user can place the points; the queue's status
	 * callbacks cover this with the loader.
	 */
	@Override
	public void onBitmapChosen(NewPhotoLayout layout, final Bitmap bmp)
	{

		if (selectedModel != null && state == ViewState.matching)
		{
			gotoState(ViewState.matching_gallery);
			imageCaptured(bmp);

		}
		else
		{
			final Model model = new Model();
			operations.addOperation(new Runnable()
			{
				public void run()
				{
					model.bmp = bmp;
					model.defaultPoints(bmp);

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							modelChosen(model);
							gotoState(ViewState.adjustView);
						}
					});
				}
			}, 1.0, true);

			operations.runInBackground();
		}
	}

	/**
	 * Clears painting, accessories, photo frames and hair, then installs the model and resets the
	 * two dot curves: curve 0 starts at point 0 and curve 1 at point 1, matching how adjustDone
	 * copies them back.
	 */
	public void modelChosen(Model model)
	{
		clearAll();

		hairStyleView.setModel(model);
		gotoState(ViewState.main);
		selectedModel = model;
		adjustView.clear();
		adjustView.addCurve(model.points, 0, 1, false);
		adjustView.addCurve(model.points, 1, 5, false);
		beforeAfter.clear();
		// bitmapWidth and bitmapHeight are known only after the GL view has handled setModel, so
		// this waits on the render queue. If it runs off the UI thread it re-posts itself to the
		// UI thread and runs again there, where sizing the overlays is done.
		hairStyleView.postOnRenderThread(new Runnable(){
			public void run()
			{
				if (ThreadUtils.isUIThread())
				{
					addonView.setContentSize(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight);
					addonViewDrawable.setContentSize(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight);
					painter.allocate(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight);
					photoView.setContentSize(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight);
					adjustView.setContentSize(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight);
					// The dots are shown at the GL view's model scale; adjustDone writes them back
					// and then scales the model's points by 1 / modelScale, e.g. by 0.5 when
					// modelScale is 2.
					adjustView.scalePoints(hairStyleView.modelScale);
					addonView.fitContents();
					
					// Refreshes the thumbnail and, through gotoState(state, true), reapplies the
					// current mode's views.
					showBefore();
				}
				else
				{
					// retry
					runOnUiThread(this);
				}
			}
		});
	}

	@Override
	public void onModelChosen(NewPhotoLayout layout, Model model)
	{
		// modelChosen gets model.duplicate(), not the instance the layout passed in.
		modelChosen(model.duplicate());
	}

	public void onNewPhotoBtn()
	{
		if (newPhotoLayout.getVisibility() == View.VISIBLE)
			newPhotoLayout.setVisibility(View.GONE);
		else
			newPhotoLayout.setVisibility(View.VISIBLE);

	}

	public void startBuyActivity()
	{
		Intent browserIntent = new Intent(this, UpgradeActivity.class);
		startActivity(browserIntent);
		FlurryAgent.onEvent("store");
	}

	/**
	 * Precondition: selectedModel is set and curve 1 holds one dot for each model point after the
	 * first; point 0 comes from curve 0, points 1..n-1 from curve 1 in order. The GL view gets the
	 * points in display scale before the model is scaled back by 1 / modelScale. Called when
	 * leaving adjustView.
	 */
	public void adjustDone()
	{
		selectedModel.points[0].set(adjustView.getPoints(0)[0]);
		for (int i = 1; i < selectedModel.points.length; i++)
		{
			selectedModel.points[i].set(adjustView.getPoints(1)[i - 1]);
		}
		hairStyleView.setModelPoints(selectedModel.points);
		selectedModel.scalePoints(1.0 / hairStyleView.modelScale);
		if (Debug.savePoints) savePointsForDebug();

	}

	public void savePointsForDebug()
	{
		// The regex strips everything up to the last slash, e.g. "models/a/face.jpg" becomes
		// "face.jpg".
		String filename = selectedModel.fileName.replaceAll("^.*\\/", "");

		File storage = Environment.getExternalStorageDirectory();
		File pointFolder = new File(storage, "points");
		pointFolder.mkdir();
		File file = new File(pointFolder, filename);

		String data = selectedModel.fileName + "\n";
		Log.d(TAG, "saving model coords to " + file.toString());

		// Writes the model's file name, then one "<string>x,y</string>" line per point.
		for (int i = 0; i < selectedModel.points.length; i++)
		{
			Vectord2D v = selectedModel.points[i];
			String p = "<string>" + v.x + "," + v.y + "</string>";
			data += p + "\n";
		}

		boolean success = false;
		FileOutputStream stream = null;
		try
		{
			stream = new FileOutputStream(file);
			stream.write(data.getBytes("utf-8"));
			success = true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(stream);
		}

		// Any of the caught exceptions leaves success false and shows one dialog; the stream is
		// closed quietly either way.
		if (!success)
		{
			DialogUtils.showOk(this, "could not save model coords");
		}

	}

	public void gotoState(ViewState newState)
	{
		gotoState(newState, false);
	}

	/**
	 * Does nothing when the mode is unchanged unless forceUpdate is set; a forced call with the
	 * same mode skips the teardown and reruns the setup, which is how showBefore reapplies the
	 * current mode. state is assigned only after the setup, so code run from the setup still sees
	 * the old mode.
	 */
	public void gotoState(ViewState newState, boolean forceUpdate)
	{
		Log.d(TAG, "curState " + state + " newState " + newState);
		if (forceUpdate || newState != state)
		{

			// old state (before state)
			if (state != newState)
			{
				// Teardown is needed only for adjustView, painting and share; other modes leave
				// their views for the next mode's setup to overwrite.
				switch (state)
				{
				// Leaving adjust restores the bar, the upgrade button and the thumbnail, and
				// commits the dragged points through adjustDone.
				case adjustView:
					adjustView.setVisibility(DotView.GONE);
					adjustView.enableTouchEvent(false);
					adjustContainer.setVisibility(ViewGroup.GONE);
					upgradeBtn.setVisibility(View.VISIBLE);
					hairStyleView.gotoAdjustMode(false);
					bottomBar.setAllItemsEnabled(true);
					bottomBar.setText(bottomBar.getIndex(BarEnum.adjust), "Adjust");
					beforeAfter.show(true);

					adjustDone();

					break;
				case painting:
					painter.enableTouchEvent(false);
					break;
				case share:
					shareTab.setVisibility(ShareTab.GONE);
					break;
				}
			}

			// new state (gone to state)
			switch (newState)
			{

			// Both modes show the extras bar, let accessories and frames move, and lock hair
			// movement so drags go to the overlays.
			case addonView:
			case photoView:
			{
				extrasBar.setVisibility(ExtraBar.VISIBLE);
				hairChooserView.setVisibility(HairChooserView.GONE);
				addonViewDrawable.setAllowMovement(true);
				photoView.setAllowMovement(true);
				hairStyleView.setHairMoveEnabled(false);

				photoView.setVisibility(PhotosDisplay.VISIBLE);
				painter.setVisibility(BitmapPaintView.VISIBLE);
				addonView.setVisibility(BitmapView.VISIBLE);
				hairStyleView.showHair(true);
				showBefore(false);
			}
			break;
			// Only the adjust button stays enabled and it reads "Done"; pressing it again leaves
			// this mode through barPressed, which commits the points.
			case adjustView:
			{
				extrasBar.setVisibility(ExtraBar.GONE);
				extrasBar.showMain();
				hairChooserView.setVisibility(HairChooserView.GONE);
				newPhotoLayout.setVisibility(View.GONE);
				addonViewDrawable.setAllowMovement(false);
				photoView.setAllowMovement(false);
				hairStyleView.setHairMoveEnabled(true);
				adjustView.setVisibility(DotView.VISIBLE);
				adjustView.enableTouchEvent(true);
				adjustContainer.setVisibility(ViewGroup.VISIBLE);
				photoView.setVisibility(PhotosDisplay.GONE);
				painter.setVisibility(BitmapPaintView.GONE);
				addonView.setVisibility(BitmapView.GONE);

				upgradeBtn.setVisibility(View.GONE);
				hairStyleView.gotoAdjustMode(true);
				bottomBar.setAllItemsEnabled(false);
				bottomBar.setItemEnabled(bottomBar.getIndex(BarEnum.adjust), true);
				bottomBar.setText(bottomBar.getIndex(BarEnum.adjust), "Done");
				beforeAfter.show(false);
			}
			break;

			// Only shows the new-photo layout over the current views and sets the movement flags;
			// other views keep what the last mode set.
			case newPhoto:
			{
				newPhotoLayout.setVisibility(NewPhotoLayout.VISIBLE);
				hairChooserView.setVisibility(HairChooserView.GONE);
				addonViewDrawable.setAllowMovement(true);
				photoView.setAllowMovement(false);
			}
			break;
			case painting:
			{
				painter.enableTouchEvent(true);
				photoView.setAllowMovement(false);
				addonViewDrawable.setAllowMovement(false);
				hairStyleView.showHair(true);
				showBefore(false);
			}
			break;

			// Both bitmaps are rendered at this moment; the matching button stays hidden until the
			// default branch shows it again.
			case share:
			{
				shareTab.setVisibility(ShareTab.VISIBLE);
				shareTab.setBitmaps(getBeforeBitmap(), getFinalBitmap());
				matchingButton.setVisibility(View.GONE);
			}
				break;
			// No view changes: matching only waits for the popup's choice of gallery or camera.
			case matching:
				break;

			case matching_gallery:
				photoView.setAllowMovement(false);
				addonViewDrawable.setAllowMovement(false);
				hairChooserView.setVisibility(HairChooserView.GONE);
				break;

			// Same camera setup as the mirror mode, but with the capture control shown and a
			// different value to jniEnableCameraMove.
			case matching_camera:
				cameraInfo.setVisibility(ScreenInfoLayout.VISIBLE);
				photoView.setAllowMovement(false);
				addonViewDrawable.setAllowMovement(false);

				cameraInfo.bringToFront();

				hairStyleView.showCamera(true);
				hairStyleView.showCapture(true);
				hairChooserView.setVisibility(HairChooserView.GONE);
				hairStyleView.jniEnableCameraMove(0);
				break;

			case camera:
			{
				photoView.setAllowMovement(false);
				addonViewDrawable.setAllowMovement(false);
				cameraInfo.bringToFront();
				hairStyleView.showCamera(true);
				hairStyleView.showCapture(false);
				hairStyleView.jniEnableCameraMove(1);
			}
			break;

			// Covers main and init: hides the extras, adjust and share views, shows the chooser
			// and all overlays, and re-enables hair movement.
			default:
				// main
				extrasBar.setVisibility(ExtraBar.GONE);
				extrasBar.showMain();
				hairChooserView.setVisibility(HairChooserView.VISIBLE);
				newPhotoLayout.setVisibility(View.GONE);
				addonViewDrawable.setAllowMovement(false);
				photoView.setAllowMovement(false);
				hairStyleView.setHairMoveEnabled(true);
				photoView.setVisibility(PhotosDisplay.VISIBLE);
				painter.setVisibility(BitmapPaintView.VISIBLE);
				addonView.setVisibility(BitmapView.VISIBLE);
				adjustView.setVisibility(DotView.GONE);
				adjustView.enableTouchEvent(false);
				adjustContainer.setVisibility(ViewGroup.GONE);
				shareTab.setVisibility(ShareTab.GONE);
				hairStyleView.showHair(true);
				showBefore(false);
				beforeAfter.show(true);
				matchingButton.setVisibility(View.VISIBLE);
			}
			state = newState;
			Log.d(TAG, "state changed to " + state.toString());
		}

	}

	public void newPhotoPressed()
	{
		newPhotoLayout.easyPopup();

	}

	/**
	 * Returns a new ARGB bitmap the size of the model image that the caller owns; showBefore
	 * recycles it. createBitmap throws IllegalArgumentException for a zero width or height, which
	 * is why showBefore and showAfter check the size first.
	 */
	public Bitmap getBeforeBitmap()
	{

		Bitmap output = Bitmap.createBitmap(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight, Bitmap.Config.ARGB_8888);
		hairStyleView.renderBefore(output);
		return output;

	}

	/**
	 * Renders hair and accessories, then draws the photo frames and then the painting on top, so
	 * later layers cover earlier ones.
	 */
	public Bitmap getFinalBitmap()
	{

		Bitmap output = Bitmap.createBitmap(hairStyleView.bitmapWidth, hairStyleView.bitmapHeight, Bitmap.Config.ARGB_8888);
		hairStyleView.renderAfter(output);
		Canvas c = new Canvas(output);

		photoView.drawFinal(c);
		painter.drawBitmap(c);

		return output;
	}

	public void finalizePressed()
	{

		gotoState(ViewState.share);
		if (mAdmobInterstitial != null) {
			mAdmobInterstitial.showInterstitial();
		}
	}

	/**
	 * The id is the BarEnum given to addItem. Extras and adjust are toggles: extras by whether the
	 * extras bar is showing, adjust by whether the current mode is adjustView.
	 */
	@Override
	public void barPressed(BarMenu barMenu, BarButton button, Object id)
	{

		BarEnum which = (BarEnum)id;
		Log.d(TAG, "bar menu pressed " + which);
		switch (which)
		{
		case newPhoto:
			newPhotoPressed();
			break;
		case clear:
		{
			clearAll();
		}
			break;
		case extras:
		{
			if (extrasBar.getVisibility() == ExtraBar.GONE)
			{
				gotoState(ViewState.addonView);
			}
			else
			{
				gotoState(ViewState.main);
			}
		}
			break;
		case finalize:
		{
			finalizePressed();
		}
			break;

		case adjust:
		{
			if (state == ViewState.adjustView)
			{
				gotoState(ViewState.main);
			}
			else
			{
				gotoState(ViewState.adjustView);
			}
		}
			break;
		}
	}

	Button matchingButton;

	/**
	 * Showing takes effect at once; hiding goes through the render queue and then the UI thread,
	 * so the overlay stays up until render work posted earlier, such as setHair, has run. Called
	 * from the render thread as well, in which case the hide is posted once more before reaching
	 * the UI thread.
	 */
	public void showLoader(boolean show)
	{
		if (show)
			loaderLevel++;
		else
			loaderLevel--;
		if (loaderLevel < 0)
		{
			loaderLevel = 0;
		}

		final int val = (!show) ? ViewGroup.GONE : ViewGroup.VISIBLE;

		if (show)
		{
			loaderOverlay.setVisibility(val);
		}
		else
		{
			hairStyleView.postOnRenderThread(new Runnable(){
				public void run() {
					if (ThreadUtils.isUIThread())
					{
						loaderOverlay.setVisibility(ViewGroup.GONE);
					}
					else
					{
						runOnUiThread(this);
					}
				}});
		}
	}

	/**
	 * Returns true when the view ends up visible; an INVISIBLE view counts as hidden and is made
	 * VISIBLE.
	 */
	public static boolean toggleVisibility(View v)
	{

		boolean out = true;

		if (v.getVisibility() == View.VISIBLE)
		{
			v.setVisibility(View.GONE);
			out = false;
		}
		else
		{
			v.setVisibility(View.VISIBLE);
		}

		return out;
	}

	/**
	 * A null hair removes the hairstyle and hides the colour choices. The thumbnail is refreshed
	 * only after setHair has run on the render thread.
	 */
	public void onHairProcessed( final HairstylesData hair, final Bitmap front)
	{
		showLoader(true);

		hairStyleView.postOnRenderThread(new Runnable(){
			public void run() {
				hairStyleView.setHair(hairChooserView.hairHelper.hairManager, hair, front);
				showLoader(false);
				showBeforeUpdated();
				}});

		if (hair == null)
			hairChooserView.showColors(false);
		else
			hairChooserView.showColors(true);
	}

	/**
	 * A HairColorizer left by matching is used once: the style's front and alpha images are
	 * decoded, the mask is inverted, and the colorizer's output replaces the front image; then the
	 * field is cleared so the next selection uses no colorizer. clearAll calls this with a null
	 * hair, which removes the hairstyle.
	 */
	@Override
	public void onHairSelected(HairChooserView caller, final HairstylesData hair)
	{
		if (mHairColorizer != null)
		{
			Bitmap front = BitmapUtils.easyDecode(hairChooserView.hairHelper.hairManager.getHairImagePath(hair,
			    HairManager.ImageTypeEnum.front), Bitmap.Config.ARGB_8888, true);

			Bitmap alpha = BitmapUtils.easyDecode(hairChooserView.hairHelper.hairManager.getHairImagePath(hair,
			    HairManager.ImageTypeEnum.alpha), Bitmap.Config.ARGB_8888, true);

			GpuColorJNI.jniInvertHairMask(alpha);

			mHairColorizer.setUserHair(front, alpha);

			onHairProcessed(hair, mHairColorizer.output());

			mHairColorizer = null;
		}
		else
		{
			onHairProcessed(hair, null);
		}
	}

	@Override
	public void onHairColorSelected(HairChooserView view, final ColorData colorData)
	{
		// When a premium colour makes promoteFeature return true, the colour is not applied.
		if (colorData.premium && UpgradeActivity.promoteFeature(this, UpgradeActivity.SKU.haircolors))
		{
			// do nothing. locked
		}
		else
		{
			showLoader(true);

			hairStyleView.postOnRenderThread(new Runnable(){
				public void run() {
					
					hairStyleView.setHairColor(colorData);
					showLoader(false);
					showBeforeUpdated();

					}});

		}
	}

	/**
	 * The bar is shown for any value other than 100 and hidden at 100.
	 */
	@Override
	public void onUpdateProgressChanged(HairChooserView view, int progress) {

		Log.d(TAG, "Update progress: " + progress);

		progressBar.setProgress(progress);

		if( progress != 100 &&
				progressBar.getVisibility() !=  View.VISIBLE)
		progressBar.setVisibility(View.VISIBLE);

		if( progress == 100)
			progressBar.setVisibility(View.GONE);

	}

	/**
	 * The new item is added last to the overlay and hidden there, while the GL view draws it;
	 * overlay index i and GL addon index i refer to the same item, which onItemRemoved and
	 * UpdateAddonsRunner rely on.
	 */
	@Override
	public void onAddonSelected(AddonItemManager manager, Bitmap bmp, String sku)
	{
		if (UpgradeActivity.promoteFeature(this, sku))
		{
			return;
		}

		addonViewDrawable.setAllowMovement(true);
		addonViewDrawable.setSuperDimensions(addonView.getWidth(), addonView.getHeight());
		addonViewDrawable.addItem(bmp);
		addonViewDrawable.getItem(addonViewDrawable.getItemCount() - 1).setVisible(false);

		hairStyleView.addAddon(bmp);

		FlurryAgent.onEvent(sku);
	}

	@Override
	public void onItemRemoved(ItemDisplay itemDisplay, int pos)
	{
		hairStyleView.removeAddon(pos);
	}

	/**
	 * Reused on every render pass instead of allocating a new matrix each frame.
	 */
	Matrix matrix = new Matrix();
	float matrixVals[] = new float[9];

	/**
	 * Builds the bitmap-to-view transform as offset × scale × translate(0, -bitmapHeight), so (x,
	 * y) maps to (x × s + ox, (y - h) × s + oy); e.g. h 800, s 0.5, offset (10, 900) sends (0,
	 * 800) to (10, 900) and (0, 0) to (10, 500).
	 */
	@Override
	public void onRender(glView view)
	{
		setHairstyleMatrix = false;

		matrix.reset();

		matrix.preTranslate(hairStyleView.getXOffset(), hairStyleView.getYOffset());
		matrix.preScale(hairStyleView.getScale(), hairStyleView.getScale());
		matrix.preTranslate(0, -hairStyleView.bitmapHeight);

		synchMatrix.setMatrix(matrix);

		setHairstyleMatrix = true;
	}

	ActivityResultBackup mActivityResultBackup;
	static final String INSTANCE_STATE_GETTING_PHOTO = "getting_photo";
	HairColorizer mHairColorizer;
	PreviewRunnable previewRunnable;
	BeforeAfterThumb beforeAfter = null;

	/**
	 * Pushes each overlay item's 3×3 matrix into the GL view by index; it has its own matrix and
	 * array, so it does not share them with onRender.
	 */
	class UpdateAddonsRunner implements Runnable
	{
		Matrix matrix = new Matrix();
		float matrixVals[] = new float[9];

		public void run()
		{

			int n = addonViewDrawable.getItemCount();
			for (int i = 0; i < n; i++)
			{

				ItemDisplay.Item item = addonViewDrawable.getItem(i);
				item.getMatrix(matrix);
				matrix.getValues(matrixVals);
				float[] vals = matrixVals;

				hairStyleView.jniSetAddonMatrixVals(i, vals[0], vals[1], vals[2], vals[3], vals[4], vals[5], vals[6], vals[7], vals[8]

				);
			}

		}
	}

	UpdateAddonsRunner updateAddonsRunner = new UpdateAddonsRunner();

	@Override
	public void onRenderBegan(glView view)
	{
		updateAddonsRunner.run();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The menu key opens the drawer on release, so the press is consumed too when a drawer
		// exists.
		if(keyCode == KeyEvent.KEYCODE_MENU && mModiPageDrawer != null) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event); 
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU && mModiPageDrawer != null) {
			mModiPageDrawer.openDrawer();
			return true;
		}
		
		return super.onKeyUp(keyCode, event); 
	}

	@Override
	public void onBackPressed()
	{

		// Back does nothing until init() has finished.
		if ( !mActivityReady ) {
			return;
		}

		// Listeners get the signal first; the checks below then run whatever they did.
		getSignals().signal("onBackPressed", null);

		if(mModiPageDrawer != null && mModiPageDrawer.isDrawerOpen()) {
			mModiPageDrawer.closeDrawer();
		} else {

			if (extrasBar == null)
			{
				super.onBackPressed();
			}
			else if (extrasBar.canGoBack())
			{
				extrasBar.onBackPressed();
				hideCamera();
			}
			else if (extrasBar.getVisibility() != ExtraBar.VISIBLE && ViewState.main == state)
			{
				// Asks to exit only from main with the extras bar hidden; in any other mode back
				// returns to main.
				DialogUtils.askExit(this);
			}
			else
			{
				gotoState(ViewState.main);
			}

		}
	}

	@Override
	public void onColorSelected(ExtraBar bar, int color, int size)
	{
		// Size index 0, 1 and 2 map to 2, 4 and 8 dp in pixels, any other index to 4 dp.
		switch (size)
		{
		case 0:
			size = DeviceInfo.dpToPixels(2);
			break;
		case 1:
			size = DeviceInfo.dpToPixels(4);
			break;
		case 2:
			size = DeviceInfo.dpToPixels(8);
			break;
		default:
			size = DeviceInfo.dpToPixels(4);
			break;
		}

		gotoState(ViewState.painting);
		boolean erase = false;
		// A colour value of 0 switches to eraser with double the brush size, e.g. index 1 erases
		// with 8 dp.
		if (color == 0)
		{
			erase = true;
		}

		if (erase) size *= 2;

		painter.setErase(erase);
		painter.setBrushColor(color);
		painter.setBrushSize(size);

	}

	/**
	 * The parameter state shadows the field, so this.state is the activity's mode. A locked
	 * painting mode returns false; every other path returns true. Leaving painting for accessories
	 * or idle while the extras bar shows returns to addonView, and the camera is hidden on every
	 * path that returns true.
	 */
	@Override
	public boolean onStateChanged(ExtraBar bar, ExtraBar.StateEnum state)
	{

		if (state == ExtraBar.StateEnum.painting)
		{
			if (UpgradeActivity.promoteFeature(this, UpgradeActivity.SKU.crayons))
			{
				return false;
			}
			else
			{
				gotoState(ViewState.painting);
				FlurryAgent.onEvent("crayons");
			}
		}
		else
		{
			painter.enableTouchEvent(false);
		}

		if (this.state == ViewState.painting && extrasBar.getVisibility() == ExtraBar.VISIBLE
		    && (state == ExtraBar.StateEnum.accessories || state == ExtraBar.StateEnum.idle))
		{
			gotoState(ViewState.addonView);
		}

		hideCamera();

		return true;
	}

	@Override
	public void onTimeDisplay(ExtraBar bar)
	{
		// Centring is posted 1 ms later so the overlay has been laid out after becoming visible.
		if (toggleVisibility(timeDisplay))
		{
			FlurryAgent.onEvent("show_time");
			timeDisplay.bringToFront();
			timeDisplay.postDelayed(new Runnable()
			{
				public void run()
				{
					timeDisplay.center();
				}
			}, 1);
		}
	}

	@Override
	public void onPolarClick(ExtraBar bar)
	{
		// Runs only when the pictures feature is not promoted: adds a frame and switches to
		// photoView so it can be moved.
		if (!UpgradeActivity.promoteFeature(this, UpgradeActivity.SKU.pictures))
		{

			hideCamera();
			photoView.add();

			gotoState(ViewState.photoView);
			FlurryAgent.onEvent("polaroid");
		}

	}

	@Override
	public void onPostItClick(ExtraBar bar)
	{

	}

	/**
	 * Camera 0 is rotated by 180 degrees without flipping; any other camera is flipped without
	 * rotating.
	 */
	public void updateCamera()
	{
		if (cameraView.getCameraNumber() != 0)
		{
			hairStyleView.cameraFlip(true);
			hairStyleView.cameraRotate180(false);
		}
		else
		{
			hairStyleView.cameraFlip(false);
			hairStyleView.cameraRotate180(true);
		}
	}

	void hideCamera()
	{
		// cameraInfo is created in init(), so this is a no-op before then.
		if (cameraInfo != null)
		{
			cameraInfo.setVisibility(ScreenInfoLayout.GONE);
			hairStyleView.showCamera(false);
		}
	}

	/**
	 * Resets every layer the user added and removes the hairstyle through onHairSelected(null,
	 * null).
	 */
	void clearAll()
	{
		painter.clearAll();
		addonViewDrawable.clear();
		photoView.clearAll();
		onHairSelected(null, null);
		hideCamera();
		timeDisplay.setVisibility(ScreenInfoLayout.GONE);
	}

	/**
	 * The before/after thumbnail: tapping it swaps which of the two it shows, and showingAfter
	 * records which bitmap was set last.
	 */
	static class BeforeAfterThumb implements View.OnClickListener
	{
		LinearLayout layout;
		ImageView image;

		TextView text;
		HairActivity activity;

		boolean showingAfter = false;

		public BeforeAfterThumb(HairActivity hostActivity, LinearLayout layoutView, ImageView imageView, TextView textView)
		{
			layout = layoutView;
			image = imageView;
			text = textView;
			activity = hostActivity;

			// Width is 50 dp plus 12 × screenSize / 14 dp, e.g. 56 dp for screenSize 7; the text
			// is 10 × screenSize / 14 with a floor of 9, so 9 for that screen.
			int size = DeviceInfo.dpToPixels(50);

			size += DeviceInfo.dpToPixels(12 * DeviceInfo.screenSize() / 14.0);

			float t = 10;
			t *= DeviceInfo.screenSize() / 14.0;

			if (t < 9) t = 9;

			text.setTextSize(t);

			layout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			image.getLayoutParams().width = size;
			// The later assignment holds: height ends as 1.3 × width.
			image.getLayoutParams().height = (int) Math.round(size * 1.618033988749895);
			image.getLayoutParams().height = (int) Math.round(size * 1.3);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);

			Drawable drawable = activity.getResources().getDrawable(R.drawable.bfpolar);
			drawable = ButtonDrawable.layerOnTop(drawable);
			layout.setBackgroundDrawable(drawable);
			layout.setOnClickListener(this);

			// Integer arithmetic scales 14 dp by size / 65 dp; at density 2 with size 112 px, 28 ×
			// 112 / 130 gives 24 px.
			int padding = DeviceInfo.dpToPixels(14.0) * size / DeviceInfo.dpToPixels(65.0);
			layout.setPadding(padding, padding, padding, padding);

		}

		public void show()
		{
			show(true);
		}

		public void clear()
		{
			image.setImageDrawable(null);
		}

		public void show(boolean show)
		{
			if (show)
			{
				layout.setVisibility(View.VISIBLE);
			}
			else
			{
				layout.setVisibility(View.GONE);
			}
		}

		public void setAfter(Bitmap bmp)
		{
			image.setImageBitmap(bmp);
			text.setText("AFTER");
			showingAfter = true;
		}

		public void setBefore(Bitmap bmp)
		{
			image.setImageBitmap(bmp);
			text.setText("BEFORE");
			showingAfter = false;
		}

		/**
		 * False when no image is set, so after clear() the next showBefore renders a fresh
		 * thumbnail.
		 */
		public boolean isShowingBefore()
		{
			return !showingAfter && image.getDrawable() != null;
		}

		public boolean isCleared()
		{
			return image.getDrawable() == null;
		}

		public int getImageWidth()
		{
			return image.getWidth();
		}

		public int getImageHeight()
		{
			return image.getHeight();
		}

		@Override
		public void onClick(View v)
		{
			if (showingAfter)
			{
				activity.showBefore();
			}
			else
			{
				activity.showAfter();
			}
		}
	}

	/**
	 * Draws the input across the thumb's full width and derives the drawn height from its aspect,
	 * so taller content is cut at the bottom; e.g. a 600×800 input in a 100×100 thumb is drawn 133
	 * rows tall and the lower 33 rows fall outside.
	 */
	public static Bitmap scaleBmp(Bitmap in, int width, int height)
	{

		Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(thumb);

		double aspect = in.getWidth() / (double) in.getHeight();

		height = (int) Math.round(thumb.getWidth() / aspect);
		RectF rect = new RectF(0, 0, thumb.getWidth(), height);

		canvas.drawBitmap(in, null, rect, null);

		return thumb;
	}

	/**
	 * Creates the thumbnail helper once; later calls keep the existing one.
	 */
	void initBeforeAfter()
	{
		if (beforeAfter == null)
		{

			beforeAfter = new BeforeAfterThumb(this, (LinearLayout) WidgetManager.findViewById(this, R.id.beforeAfterBtn),
			    (ImageView) WidgetManager.findViewById(this, R.id.beforeAfter), (TextView) WidgetManager.findViewById(this, R.id.beforeAfterText));
		}
	}

	/**
	 * Puts the finished look in the thumbnail and hides hair, accessories, painting and frames, so
	 * the main view shows the plain photo. The full-size render is recycled once the thumbnail is
	 * drawn.
	 */
	public void showAfter()
	{
		initBeforeAfter();
		if (hairStyleView.bitmapHeight <= 0 || hairStyleView.bitmapWidth <= 0) return;
		Bitmap bmp = getFinalBitmap();
		double aspect = bmp.getWidth() / (double) bmp.getHeight();

		// leave the camera mirror before showing the result

		if (state == ViewState.camera)
		{
			hideCamera();
			gotoState(ViewState.addonView);
		}

		int width = beforeAfter.getImageWidth();
		if (width <= 0) width = DeviceInfo.dpToPixels(50);
		// Height follows the aspect but never exceeds the width, e.g. width 100 for a 600×800
		// image gives 133, capped at 100.
		int height = (int) Math.round(width / aspect);

		if (height > width) height = width;

		Bitmap thumb = scaleBmp(bmp, width, height);

		bmp.recycle();

		beforeAfter.setAfter(thumb);
		addonView.setVisibility(BitmapView.GONE);
		painter.setVisibility(BitmapPaintView.GONE);
		hairStyleView.showHair(false);

		photoView.setVisibility(PhotosDisplay.GONE);
	}

	public void showBefore()
	{
		showBefore(true);
	}

	/**
	 * Returns early without a model size or when the thumbnail already shows before. With
	 * stateChange it reapplies the current mode, or main from camera; gotoState calls this with
	 * false, which stops the two from calling each other again.
	 */
	public void showBefore(boolean stateChange)
	{
		if (hairStyleView.bitmapHeight <= 0 || hairStyleView.bitmapWidth <= 0) return;
		if (beforeAfter.isShowingBefore()) return;

		Bitmap bmp = getBeforeBitmap();
		double aspect = bmp.getWidth() / (double) bmp.getHeight();
		int width = beforeAfter.getImageWidth();
		if (width <= 0) width = DeviceInfo.dpToPixels(50);
		int height = (int) Math.round(width / aspect);

		if (height > width) height = width;

		Bitmap thumb = scaleBmp(bmp, width, height);

		bmp.recycle();


		beforeAfter.setBefore(thumb);

		beforeAfter.show();

		if (stateChange)
		{
			if (state == ViewState.camera)
			{
				gotoState(ViewState.main);
			}
			else
			{
				gotoState(state, true);
			}
		}

	}

	/**
	 * Render-thread callers get showBefore on the UI thread; UI-thread callers run it directly.
	 */
	public void showBeforeUpdated() {
		if (!ThreadUtils.isUIThread()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showBefore();
				}
			});
		} else {
			showBefore();
		}
	}

	/**
	 * Unlike isShowingBefore, this is true also when no thumbnail is set.
	 */
	public boolean isShowingBeforeThumb()
	{
		return !beforeAfter.showingAfter;
	}

	@Override
	public void onMatchingCameraChosen()
	{
		// Only the matching flow may open the capture camera; a call from any other mode is
		// ignored.
		if (state == ViewState.matching || state == ViewState.matching_gallery)
		{
			gotoState(ViewState.matching_camera);
			updateCamera();
		}

	}

	@Override
	public void onCameraDisplay(ExtraBar bar)
	{
		if (!UpgradeActivity.promoteFeature(this, UpgradeActivity.SKU.mirror))
		{
			// The camera overlay is toggled first, and its new visibility picks between entering
			// camera mode and returning to addonView.
			boolean show = toggleVisibility(cameraInfo);
			if (show)
			{
				gotoState(ViewState.camera);
				updateCamera();
				FlurryAgent.onEvent("mirror");
			}
			else
			{
				hairStyleView.showCamera(false);
				gotoState(ViewState.addonView);
			}
		}
	}

	@Override
	public HairstylesManager getHairstylesManager()
	{
		return hairChooserView.hairHelper.hairManager.getHairstylesManager();
	}

	/**
	 * Before the work, the task switches to main and shows a progress overlay whose returned
	 * runnable removes it. In the background, matching needs both face points and a mask;
	 * otherwise the result is null. On success the chooser is shuffled and a HairColorizer is
	 * prepared, which the onHairSelected call consumes; on failure a dialog says no hair was
	 * found. The overlay is removed and main re-entered on both paths.
	 */
	@Override
	public void imageCaptured(final Bitmap bmp) {

		BasicTask<Bitmap, HairstylesData> matchingTask = new BasicTask<Bitmap, HairstylesData>() {
			Runnable runnable;
			MatchingProcessor matchingProcessor;

			@Override
			protected void onPreExecute() {
				gotoState(ViewState.main);
				runnable = ProgressOverlay2.inView(HairActivity.this).addProcessingObject(null);
			};

			@Override
			protected HairstylesData doInBackground() {

				HairstylesData result = null;

				MainHairDetector hairDetector = new MainHairDetector(bmp, null);
				hairDetector.executeOnExecutor(null);

				FacePoints fps = hairDetector.getFacePoints();

				if (fps != null) {

					Bitmap mask = null;

					try {
						mask = hairDetector.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}

					if (mask != null) {

						matchingProcessor = new MatchingProcessor(fps);
						matchingProcessor.setMaskAndUserImage(mask, bmp);
						matchingProcessor.mDelegate = HairActivity.this;

						result = matchingProcessor.getMatchingHairstyle();
					}
				}

				return result;
			};

			protected void onPostExecute(HairstylesData result) {
				if (result != null) {
					hairChooserView.shuffle();
					mHairColorizer = new HairColorizer();
					mHairColorizer.updateSectorNum(matchingProcessor.getColorSectorNumRow(),
							matchingProcessor.getColorSectorNumColumn());
					mHairColorizer.color(matchingProcessor.getUserColorData());
					onHairSelected(null, result);

				} else {
					DialogUtils.showOk(HairActivity.this, "No Hair Detected!");

				}
				runnable.run();
				gotoState(ViewState.main);
			};

		};
		matchingTask.execute();
	}

	/**
	 * Carries one camera frame to the render thread; run() uploads it, drops the array reference,
	 * then calls super.run().
	 */
	class PreviewRunnable extends RunnableWaiter
	{
		byte[] data;
		int width, height;

		public void run()
		{
			hairStyleView.updateCamera(data, width, height);
			data = null;
			super.run();
		}
	}

	@Override
	public void previewFailed(CameraView camView)
	{

	}

	@Override
	public void willCapture()
	{
	}

	@Override
	public void cancelCapture()
	{
	}

	/**
	 * One runnable is reused for every frame; its fields are filled between lock() and
	 * unlockOnSignal(), around posting it to the render thread.
	 */
	@Override
	public void onPreviewFrame(byte[] data, int width, int height)
	{

		if (previewRunnable == null) previewRunnable = new PreviewRunnable();

		previewRunnable.lock();

		previewRunnable.data = data;
		previewRunnable.width = width;
		previewRunnable.height = height;

		hairStyleView.postOnRenderThread(previewRunnable);

		previewRunnable.unlockOnSignal();

	}

	@Override
	public void captureCamera()
	{
		cameraView.capture();
	}

	@Override
	public void switchCamera()
	{
		cameraView.nextCamera();
		updateCamera();
	}

	@Override
	public void onCloseButtonSelected()
	{

	}

	/**
	 * Only curve 0 gets a custom path, and only when a second curve exists. Half the x-extent of
	 * curve 1 sets the arc's half-width w: for curve 1 x from 100 to 300, w is 100, and a point
	 * (200, 50) gives a path from (100, 74) through control (150, 50) to (200, 50), then control
	 * (250, 50) to (300, 74).
	 */
	@Override
	public boolean curveUpdated(DotView dotView, int curveIndex, Curve curve, Path curvePath)
	{
		if (curveIndex == 1) return false;
		if (dotView.getCurvesCount() <= 1) return false;

		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;

		Vectord2D[] points = dotView.getPoints(1);
		for (int i = 0; i < points.length; i++)
		{
			if (points[i].x < minx) minx = points[i].x;
			if (points[i].x > maxx) maxx = points[i].x;
		}

		double w = maxx - minx;
		double scale = 0.24;

		w /= 2.0;

		points = curve.points;

		curvePath.moveTo((float) (points[0].x - w), (float) (points[0].y + w * scale));
		curvePath.quadTo((float) (points[0].x - w / 2.0), (float) (points[0].y), (float) (points[0].x), (float) (points[0].y));
		curvePath.quadTo((float) (points[0].x + w / 2.0), (float) (points[0].y), (float) (points[0].x + w), (float) (points[0].y + w * scale));

		return true;
	}

	@Override
	public void shareDone(ShareTab shareTab)
	{
		// Returns to main first, which hides the share tab, and then tells the tab to drop its
		// content.
		gotoState(ViewState.main);
		shareTab.setNull();
	}

	@Override
	public void onProgressChanged(OperationQueue queue, double progress) {

	}

	/**
	 * Paired with onStartedRunning, so each queue run adds one show request and one hide request
	 * to showLoader.
	 */
	@Override
	public void onFinishedRunning(OperationQueue queue, boolean good) {
		showLoader(false);
	}

	@Override
	public void onStartedRunning(OperationQueue queue) {
		showLoader(true);
	}
}
