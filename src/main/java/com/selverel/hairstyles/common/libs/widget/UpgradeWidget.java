/*
 * Shows one upgrade offer, made of a title, a subtitle, a price and an image, in an inflated item
 * layout on a black background. Callers fill the views through the setters and can store the
 * product code in sku. Clicks on the inner top view are passed on as clicks of the widget itself,
 * so listeners registered on the UpgradeWidget receive them. setPurchased(true) replaces the price
 * text with "Purchased".
 */
package com.selverel.hairstyles.common.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.hairstyles.common.R;
import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;

public class UpgradeWidget extends FrameLayout 
{
	boolean bPurchased = false;
	
	ViewGroup topView;
	TextView title;
	TextView subTitle;
	TextView price;
	public String sku;
	
	ImageView image;

	public UpgradeWidget(Context context) {
		// Both shorter constructors delegate to the three-argument one, so inflation and lookup
		// happen once whichever constructor is used.
		this(context, null, 0);
	}
	
	public UpgradeWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UpgradeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout as children, which the view lookups
		// below depend on.
		inflater.inflate(R.layout.widget_upgradeitem, this);	
		WidgetManager.makeWidget(this);
			
		title = (TextView)WidgetManager.findViewById(this, R.id.title);
		subTitle = (TextView)WidgetManager.findViewById(this, R.id.titleEx);
		price = (TextView)WidgetManager.findViewById(this, R.id.price);
		image = (ImageView)WidgetManager.findViewById(this, R.id.image);

		image.setBackgroundDrawable(null);
		
		this.setBackgroundColor(Color.BLACK);
		
		this.setClickable(true);
		topView = (ViewGroup)WidgetManager.findViewById(this, R.id.topView);
		topView.setBackgroundDrawable(new ButtonDrawable());
		topView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Forwards the inner view's click to the widget, so a listener on UpgradeWidget
				// fires even though topView consumes the touch.
				UpgradeWidget.this.performClick();
			}
		});
		
	}

	public void setTitle(String sTitle)
	{
		title.setText(sTitle);
	}

	public void setSubTitle(String sText)
	{
		subTitle.setText(sText);
	}

	public void setPrice(String sPrice)
	{
		price.setText(sPrice);
	}

	public void setImage(String sFileName) throws IOException
	{
		// Decodes the named file from the app assets; a read failure propagates to the caller as
		// IOException.
		Bitmap bmp = BitmapUtils.decodeAsset(getContext().getAssets(), sFileName, null, 300);
		image.setImageBitmap(bmp);
	}

	public void setPurchased(boolean b)
	{
		bPurchased = b;
		// Passing false only records the flag and leaves any price text already shown unchanged.
		if(bPurchased)
			this.setPrice("Purchased");
	}

}
