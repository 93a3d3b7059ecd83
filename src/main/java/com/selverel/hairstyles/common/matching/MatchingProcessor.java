/*
 * Chooses the hairstyle with the lowest matching score for a user's photo and hair mask. Callers
 * construct it with face points, call setMaskAndUserImage and set mDelegate before calling
 * getMatchingHairstyle. That method splits the mask's hair region into colorSectorNumRow by
 * colorSectorNumColumn sectors and stores a colour histogram for each one, readable through
 * getUserColorData. It then finds hair end points beside the face box and a 100-entry hair length
 * profile, and passes them to MatchingUtils to score every hairstyle from the delegate. Each score
 * is written back onto its HairstylesData.
 */
package com.selverel.hairstyles.common.matching;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.gpu.model.HairHistogramData;
import com.selverel.gpu.nativelink.GpuColorJNI;
import com.selverel.makeup.base.data.FacePoints;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.makeup.base.data.HairstylesManager;
import com.selverel.math.Vector2D;

import java.util.Arrays;
import java.util.List;

public class MatchingProcessor {	
	
	public static final String TAG = MatchingProcessor.class.getSimpleName();

	FacePoints mFacepoints;
	
	Bitmap mask;
	Bitmap userImage;
	/**
	 * Holds one entry per colour sector, sized rows times columns in the constructor and filled by
	 * getMatchingHairstyle.
	 */
	HairHistogramData[] userHistograms;
	
	//attributes
	int colorSectorNumRow = 2;
	int colorSectorNumColumn = 1;
	
	//delegate 
	public Delegate mDelegate;
	
	//constructor
	public MatchingProcessor(FacePoints facePoints){
		AssertUtils.assertOn(facePoints != null, "Face points could not be null");
		mFacepoints = facePoints;
		userHistograms = new HairHistogramData[colorSectorNumRow*colorSectorNumColumn];
	}
	
	public void setMaskAndUserImage(Bitmap mask, Bitmap userImage){
		this.mask = null;
		this.userImage = null;
		// The bitmaps must match in size, because sectors are cut from both by the same row and
		// column bounds; copies keep later changes by the caller out of the matching.
		AssertUtils.assertOnSameSize(mask, userImage);
		// copy
		this.mask = BitmapUtils.copy(mask);
		this.userImage = BitmapUtils.copy(userImage);
	}
	
	//methods
	public HairstylesData getMatchingHairstyle(){
		AssertUtils.assertOn(mask != null && userImage != null, "mask and userImage could not be null");
		
		int[] boundary = new int[4];
		// Indices 0 and 2 are used as the hair region's row range below. For example, rows 100 to
		// 300 with two row sectors give a gap of 100, so the bands are 100 to 200 and 200 to 300.
		MatchingUtils.jniGetHairMaskRegion(mask, boundary);
		
		// hair basic color
		float hairHistGapRow = (float)(boundary[2]-boundary[0])/colorSectorNumRow;
		
		for (int i=0; i<colorSectorNumRow; i++){
			float startRow = boundary[0] + i * hairHistGapRow;
		    float endRow = Math.min(startRow + hairHistGapRow, boundary[2]);
		    
		    int[] sectorBoundary = new int[4];
		    
		    // Each row band gets its own column bounds from the mask, in indices 1 and 3, before
		    // it is split into columns.
		    MatchingUtils.jniGetHairMaskSectorRegion(mask, (int)startRow, (int)endRow, sectorBoundary);
		    
		    float hairHistGapColumn = (float)(sectorBoundary[3]-sectorBoundary[1])/colorSectorNumColumn;
		    
		    for (int j=0; j<colorSectorNumColumn; j++){
		    	HairHistogramData hist = HairHistogramData.allocate();
		    	
		    	// Columns are taken right to left, so j = 0 covers the last column band; with one
		    	// column the full band width is used.
		    	float startColumn = sectorBoundary[1] + (colorSectorNumColumn - 1 - j) * hairHistGapColumn;
		    	float endColumn = Math.min(startColumn + hairHistGapColumn, sectorBoundary[3]);
		    
		    	Log.d(TAG, "startRow: "+ startRow + " endRow: " + endRow + " startColumn: " + startColumn + " endColumn: " + endColumn);
		    
		    	int[] meanRGB = new int[3];
		    	hist.totalPixels = GpuColorJNI.jniCreateSectorHistogramFromImage(userImage, mask, (int)startRow, (int)endRow, (int)startColumn, (int)endColumn, 
												hist.rhistogram, hist.ghistogram, hist.bhistogram, hist.chistogram, meanRGB);
		    	hist.meanR = meanRGB[0];
		    	hist.meanG = meanRGB[1];
		    	hist.meanB = meanRGB[2];
		    	// Stored in row-major order at i times the column count plus j.
		    	userHistograms[colorSectorNumColumn*i + j] = hist;
		    }
		    
		}
		
		RectF innerFace = new RectF();
		mFacepoints.getFaceBox(innerFace);
		
		// find the left and right end point
	    Vector2D leftEndpoint = MatchingUtils.getLeftEndPoint(mask, userImage, (int)(innerFace.left));
	    Vector2D rightEndpoint = MatchingUtils.getRightEndPoint(mask, userImage, (int)(innerFace.right));
	    	    
	    // hair length
	    int[] userSectors = new int[100];
	    // Fills a fixed 100-entry length profile, which is compared with each hairstyle in the
	    // scoring call.
	    MatchingUtils.jniGetHairLengthSectors(mask, userSectors, userSectors.length);	    
	    
	    Log.d(TAG, "user sectors: " + Arrays.toString(userSectors));
	    
	    //get score for all available hairstyles
	    List<HairstylesData> allHairStyles = this.mDelegate.getHairstylesManager().getHairstylesData();
	    int hairStylesCount = allHairStyles.size();
	    
	    int[] scores = new int[hairStylesCount];
	    

	    // Starts at the first hairstyle, and a later one wins only with a strictly smaller score,
	    // so ties keep the earliest. An empty hairstyle list makes the get(0) below throw.
	    int smallest_score_index = 0;
	    
	    MatchingUtils.getScoreFromHairStyles(scores, allHairStyles, mFacepoints, leftEndpoint, rightEndpoint, userSectors, mask.getHeight());
	    
	    for(int i=0; i<scores.length; i++){
	    	if(scores[i] < scores[smallest_score_index]){
	    		smallest_score_index = i;
	    	}
	    	
	    	// Each hairstyle keeps its latest score, overwriting the score from any earlier call.
	    	allHairStyles.get(i).score = scores[i];
	    }
	    
	    Log.d(TAG, "matching hairstyle id: " + allHairStyles.get(smallest_score_index).HairStyleId);
		
		return allHairStyles.get(smallest_score_index);
	}
	
	
	
	//getters
	public HairHistogramData[] getUserColorData(){
		return this.userHistograms;
	}
	
	public int getColorSectorNumRow(){
		return this.colorSectorNumRow;
	}
	
	public int getColorSectorNumColumn(){
		return this.colorSectorNumColumn;
	}
	
	//delegate
	public interface Delegate{
		/**
		 * Supplies the hairstyle list that is scored; it is read on each getMatchingHairstyle
		 * call.
		 */
		HairstylesManager getHairstylesManager();
	}
}
