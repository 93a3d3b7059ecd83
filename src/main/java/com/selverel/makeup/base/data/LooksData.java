/*
 * Plain data holder for one look: its ids, premium flag, hairstyle and the products applied.
 */
package com.selverel.makeup.base.data;

import java.util.ArrayList;

public class LooksData {
	
	public int HairStyleId;
	public int LookId;
	public int lastModified;
	public boolean isPremium;
	
	public HairstylesData hairData;
	/**
	 * Starts empty rather than null.
	 */
	public ArrayList<LooksProductsData> products = new ArrayList<LooksProductsData>();

	public static class LooksProductsData {
		public int ProductId;
		public int location;
		public int style;
		public int amount;
		
		public LooksProductsData() {
		}
	}
}
