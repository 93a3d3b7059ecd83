/*
 * Draws a text label as a filled glyph path placed along the middle of an arc segment of a wheel
 * menu. fitText binary-searches a font size at which the sample string fits the segment's radial
 * length, then updateText rebuilds the glyph path from the label text at that size.
 * onArcBoundsChange refits when the radial length moves by more than one unit and rebuilds the
 * rotate/translate matrix ctm with its inverse. setText must run before any fit, since updateText
 * reads text's length.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class TextDrawable extends ArcDrawable {
	
	private static final String TAG = "TextDrawable";
	
	static Matrix tmpMatrix = new Matrix();

	String text;

	float textSize = -1f;
	int color = Color.WHITE;
	Rect textRect = new Rect();

	Paint paint = null;

	Path textPath = new Path();
	float textLengthUsed = -1f;
	String testText = "Foundation,gy";

	Matrix ctm = new Matrix();
	Matrix ctmInverse = new Matrix();
	Vector2D centroid = new Vector2D();
	Vector2D direction = new Vector2D();

	public TextDrawable() {
		if (paint==null) {
			paint = new Paint();
			paint.setLinearText(true);
			paint.setAntiAlias(true);
		}
		// Default size is a quarter of the device's ppc value, rounded; fitText later replaces it.
		textSize = Math.round(DeviceInfo.ppc()*0.25);
	}

	public boolean withinEpsilon(final float a, final float b, final float e) {
		return Math.abs(a-b)<e;
	}

	void setPaint() {
		if (paint.getColor()!=color) paint.setColor(color);
		// Sizes are compared within 0.001 so a float round-trip does not trigger a needless
		// setTextSize.
		if (!withinEpsilon(paint.getTextSize(),textSize,0.001f)) {
			paint.setTextSize(textSize);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		setPaint();
		canvas.concat(ctm);
		canvas.drawPath(textPath, paint);
		// Concatenating the inverse undoes ctm on the canvas, so later drawing on the same canvas
		// is not rotated.
		canvas.concat(ctmInverse);
	}

	public void setText(String text) {
		this.text = text;
	}
	public void setTestText(String test) {
		testText = test;
		fitText(textLengthUsed);
	}
	
	public void updateText() {
		setPaint();
		paint.getTextBounds(text,0,text.length(), textRect);
		textPath.rewind();
		paint.setTextSize(textSize);
		paint.setStrokeWidth(1f);
		paint.getTextPath(text, 0, text.length(), 0, 0, textPath);
	}
	
	public void fitText(float length) {
		int itteration = 0;

		String tester = testText;
		textLengthUsed = length;

		int maxItterations = 50;
		float size = 20;
		float minSize = 0f;
		float maxSize = -1f;
		float range = 100f;
		// binary search for the size at which the test text fits the length
		while (range>0.25 && itteration<=maxItterations) {
			paint.setTextSize(size);
			paint.getTextBounds(tester,0,tester.length(), textRect);
			// Example with length 100: 20 fits so the size doubles to 40, then 80; if 80 is too
			// wide the search halves between 40 and 80 until the bracket is 0.25 or narrower. If
			// the text never gets too wide, maxSize stays negative and the loop runs all 51
			// passes, doubling each time.
			if (textRect.width()>length) {
				maxSize = size;
				size = (minSize+maxSize)/2f;
			} else {
				minSize = size;
				if (maxSize<0) {
					size *= 2f;
				} else {
					size = (minSize+maxSize)/2f;
				}
			}
			if (maxSize>0) range = maxSize - minSize;
			itteration++;
		}
		// the largest size tried at which the text fits
		size = minSize;
		
		Log.d( TAG, "found text size in " + itteration + " to be " + size );
		
		textSize = size;
		updateText();
	}

	@Override
	public void onArcBoundsChange() {

		ArcRect arcBounds = getArcBounds();

		arcBounds.getCentroid(centroid);
		final double centerLen = centroid.length();
		
		final double length = arcBounds.rEnd - arcBounds.rStart;

		if (Math.abs(length - textLengthUsed)>1.0)
			fitText((float)length);

		// Ratio of half the text height to the radius at the text's centre; its arctangent is the
		// angle subtracted from the mid-angle to centre the glyphs, which sit above their baseline
		// at y = 0.
		final double radiusY = textRect.height()*0.5 / (0.5*(arcBounds.rStart+arcBounds.rEnd) + textRect.width()*0.5);
		
		final double correction = Math.atan(radiusY);
		
		double angle = (arcBounds.angleEnd+arcBounds.angleStart)*0.5 - correction;
		
		ctm.reset();
		ctm.preRotate((float)(180.0*angle/Math.PI));
		
		final float xTranslate;
		if (arcBounds.rStart == 0)
			xTranslate = (float)(arcBounds.rEnd*0.7f + textRect.width()/2);
		else
			xTranslate = (float)((arcBounds.rStart+arcBounds.rEnd)*0.6f + textRect.width()/2);
		// Pre-concatenation means path points are flipped first, then pushed out to the centroid's
		// distance plus half the text width, then rotated.
		ctm.preTranslate((float)(centerLen + textRect.width()/2.0), 0);

		// keep the text upright on the left half of the wheel
		if (ArcRect.normalizeAngle(angle)>0.5*Math.PI)
			ctm.preRotate(180);

		ctm.invert(ctmInverse);
	}
}
