/*
 * Parses a debug cache file of colour comparisons into three parallel lists and draws them as rows
 * of coloured cells. Lines come in repeating groups of three: a user swatch, a hair swatch and a
 * difference value. Index i in each list therefore belongs to one comparison, and
 * getColorComparisonResult builds the Triplet that showTripletsInLinearLayout reads with that
 * shared index.
 */
package com.selverel.hairstyles.common.matching.debug;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.hairstyles.common.matching.SwatchInfoHolder;
import com.selverel.hairstyles.common.matching.color.ColorUtils;
import com.selverel.utils.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DebugUtils {

    public static class Triplet {
        public List<SwatchInfoHolder> userInfo = new ArrayList<SwatchInfoHolder>();
        public List<SwatchInfoHolder> hairInfo = new ArrayList<SwatchInfoHolder>();
        public List<Double> diffs = new ArrayList<Double>();
    }

    /**
     * If reading fails, the result stays empty, because lines are collected in local lists and
     * copied into it only after the whole file has been read. A malformed difference line throws
     * NumberFormatException, which is not caught here.
     */
    public static Triplet getColorComparisonResult(File cacheFile) {
        Triplet result = new Triplet();
        FileInputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(cacheFile);
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int count = 0;
            List<SwatchInfoHolder> userInfo = new ArrayList<SwatchInfoHolder>();
            List<SwatchInfoHolder> hairInfo = new ArrayList<SwatchInfoHolder>();
            List<Double> diffs = new ArrayList<Double>();
            while ((line = reader.readLine()) != null) {
                if (count % 3 == 0) {
                    userInfo.add(new SwatchInfoHolder(line));
                }
                if (count % 3 == 1) {
                    hairInfo.add(new SwatchInfoHolder(line));
                }
                if (count % 3 == 2) {
                    diffs.add(Double.parseDouble(line));
                }
                count++;
            }
            result.userInfo.addAll(userInfo);
            result.hairInfo.addAll(hairInfo);
            result.diffs.addAll(diffs);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the stream under it; the second call covers the case
            // where the reader was never created.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(is);
        }
        return result;
    }

    /**
     * Adds one row per userInfo entry, so hairInfo and diffs must be at least as long, or get(i)
     * throws IndexOutOfBoundsException.
     */
    public static void showTripletsInLinearLayout(LinearLayout layout, Triplet triplet) {
        for (int i = 0; i < triplet.userInfo.size(); i++) {
            LinearLayout child = new LinearLayout(layout.getContext());
            child.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 3 with weight 1 on each of the three cells gives each cell a third
            // of the row width.
            child.setWeightSum(3);
            layout.addView(child);
            // Each view is added before its params are read, so the parent has already given it
            // LinearLayout.LayoutParams that can be cast and changed.
            LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) child.getLayoutParams();
            childParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            childParams.height = DeviceInfo.dpToPixels(60);
            childParams.weight = 1;
            TextView leftText = new TextView(layout.getContext());
            child.addView(leftText);
            LinearLayout.LayoutParams leftTextParams = (LinearLayout.LayoutParams) leftText.getLayoutParams();
            leftTextParams.weight = 1;
            leftTextParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            leftText.setBackgroundColor(triplet.userInfo.get(i).rgb);
            leftText.setText(ColorUtils.color2String(triplet.userInfo.get(i).rgb) + "\n" + triplet.userInfo.get(i).count);
            TextView centerText = new TextView(layout.getContext());
            child.addView(centerText);
            LinearLayout.LayoutParams centerTextParams = (LinearLayout.LayoutParams) centerText.getLayoutParams();
            centerTextParams.weight = 1;
            centerTextParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            centerText.setBackgroundColor(triplet.hairInfo.get(i).rgb);
            centerText.setText(ColorUtils.color2String(triplet.hairInfo.get(i).rgb) + "\n" + triplet.hairInfo.get(i).count);
            TextView rightText = new TextView(layout.getContext());
            child.addView(rightText);
            LinearLayout.LayoutParams rightTextParams = (LinearLayout.LayoutParams) rightText.getLayoutParams();
            rightTextParams.weight = 1;
            rightTextParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            rightText.setBackgroundColor(Color.BLACK);
            rightText.setTextColor(Color.WHITE);
            rightText.setText(triplet.diffs.get(i).toString());
        }
        layout.requestLayout();
    }
}
