/*
 * Shows hairstyle thumbnails as clickable image views split across the two child rows of a layout,
 * and reports clicks to a delegate with the chosen hairstyle data. update rebuilds the cached view
 * list from HairManager and shows every view. Filtering and shuffle only redistribute the cached
 * views, reading each view's tagged HairstylesData. Every layout pass clears both rows, balances
 * views between them, then appends the pad view to the first row and registers the layout for
 * scroll reloading.
 */
package com.selverel.hairstyles.common;

import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.data.HairManager;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HairViewManager {
	private static final String TAG = HairViewManager.class.getSimpleName();

	private Delegate delegate;

	ViewGroup mainLayout;
	ViewGroup row1;
	ViewGroup row2;
	HairManager hairManager;
	
	View padView = null;
	int padSize = 0;
	
	int imageSize;

	ArrayList<ImageView> hairViews = new ArrayList<ImageView>();
	
	public HairViewManager(LinearLayout _mainLayout, int size, HairstylesManager.Delegate del) {
		mainLayout = _mainLayout;
        
		// sanity check
		if (mainLayout.getChildCount() != 2) {
			throw new RuntimeException("wrong number of children " + mainLayout.getChildCount());
		}
		
		// the two rows
		row1 = (ViewGroup)mainLayout.getChildAt(0);
		row2 = (ViewGroup)mainLayout.getChildAt(1);
		// init stuff
		hairManager = new HairManager(del);

		
		// pad view
		padView = new View(row1.getContext());
		// The pad view starts with zero width and height; setPadSize changes only its width.
		padView.setLayoutParams(new LinearLayout.LayoutParams(padSize, 0));
		        
		// set up image sizes
		imageSize = (int)(DeviceInfo.ppc() * 1.0);
		
		imageSize = size;
	}
	
	public static interface Delegate {
		public void onHairSelected(HairViewManager manager, HairstylesData hair);
	}
	
	public void setDelegate(Delegate del) {
		this.delegate = del;
	}
	
	public void update() {
		row1.removeAllViews();
		row2.removeAllViews();

		// make the image views
		hairViews.clear();
		ArrayList<HairstylesData> dataArray = hairManager.getHairstylesData();
		for (HairstylesData data : dataArray) {
			hairViews.add(makeImageView(data.HairStyleId));
		}
		// Views are created in data order and then reversed, so the last data item appears first.
		Collections.reverse(hairViews);

		// show them all to start
		showAll();
	}

	public HairstylesManager getDatabase() {
		return hairManager.getHairstylesManager();
	}
	
	public ImageView makeImageView(final int hairstyleId) {
		Log.d(TAG, "Making image view for " + hairstyleId);
		ReloadableBitmapDrawable drawable = new ReloadableBitmapDrawable(hairManager.getHairImagePath(hairstyleId, HairManager.ImageTypeEnum.thumb));
		ImageView iview = new ImageView(row1.getContext());

		LayerDrawable ldrawable = ButtonDrawable.layerOnTop(drawable);
		iview.setImageDrawable(ldrawable);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
		params.rightMargin = params.bottomMargin = DeviceInfo.dpToPixels(5);
		iview.setLayoutParams(params);
		iview.setClickable(true);
		iview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hairSelected(hairstyleId);
			}
		});
		// The tag is what getHair reads for filtering and sorting.
		iview.setTag(hairManager.getHair(hairstyleId));
		
		// fit the max dimension and crop
		iview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return iview;
	}
	
	public static HairstylesData getHair(View v) {
		Object obj = v.getTag();
		// Any other tag type, or no tag, yields null.
		obj = obj instanceof HairstylesData ? obj : null;
		return (HairstylesData)obj;
	}
	
	// hair selected, notify observer
	public void hairSelected(int hairstyleId) {
		HairstylesData item = hairManager.getHair(hairstyleId);
		if (delegate != null) {
			delegate.onHairSelected(this, item);
		}
	}
	
	public void setPadSize(int size) {
		ViewGroup.LayoutParams params = padView.getLayoutParams();
		padSize = size;
		// Height stays 0, so the pad adds only horizontal space at the end of the first row.
		params.width = size;
		params.height = 0;
		padView.setLayoutParams(params);
	}

	/**
	 * Show all the hair
	 */
	public void showAll() {
		// Rows are cleared first because each cached view, and the pad view, can have only one
		// parent.
		clearRows();
		// set up rows
		for (int i=0; i<hairViews.size(); ++i) {
			showHair(hairViews.get(i));
		}
		doneFilter();
	}
	
	private void clearRows() {
		row1.removeAllViews();
		row2.removeAllViews();
	}
	
	private void doneFilter() {
		// add pad view
		row1.addView(padView);
		// mark this as needing a scroll reload
		ReloadableBitmapDrawable.makeScrollReloadable(mainLayout);
	}
	
	private void doneShuffle() {
		// add pad view
		row1.addView(padView);
		// mark this as needing a scroll reload
		ReloadableBitmapDrawable.makeScrollReloadable(mainLayout);
	}
	
	/**
	 * Helper to show the hair item in the appropriate row
	 * @param view
	 */
	public void showHair(ImageView view) {
		// Ties go to the first row. Counts (0,0) go to row 1, (1,0) to row 2 and (1,1) to row 1,
		// so five views split 3 and 2.
		if (row2.getChildCount() >= row1.getChildCount()) {
			row1.addView(view);
		} else {
			row2.addView(view);
		}
	}
	
	/**
	 * Filter views by color
	 * @param hairColor
	 */
	public void filter(HairstylesData.HairColorEnum hairColor) {
		clearRows();
		for (int i=0; i<hairViews.size(); ++i) {
			HairstylesData hair = getHair(hairViews.get(i));
			// Enum values are compared by identity; the filter keeps the current order of
			// hairViews.
			if (hair.color == hairColor) {
				showHair(hairViews.get(i));
			}
		}
		doneFilter();
	}
	
	/**
	 * filter views by size
	 * @param hairSize
	 */
	public void filter(HairstylesData.HairSizeEnum hairSize) {
		clearRows();
		for (int i=0; i<hairViews.size(); ++i) {
			HairstylesData hair = getHair(hairViews.get(i));
			if (hair.category == hairSize) {
				showHair(hairViews.get(i));
			}
		}
		doneFilter();
	}
	
	/** 
	 * Display in order depending on score
	 */
	public void shuffle() {
		clearRows();
		// sort
		Collections.sort(hairViews, new Comparator<ImageView>() {
			@Override
			public int compare(ImageView lhs, ImageView rhs) {
				HairstylesData lData = getHair(lhs);
				HairstylesData rData = getHair(rhs);
				return lData.score < rData.score ? -1 : lData.score > rData.score ? 1 : 0;
			}
		});
		// put in right order
		for (ImageView view : hairViews) {
			showHair(view);
		}
		doneShuffle();
	}
	
	
}
