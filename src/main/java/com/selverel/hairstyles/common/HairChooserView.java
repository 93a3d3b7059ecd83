/*
 * A FrameLayout that inflates the hair chooser layout, with three nested wheel menus and a strip
 * of hairstyle buttons, and sizes them from the screen metrics. During construction it parses
 * hairColor.plist from the assets into ColorData entries and builds one texture per color for the
 * outer wheel. It wires wheel clicks either to the HairViewManager's show-all and filter calls or
 * to its own Delegate. It also implements the HairViewManager and HairstylesManager callbacks,
 * forwarding selections and progress, and showing the update dialogs. hairColors is filled only by
 * loadHairDrawables, so getMatchingColor and hairColorSelected depend on construction having
 * finished.
 */
package com.selverel.hairstyles.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.selverel.haircolor.ColorData;
import com.selverel.haircolor.HistHandler;
import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.hairstyles.common.matching.color.ColorUtils;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.makeup.base.widgets.wheelmenu.ArcDrawable;
import com.selverel.makeup.base.widgets.wheelmenu.ButtonDrawable;
import com.selverel.makeup.base.widgets.wheelmenu.ImageArcDrawable;
import com.selverel.makeup.base.widgets.wheelmenu.StaticTextDrawable;
import com.selverel.makeup.base.widgets.wheelmenu.WheelDrawable;
import com.selverel.makeup.base.widgets.wheelmenu.WheelMenu;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HairChooserView extends FrameLayout implements HairViewManager.Delegate, HairstylesManager.Delegate, SignalManager.SignalListener 
{
    /**
     * Index 0 is the inner "all" wheel, 1 the filter ring and 2 the outer color ring; the
     * constructor sizes them to 0.3, 0.7 and 1.0 of buttonSize.
     */
    WheelMenu[] wheels = new WheelMenu[3];
    
    
    ViewGroup[] hairRows = {null,null};
    
    HairViewManager hairHelper;
    HorizontalScrollView scrollView;
    
    public static final String HAIR_COLORS_DIR = "libs/HairColors"; 

    public HairChooserView.Delegate delegate;

	public interface Delegate {
		public void onHairSelected(HairChooserView view, HairstylesData hair);
		public void onHairColorSelected(HairChooserView view, ColorData color);
		public void onUpdateProgressChanged(HairChooserView view,int progress);
	}

    
    /**
     * Stays at the float default 0 unless screenSize() exceeds 17, when it becomes 1.8 and
     * enlarges buttonSize.
     */
    float uiScale; // only set for tablets
    
    public HairChooserView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public HairChooserView(Context context) {
    	this(context, null, 0);
    }
    
	@TargetApi(11)
	public HairChooserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Forces software rendering for this view on API 11 and above; the TargetApi annotation
		// covers this guarded call.
		if(DeviceInfo.getAPILevel()>=11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		WidgetManager.makeWidget(this);
		
        LayoutInflater inflator = LayoutInflater.from(getContext());
        inflator.inflate(R.layout.layout_hairchooser,this,true);
        
        wheels[0] = (WheelMenu)WidgetManager.findViewById(this,R.id.wheelAll);
        wheels[1] = (WheelMenu)WidgetManager.findViewById(this,R.id.wheelFilter);
        wheels[2] = (WheelMenu)WidgetManager.findViewById(this,R.id.wheelColor);
        scrollView = (HorizontalScrollView)WidgetManager.findViewById(this,R.id.scrollView);
        hairRows[0] = (ViewGroup)WidgetManager.findViewById(this,R.id.hairRow1);
        hairRows[1] = (ViewGroup)WidgetManager.findViewById(this,R.id.hairRow2);

        //set scroll behavior
        float buttonSizeA = 2.5f*DeviceInfo.ppc(); //min size of a button - cm
        // Division binds before the mask, so half the smallest width is rounded down to an even
        // number: 1080 gives 540, and 722 gives 361 and then 360.
        float buttonSize = DeviceInfo.getSmallestWidth()/2 & ~1; //half of display size if possible
        float targetButtonSize = 2.5f*DeviceInfo.ppc(); //target button size
        float targetMargin = 0.3f; // as a fraction of buttonSize
        // On tablets the half-screen size is replaced by the fixed 2.5 cm target times uiScale, so
        // buttons do not grow with a large display.
        if (DeviceInfo.screenSize() > 17) { // if viewing on tablet
        	buttonSize = targetButtonSize; //make sure button is not too giant
        	uiScale = 1.8f;  
        	buttonSize *= uiScale;
        }
        // The margin is 30% of buttonSize, truncated: 540 gives 162 pixels.
        hairHelper = new HairViewManager((LinearLayout)WidgetManager.findViewById(this,R.id.hairs),(int)(buttonSize*targetMargin), this);
        hairHelper.setDelegate(this);
        
        wheels[0].setImageOption(new StaticTextDrawable());
        wheels[0].setRotatable(false);
        // These labels pair by position with FilterEnum.values(), so Short maps to shortv and
        // Blonde to blonde; wheel 2 gets them only until loadHairDrawables replaces its options
        // with color textures.
        final String[] wheel1Text = {"Short", "Medium", "Long", "Blonde", "Red", "Brown"};
        wheels[1].setTextOptions(wheel1Text, FilterEnum.values());
        wheels[2].setTextOptions(wheel1Text, FilterEnum.values());
        
        // Each wheel's start radius is the previous wheel's size, so the rings nest; with
        // buttonSize 540 the sizes are 162, 378 and 540 and the start radii are 0, 162 and 378.
        float[] nums = {0.3f, 0.7f, 1.0f}; //s=w=hs
        int prevSize = 0;
        for(int i=0;i<nums.length;i++)
        {
        	int sizei = (int) (nums[i]*buttonSize);
        	ViewGroup.LayoutParams layoutParams = wheels[i].getLayoutParams();
        	// This is the same params object as layoutParams, so both dimensions end up on the
        	// wheel's own layout params.
        	wheels[i].getLayoutParams().height = sizei;
            layoutParams.width = sizei;
        	wheels[i].setStartRadius(prevSize);
        	prevSize = sizei;
        }
        
        wheels[2].fitArc();
        wheels[2].setArcLengthForSegments(4);
        
        wheels[1].setArcLengthForSegments(5);
        wheels[0].fitArc();

        wheels[2].setHightlightSelected(false);
        hairHelper.setPadSize((int) buttonSize + 1); // adding 1 fixes odd/even rounding error at half width
        
        // The color wheel stays hidden until showColors(true) is called.
        wheels[2].setVisibility(View.GONE);
        
        loadHairDrawables();
	}

	public void showColors(boolean show)
    {
    	int visibility = show ? View.VISIBLE:View.GONE;
    	wheels[2].setVisibility(visibility);
    }
    
    public void updateStars()
    {
    	// A reload only happens while stars are drawn and the haircolors feature is now owned, so
    	// the premium markers are rebuilt without stars.
    	if(hasStars && UpgradeActivity.hasFeature(UpgradeActivity.SKU.haircolors))
    		loadHairDrawables();
    }
    
	List<ColorData> hairColors = null;
	
	boolean hasStars = false;
	
	/**
	 * Runs from the constructor and from updateStars, and each call replaces hairColors, the color
	 * wheel's options and all three click listeners.
	 */
	void loadHairDrawables()
	{
		//load hair colors from assets/libs/HairColors
		HistHandler hist = new HistHandler();
		InputStream stream = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true); // HistHandler reads localName
			XMLReader xr = factory.newSAXParser().getXMLReader();
	    	xr.setContentHandler(hist);
	    	stream = getContext().getAssets().open(HAIR_COLORS_DIR + "/hairColor.plist");   	
	    	InputSource input = new InputSource(stream);
	    	xr.parse(input);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the stream is closed whether parsing succeeded or failed;
		// commons-io closeQuietly ignores a null stream when open failed. After a parse error
		// hairColors holds whatever the handler had collected.
		IOUtils.closeQuietly(stream);
		
		hairColors = hist.getColors();
		
		//make file names so that [dir]/[Type][g].png is hair color number g of type
		int[] types = {1,1,1};
		for(ColorData hair: hairColors)
		{
			hair.fileName = HAIR_COLORS_DIR;
			if(hair.colortype==0) hair.fileName += "/Blond";
			if(hair.colortype==1) hair.fileName += "/Red";
			if(hair.colortype==2) hair.fileName += "/Brown";
			hair.fileName += types[hair.colortype]+".png";
			types[hair.colortype]++;
		}
		ArcDrawable[] drawables = new ArcDrawable[hairColors.size()];
		
		AssetManager assets = getContext().getAssets();
		//load the star icon marking premium hair colors
		Bitmap star = null;
		try {
			// If decoding throws, star stays null and only the stack trace is printed.
			star = BitmapUtils.decodeAsset(assets, "libs/promo/star.png", null, 200);
		} catch (IOException e1) {e1.printStackTrace();}
		
		boolean allColors = UpgradeActivity.hasFeature(UpgradeActivity.SKU.haircolors);
		hasStars = false;
		
		//load hair color textures
		for(int i=0;i<hairColors.size();i++)
		{
			ColorData color = hairColors.get(i);
			
			Bitmap bmp;
			try {
				// Landscape bitmaps are turned 90 degrees so every texture is portrait; an asset
				// that cannot be read aborts construction with a RuntimeException naming the file.
				bmp = BitmapUtils.decodeAsset(assets, color.fileName,null,256);
				if(bmp.getHeight()<bmp.getWidth())
					bmp = PhoneCameraHelper.rotate(bmp, 90);
			} catch (IOException e) {
				throw new RuntimeException("Could not load " +color.fileName,e);
			}

			drawables[i] = new ImageArcDrawable(bmp);
			
			// mark hair colors that require upgrade (every other one)
			color.premium = (i&1)==1;
			// The star overlay is added only when the haircolors feature is not owned; hasStars
			// records this so that updateStars knows a rebuild is needed.
			if(!allColors && color.premium)
			{
				ArcDrawable staru = new ImageArcDrawable(star);
				((ImageArcDrawable)staru).scaleImage = .4f;
				((ImageArcDrawable)staru).center = true;
				drawables[i] = WheelDrawable.combineDrawables(drawables[i], new ButtonDrawable(),staru);
				hasStars = true;
			}
			else
				drawables[i] = WheelDrawable.combineDrawables(drawables[i],new ButtonDrawable());
		}
		
		//set options for wheel

		ColorData[] all = new ColorData[hairColors.size()];
		// The option ids are the ColorData objects in hairColors order, so a clicked index maps
		// directly back into hairColors.
		hairColors.toArray(all);
		
		wheels[2].setDrawableOptions(drawables,all);
				
		wheels[2].setOnClickListener(new WheelMenu.OnClickListener(){

			@Override
			public void onClick(WheelMenu wheel, int index, Object id) 
			{				
				hairColorSelected(index);
			}});
		
		wheels[1].setOnClickListener(new WheelMenu.OnClickListener(){

			@Override
			public void onClick(WheelMenu wheel, int index, Object id) 
			{				
				// The id is the FilterEnum value given as an option id in the constructor, so each
				// case maps one ring label to a color or size filter.
				FilterEnum filter = (FilterEnum)id;
				switch(filter)
				{
				case blonde: filter(HairstylesData.HairColorEnum.blonde);break;
				case brown: filter(HairstylesData.HairColorEnum.brown);break;
				case red: filter(HairstylesData.HairColorEnum.red);break;
				case longv: filter(HairstylesData.HairSizeEnum.longSize);break;
				case medium: filter(HairstylesData.HairSizeEnum.mediumSize);break;
				case shortv: filter(HairstylesData.HairSizeEnum.shortSize);break;
				}
			}});
		
		wheels[0].setOnClickListener(new WheelMenu.OnClickListener(){

			@Override
			public void onClick(WheelMenu wheel, int index, Object id) 
			{				
				showAll();
			}});
	}
	
	/**
	 * The declaration order must match the wheel1Text labels, because the two arrays are paired by
	 * position.
	 */
	enum FilterEnum
	{
		shortv, medium, longv,
		blonde, red, brown
	};
	
	public void showAll() {
		hairHelper.showAll();
	}

	public void filter(HairstylesData.HairColorEnum color){
		hairHelper.filter(color);
	}

	public void filter(HairstylesData.HairSizeEnum size){
		hairHelper.filter(size);
	}

	public void shuffle(){
		hairHelper.shuffle();
	}
	
    /**
     * pos is a color-wheel index, which follows hairColors order.
     */
    public void hairColorSelected(final int pos)
    {
    	if(delegate!=null) {
    		delegate.onHairColorSelected(this, hairColors.get(pos));
    	}
    }
    
    private static final String TAG = HairChooserView.class.getSimpleName();
	
	public void setAskForUpdate(boolean ask){
		hairHelper.getDatabase().setAskForUpdate(ask);
	}
	
	/**
	 * Sends a single analytics event whose "option" key is Yes, Later or Cancel, depending on how
	 * the update dialog ended.
	 */
	public static void flurryUpdateOptionSelected(String whichStr) {
	    HashMap<String,String> map = new HashMap<String, String>();
	    map.put("option", whichStr);
	    FlurryAgent.logEvent("update_option_selected", map);
	}
	
	/**
	 * Finds the closest matching hair color that is available
	 */
	public ColorData getMatchingColor(final int userRgb)
	{
		// Sorting a copy keeps hairColors in wheel order. The colors are sorted ascending by
		// ColorUtils.colorDiff from userRgb to each color's mean target RGB, and the first entry
		// is the closest. An empty list makes get(0) throw.
		List<ColorData> colors = new ArrayList<ColorData>(hairColors);
		
		Collections.sort(colors, new Comparator<ColorData>() {

			@Override
			public int compare(ColorData lhs, ColorData rhs) 
			{
				double ldiff = ColorUtils.colorDiff(userRgb, Color.rgb(lhs.meantargetR, lhs.meantargetG, lhs.meantargetB));
				double rdiff = ColorUtils.colorDiff(userRgb, Color.rgb(rhs.meantargetR, rhs.meantargetG, rhs.meantargetB));
				return Double.compare(ldiff, rdiff);
			}
			
		});
		
		return colors.get(0);
	}

	/* (non-Javadoc)
	 * @see com.selverel.hairstyles.common.HairViewManager.Delegate#onHairSelected(com.selverel.hairstyles.common.HairViewManager, com.selverel.makeup.base.data.HairstylesData)
	 */
	@Override
	public void onHairSelected(HairViewManager manager, HairstylesData hair) {
		if(delegate!=null)
			delegate.onHairSelected(this, hair);	
	}

	/* (non-Javadoc)
	 * @see com.selverel.makeup.base.data.HairstylesManager.Delegate#onLoadFinished(com.selverel.makeup.base.data.HairstylesManager, java.lang.String)
	 */
	@Override
	public void onLoadFinished(HairstylesManager caller, String hairstylesDir) {
		// Refreshes the hairstyle buttons once the HairstylesManager has finished loading its
		// data.
		hairHelper.update();	
		Log.d(TAG, "Hairstyles LOADED!");
	}

	@Override
	public void onCheckForUpdateFinished(HairstylesManager caller, int numChanged) {
		
		// The count is inserted into the message text, for example "There are 3 new celebrity
		// hairstyles available…".
		String updateStr="There are " + numChanged + " new celebrity hairstyles available for download. Would you like to download them now?";
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder
		    .setTitle(R.string.dialog_update_title)
		    .setMessage(updateStr)		    
		    .setPositiveButton(R.string.dialog_yes,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // User clicked "Yes" button
		            	hairHelper.getDatabase().updateData();
		            	flurryUpdateOptionSelected("Yes");
		            }
		        })
		    .setNegativeButton(R.string.dialog_later,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// "Later" postpones the update; cancelling the dialog only logs the choice
		            	// and does not postpone.
		            	hairHelper.getDatabase().postponeUpdate();
		            	flurryUpdateOptionSelected("Later");
		            }
		        })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {    	
				@Override
				public void onCancel(DialogInterface dialog) {
					flurryUpdateOptionSelected("Cancel");
				}
			})
		    .show();
	}

	@Override
	public void onUpdateFinished(HairstylesManager caller, boolean success) {

		// The same dialog title is shown in both cases, and only the message string differs with
		// success.
		if(success) {
			DialogUtils.showOk(getContext(), R.string.dialog_update_title, R.string.dialogok_update_success_message);
		} else {
			DialogUtils.showOk(getContext(), R.string.dialog_update_title, R.string.dialogok_update_failure_message);
		}
			
	}

	@Override
	public void onUpdateProgressChanged(HairstylesManager caller, int progress) {
		// Progress must be delivered on the UI thread before it is forwarded to the delegate.
		ThreadUtils.assertOnUIThread();
		if(delegate!=null)
			delegate.onUpdateProgressChanged(this, progress);
	}

	static class HairColor
	{
		String assetPath; 
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
		// On the "onDestroy" signal the database threads are stopped and its delegate is cleared,
		// so no callbacks reach this view afterwards. The null check covers a signal that arrives
		// before hairHelper is set.
		if (signalName.equals("onDestroy") && hairHelper!=null) {
			hairHelper.getDatabase().stopAllThreads();
			hairHelper.getDatabase().setDelegate(null);
		}
	}
}
