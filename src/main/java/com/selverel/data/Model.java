/*
 * Holds a model photo's file name, face box and six hair anchor points. They are filled either
 * from a plist entry by readFrom or estimated from the image by defaultPoints. Face boxes come
 * from FaceDetectorUtils, with a centred fallback box when none is found, and the points sit at
 * fixed fractions of that box. set and duplicate copy the values into another instance, but the
 * Bitmap reference is shared.
 */
package com.selverel.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selverel.math.MFRect;
import com.selverel.math.Vector2DUtils;
import com.selverel.math.Vectord2D;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.FaceDetectorUtils;

import java.io.IOException;
import java.util.ArrayList;

public class Model{
    public static final int NUM_HAIR_POINTS = 6;

    public String fileName;

	public Bitmap bmp = null;
	public Vectord2D points[] = new Vectord2D[NUM_HAIR_POINTS];
	public MFRect faceBox = new MFRect();
	/**
	 * Full image size in pixels; -1 means not yet known.
	 */
	int realWidth = -1, realHeight = -1;
	
	public Model(){
		for(int i = 0; i < points.length; i++) points[i] = new Vectord2D();
	}
	
	public void readFrom(ArrayList<Object> object) {
			this.fileName = (String) object.get(0);
            this.fileName = "asset://libs/models/"+this.fileName;
			String[] boxStr = ((String)object.get(1)).split(",");
			faceBox.x = Float.parseFloat(boxStr[0]);
			faceBox.y = Float.parseFloat(boxStr[1]);
			faceBox.width = Float.parseFloat(boxStr[2]);
			faceBox.height = Float.parseFloat(boxStr[3]);
			
			int offset = 2;

			for(int i = offset; i < offset + NUM_HAIR_POINTS; i++){
				int off = i - offset;
				String pointStr = (String) object.get(i);
				points[off].fromString(pointStr);
			}
	}

	public void scalePoints(double scale) {
		Vector2DUtils.scale(this.points, scale);
	}
	
	/**
	 * Points and face box are copied into this object's own instances; bmp ends up as the same
	 * reference as m's.
	 */
	public void set(Model m){
		for(int i = 0; i < points.length; i++){
			points[i].set(m.points[i]);
		}
		this.fileName = m.fileName;
		this.faceBox.set(m.faceBox);
		realWidth = m.realWidth;
		realHeight = m.realHeight;
		this.bmp = m.bmp;
	}

    public void defaultPoints(Bitmap bmp) {
        // A size that is already known is kept, even if it differs from this bitmap's size.
        if (realWidth < 0) realWidth = bmp.getWidth();
        if (realHeight < 0) realHeight = bmp.getHeight();
        MFRect facebox = FaceDetectorUtils.findFaceBox(bmp);
        if (facebox == null) {
            facebox = new MFRect();
            // The fallback is a centred box a third of the image size. For example, 900x600 gives
            // a 300x200 box at (300, 200); the third is taken with integer division.
            facebox.width = realWidth / 3;
            facebox.height = realHeight / 3;
            facebox.x = (realWidth - facebox.width) / 2f;
            facebox.y = (realHeight - facebox.height) / 2f;
        }
        double widthSep = facebox.width * 0.1;
        // With that box, point 0 lies 0.4 box heights above the top, at y 120. Points 1 and 5 sit
        // 0.1 widths outside each side at mid height, and points 2 and 4 mirror each other 0.05
        // widths outside.
        points[0].set(facebox.centerx(), facebox.y - facebox.height * 0.4);
        points[1].set(facebox.x - widthSep, facebox.centery());
        points[2].set(facebox.x - facebox.width * 0.05, facebox.y + facebox.height * 0.05);
        points[3].set(facebox.centerx(), facebox.y - facebox.height * 0.1);
        points[4].set(facebox.x + facebox.width * 1.05, facebox.y + facebox.height * 0.05);
        points[5].set(facebox.x + facebox.width + widthSep, facebox.centery());

        faceBox.set(facebox);
    }

    public void defaultPoints() throws IOException{
        // Reads only the header to get the full size, then decodes a smaller RGB_565 copy for face
        // detection and recycles it right after.
        BitmapFactory.Options outSize = BitmapUtils.decodeBounds(BitmapUtils.createReopenable(fileName));
        realWidth = outSize.outWidth;
        realHeight = outSize.outHeight;
        Bitmap bmp = BitmapUtils.decodeWPC(this.fileName, Bitmap.Config.RGB_565, BitmapUtils.getDefaultMaxPixelCount());
        int decodedWidth = bmp.getWidth();

        MFRect facebox = FaceDetectorUtils.findFaceBox(bmp);
        bmp.recycle();
        if(facebox == null){
            // The fallback box is built in full-image units, so setting decodedWidth to realWidth
            // makes the later scale 1.
            decodedWidth = realWidth;
        	facebox = new MFRect();
            facebox.width = realWidth/2;
            facebox.height = realHeight/2;
            facebox.x = (realWidth - facebox.width)/2.f;
            facebox.y = (realHeight - facebox.height)/2.f;
        }
        double widthSep = 0.1;
        
        // Unlike the bitmap version, this one uses a fallback box of half the image size, puts
        // point 0 0.1 box heights above the top, and puts point 3 on the top edge.
        points[0].set(facebox.centerx(), facebox.y - facebox.height * 0.1);
        points[1].set(facebox.x - facebox.width*widthSep, facebox.centery());
        points[2].set(facebox.x - facebox.width*0.05, facebox.y + facebox.height * 0.05);
        points[3].set(facebox.centerx(), facebox.y);
        points[4].set(facebox.x+facebox.width*1.05, facebox.y + facebox.height * 0.05);
        points[5].set(facebox.x + facebox.width * (1+widthSep), facebox.centery());
        // points and box were computed on the decoded bitmap; scale them back to the full image size
        this.scalePoints((double)realWidth / decodedWidth);
        // Example: a 2000 pixel wide image decoded at 1000 gives scale 2, so a box at x 100
        // becomes x 200.
        float scale = (float)realWidth / decodedWidth;
        faceBox.x = facebox.x * scale;
        faceBox.y = facebox.y * scale;
        faceBox.width = facebox.width * scale;
        faceBox.height = facebox.height * scale;
    }
    
    public Model duplicate(){
        Model np = new Model();
        np.set(this);
        return np;
   }
}
