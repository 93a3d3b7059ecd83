/*
 * Reads makeup product records from a text stream into Item objects. Each record is a map of
 * trimmed key and value lines between MAKEOVER_START and MAKEOVER_END markers. parseStream passes
 * the shared reader to Item.parse one record at a time, then calls parseMap to turn the rgb,
 * gloss, glitter and amount entries into fields. sort orders the collected items from darkest to
 * lightest by the sum of their colour channels.
 */
package com.selverel.makeup.base.data;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class BrandColorList {
	/**
	 * Multiplies each parsed amount. It is read in parseMap, so changing it later does not alter
	 * items that were already parsed.
	 */
	public static float INTENSITY_SCALE = 1f;

	public int parseStream(InputStream is) {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(isr);

		int num = 0;
		try {
			// Each pass consumes at least one line. A line that is not the start marker is dropped
			// and the next pass tries again. Only records with one or more stored pairs are
			// counted.
			while (reader.ready()) {
				Item item = new Item();
				if (item.parse(reader)) {
					item.parseMap();
					num++;
					brandItems.add(item);
				}
			}
		}
		catch (IOException ignored) {}

		return num;
	}

	public void sort() {
		Collections.sort(brandItems);
	}

	public ArrayList<Item> brandItems = new ArrayList<Item>();

	public static class Item implements Comparable<Item> {
		private static final String TAG = "BrandColorList";
		public int color = 0x0;

		float intensity = 50.0f;
		float gloss = 50.0f;
		float glitter = 50.0f;


		public HashMap<String, String> data = new HashMap<String, String>();

		public boolean parse(BufferedReader reader) {
			boolean success = false;

			try {
				String line = reader.readLine();
				if (line.equals("MAKEOVER_START")) {
					int numLines = 0;
					try {
						// key and value lines alternate until MAKEOVER_END
						while (true) {
							line = reader.readLine();
							if (line == null) break;
							line = line.trim();
							if (line.equals("MAKEOVER_END")) break;
							else {
								if (line.length() != 0) {
									String value = reader.readLine();
									if (value == null) break;
									value = value.trim();
									// A blank value line also drops its key, since the key line
									// has already been consumed.
									if (value.length() != 0) {
										if (value.equals("MAKEOVER_END")) break;
										else {
											data.put(line, value);
											numLines++;
										}
									}
								}
							}
						}
					}
					catch (IOException e) {
					}

					// A record that has both markers but no stored pairs reports failure, so
					// parseStream skips it.
					if (numLines > 0) success = true;
				}
			}
			catch (IOException e) {
			}

			return success;
		}

		int validColor(int c) {
			if (c > 255) c = 255;
			if (c < 0) c = 0;
			return c;
		}

		public double getDouble(String name, double defaultVal) {
			String value = data.get(name);
			if (value != null) {
				double temp;
				try {
					temp = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					temp = defaultVal;
				}
				defaultVal = temp;
			}

			return defaultVal;
		}
		public float getFloat(String name, float defaultVal) {
			String value = data.get(name);
			if (value == null) {
				Log.d(TAG, "could not find " + name);
			}
			else {
				float temp;
				try {
					temp = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					temp = defaultVal;
				}
				defaultVal = temp;
			}

			return defaultVal;
		}

		public void parseMap() {
			String rgb = data.get("rgb");
			String[] components = rgb.split(",");
			int r = Integer.parseInt(components[0]);
			int g = Integer.parseInt(components[1]);
			int b = Integer.parseInt(components[2]);
			r = validColor(r);
			g = validColor(g);
			b = validColor(b);
			// Packs red into bits 16 to 23, green into bits 8 to 15 and blue into bits 0 to 7. For
			// example, rgb "300,128,-5" clamps to 255,128,0 and gives 0xFF8000.
			color = (((r << 0x8) | g) << 0x8) | b;
			gloss = getFloat("gloss", 50.0f);
			glitter = getFloat("glitter", 50.0f);
			intensity = getFloat("amount", 50.0f) * INTENSITY_SCALE;
		}

		public String getName() {
			return data.get("name");
		}

		public String getFullName() {
			return data.get("brand") + " " + getName() + " in " + data.get("shade");
		}

		public String getVendorUrl() {
			return data.get("vendorurl");
		}

		@Override
		public String toString() {
			return data.get("name");
		}

		/**
		 * Sums the three channel bytes, so the result runs from 0 to 765. For example, 0xFF8000
		 * gives 255 + 128 + 0 = 383.
		 */
		public int brightness() {
			int r = color & 0xFF;
			int g = (color >> 8) & 0xFF;
			int b = (color >> 16) & 0xFF;
			return r+b+g;
		}

		@Override
		public int compareTo(Item another) {
			int b1 = brightness();
			int b2 = another.brightness();
			if (b1 > b2) return 1;
			else if (b1 < b2) return -1;
			else return 0;
		}
	}
}
