/*
 * Static developer switches, all off by default and settable from anywhere.
 */
package com.selverel.hairstyles.common;

public class Debug 
{
	// special developer settings
	
	public static boolean 
		savePoints=false,
		allUpgrades=false,
		feedBack=false;
		
	
}
