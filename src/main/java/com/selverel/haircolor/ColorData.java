/*
 * Holds one colour entry's data: histograms arrive as space-separated strings, update turns them
 * into int arrays, and toHairhistogramData wraps those arrays for histogram processing. Numeric
 * fields keep -1 until set.
 */
package com.selverel.haircolor;

import com.selverel.gpu.model.HairHistogramData;

public class ColorData
{
	public String TAG = "ColorData";
	public boolean premium = false;
	
	public String rhistogramStr, ghistogramStr, bhistogramStr, colorhistogramStr;
	public int[] rhistogram = null;
	public int[] ghistogram = null;
	public int[] bhistogram = null;
	public int[] colorhistogram = null;
	
	public String thumb = null;
	
	
	public int colortype = -1;
	public int meantargetB = -1, meantargetG = -1, meantargetR=-1;
	public int totalpixels = -1;
	
	public String fileName;
	
	public static int[] intArrayFromString(String str)
	{
		// Splitting on runs of spaces leaves an empty first token when the string starts with a
		// space, so empty tokens are left out when sizing and filling the array: " 3  14 7" gives
		// [3, 14, 7]. Other whitespace does not separate values, and a non-numeric token makes
		// parseInt throw.
		String []split = str.split("[ ]+");
		int nvalids = 0;
		for(int i=0; i<split.length; i++)
		{
			if(split[i].length()>0)
				nvalids++;
		}
		int[] ret = new int[nvalids];
		for(int i=0, k=0; i<split.length; i++)
		{
			if(split[i].length()>0)
			{
				ret[k++] = Integer.parseInt(split[i]);
			}
		}
		return ret;
	}
	
	public void update()
	{
		// All four strings must be set before this call, since split is called on each.
		rhistogram = intArrayFromString(rhistogramStr);
		ghistogram = intArrayFromString(ghistogramStr);
		bhistogram = intArrayFromString(bhistogramStr);
		colorhistogram = intArrayFromString(colorhistogramStr);
	}
	
	public HairHistogramData toHairhistogramData()
	{
		HairHistogramData ret = HairHistogramData.allocate();
		// The arrays are shared by reference, not copied; the meantarget fields are not carried
		// over, so meanR, meanG and meanB stay 0 from allocate.
		ret.rhistogram = rhistogram;
		ret.ghistogram = ghistogram;
		ret.bhistogram = bhistogram;
		ret.chistogram = colorhistogram;
		ret.totalPixels = totalpixels;
		return ret;
	}
	
	public String getThumb()
	{
		return thumb;
	}
	public int getColortype()
	{
		return colortype;
	}
	public int getMeantargetB()
	{
		return meantargetB;
	}
	public int getMeantargetG()
	{
		return meantargetG;
	}
	public int getMeantargetR()
	{
		return meantargetR;
	}
	public int getTotalpixels()
	{
		return totalpixels;
	}
	public void setGhistogram(int[] ghistogram)
	{
		this.ghistogram = ghistogram;
	}
	public void setColorhistogram(int[] colorhistogram)
	{
		this.colorhistogram = colorhistogram;
	}
	public void setBhistogram(int[] bhistogram)
	{
		this.bhistogram = bhistogram;
	}
	public void setRhistogram(int[] rhistogram)
	{
		this.rhistogram = rhistogram;
	}
}
