/*
 * Bundles four 256-bin histograms (red, green, blue and a per-bin count) with colour means and a
 * pixel total. allocate gives zeroed arrays, and combineHistogram merges two sets bin by bin,
 * weighting each colour value by its bin count.
 */
package com.selverel.gpu.model;

public class HairHistogramData
{
	public int[] rhistogram;
	public int[] ghistogram;
	public int[] bhistogram;
	public int[] chistogram;
	
	public int meanR, meanG, meanB; 
	public int totalPixels;
	
	public boolean isInitialized()
	{
		// Checks only that the arrays exist, not their lengths.
		return rhistogram!=null && ghistogram!=null && bhistogram!=null && chistogram!=null;
	}
	
	public static HairHistogramData allocate()
	{
		HairHistogramData hhd = new HairHistogramData();
		hhd.rhistogram = new int[256];
		hhd.ghistogram = new int[256];
		hhd.bhistogram = new int[256];
		hhd.chistogram = new int[256];
		
		hhd.meanR = 0;
		hhd.meanG = 0;
		hhd.meanB = 0;
		hhd.totalPixels = 0;
		
		return hhd;
	}
	
	public static HairHistogramData combineHistogram(HairHistogramData a, HairHistogramData b)
	{
		HairHistogramData ret = HairHistogramData.allocate();
		
		for(int i=0; i<256; i++)
		{
			// TODO: fix int overflow
			final int ca = a.chistogram[i];
			final int cb = b.chistogram[i];
			final int ra = a.rhistogram[i]*ca;
			final int rb = b.rhistogram[i]*cb;
			final int ga = a.ghistogram[i]*ca;
			final int gb = b.ghistogram[i]*cb;
			final int ba = a.bhistogram[i]*ca;
			final int bb = b.bhistogram[i]*cb;
			
			// Count-weighted mean: counts 2 and 6 with reds 100 and 200 give (200+1200)/8 = 175,
			// truncated toward zero; an empty bin yields 0 instead of dividing by zero.
			ret.rhistogram[i] = (ca+cb)!=0? (ra+rb)/(ca+cb) : 0;
			ret.ghistogram[i] = (ca+cb)!=0? (ga+gb)/(ca+cb) : 0;
			ret.bhistogram[i] = (ca+cb)!=0? (ba+bb)/(ca+cb) : 0;
			
			ret.chistogram[i] = ca+cb;
		}
		ret.totalPixels = a.totalPixels+b.totalPixels;
		return ret;
	}
}
