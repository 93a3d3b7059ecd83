package com.selverel.hairstyles.common.matching;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.hairstyles.common.matching.color.ColorUtils;
import com.selverel.makeup.base.data.FacePoints;
import com.selverel.makeup.base.data.HairstylesData;
import com.selverel.math.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures on hair masks, in plain Java. A mask pixel is hair when its red channel is above 127
 * (masks hold 0 and 255). Regions are {top row, left column, bottom row, right column}, all
 * inclusive, {0, 0, 0, 0} when there is no hair.
 *
 * The measures compare with a hairstyle's data made the same way from its alpha image:
 * - sectors: the hair's bounding box is cut into n equal column bands; each value is the depth
 *   of the lowest hair pixel in the band below the box top, in percent of the box width
 *   (0 for a band without hair);
 * - leftBottom / rightBottom: the lowest hair row left of the face's left edge / right of its
 *   right edge, in percent of the image height (0 when there is no hair on that side);
 * - meanRGB: the mean hair colour.
 */
public class MatchingUtils {

    /**
     * Mean hair colour of the last photo given to getLeftEndPoint/getRightEndPoint (the only
     * calls that get the photo), for the colour part of getScoreFromHairStyles.
     */
    static int userHairColor = Color.BLACK;

    static boolean isHair(int pixel) {
        return Color.red(pixel) > 127;
    }

    static int[] pixels(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    public static void jniGetHairMaskRegion(Bitmap mask, int[] out) {
        jniGetHairMaskSectorRegion(mask, 0, mask.getHeight() - 1, out);
    }

    /**
     * The hair region within rows startRow..endRow.
     */
    public static void jniGetHairMaskSectorRegion(Bitmap mask, int startRow, int endRow, int[] out) {
        int w = mask.getWidth();
        int[] px = pixels(mask);
        int top = -1, left = w, bottom = -1, right = -1;
        startRow = Math.max(0, startRow);
        endRow = Math.min(mask.getHeight() - 1, endRow);
        for (int y = startRow; y <= endRow; y++) {
            for (int x = 0; x < w; x++) {
                if (isHair(px[y * w + x])) {
                    if (top < 0) top = y;
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (top < 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
        } else {
            out[0] = top;
            out[1] = left;
            out[2] = bottom;
            out[3] = right;
        }
    }

    /**
     * Hair length per column band, see the class comment.
     */
    public static void jniGetHairLengthSectors(Bitmap mask, int[] out, int n) {
        int[] region = new int[4];
        jniGetHairMaskRegion(mask, region);
        int w = mask.getWidth();
        int[] px = pixels(mask);
        int boxWidth = region[3] - region[1] + 1;
        for (int i = 0; i < n; i++) {
            int c0 = region[1] + i * boxWidth / n;
            int c1 = Math.max(c0 + 1, region[1] + (i + 1) * boxWidth / n);
            int lowest = -1;
            for (int x = c0; x < c1 && x <= region[3]; x++) {
                for (int y = region[2]; y > lowest && y >= region[0]; y--) {
                    if (isHair(px[y * w + x])) {
                        lowest = y;
                        break;
                    }
                }
            }
            out[i] = lowest < 0 ? 0 : Math.round(100f * (lowest - region[0] + 1) / boxWidth);
        }
    }

    /**
     * The lowest hair pixel left of column x; (x, 0) when there is none.
     */
    public static Vector2D getLeftEndPoint(Bitmap mask, Bitmap img, int x) {
        userHairColor = meanHairColor(mask, img);
        return lowestHair(mask, 0, Math.min(x, mask.getWidth()), x);
    }

    /**
     * The lowest hair pixel right of column x; (x, 0) when there is none.
     */
    public static Vector2D getRightEndPoint(Bitmap mask, Bitmap img, int x) {
        userHairColor = meanHairColor(mask, img);
        return lowestHair(mask, Math.max(x + 1, 0), mask.getWidth(), x);
    }

    static Vector2D lowestHair(Bitmap mask, int c0, int c1, int x) {
        int w = mask.getWidth();
        int[] px = pixels(mask);
        for (int y = mask.getHeight() - 1; y >= 0; y--) {
            for (int c = c0; c < c1; c++) {
                if (isHair(px[y * w + c])) {
                    return new Vector2D(c, y);
                }
            }
        }
        return new Vector2D(x, 0);
    }

    /**
     * Mean colour of img under the hair in mask, as HairstylesData.meanRGB holds it.
     */
    static int meanHairColor(Bitmap mask, Bitmap img) {
        int[] m = pixels(mask);
        int[] p = pixels(img);
        long r = 0, g = 0, b = 0, count = 0;
        for (int i = 0; i < m.length && i < p.length; i++) {
            if (isHair(m[i])) {
                r += Color.red(p[i]);
                g += Color.green(p[i]);
                b += Color.blue(p[i]);
                count++;
            }
        }
        if (count == 0) {
            return Color.BLACK;
        }
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    /**
     * One score per hairstyle, lower is closer: the mean sector difference, plus the end point
     * differences (percent of the mask height), plus a quarter of the colour distance.
     */
    public static void getScoreFromHairStyles(int[] scores, List<HairstylesData> styles, FacePoints facePoints,
            Vector2D left, Vector2D right, int[] userSectors, int maskHeight) {
        float userLeft = 100f * left.y / maskHeight;
        float userRight = 100f * right.y / maskHeight;
        for (int i = 0; i < styles.size(); i++) {
            HairstylesData style = styles.get(i);
            float sectorScore = 0;
            int[] sectors = style.sectors;
            if (sectors != null && sectors.length > 0) {
                for (int k = 0; k < userSectors.length; k++) {
                    sectorScore += Math.abs(userSectors[k] - sectors[k * sectors.length / userSectors.length]);
                }
                sectorScore /= userSectors.length;
            }
            float endScore = Math.abs(userLeft - style.endpoints[0]) + Math.abs(userRight - style.endpoints[1]);
            double colorScore = ColorUtils.colorDiff(userHairColor, style.meanRGB) / 4;
            scores[i] = (int) Math.round(sectorScore + endScore + colorScore);
        }
    }

    /**
     * The colours of the hair in face, grouped into 4 levels per channel: one swatch per group
     * that has hair, with the group's mean colour and pixel count. Hair is where the mask is 0,
     * as in the hairstyles' alpha images, or 255 with hairIsWhite.
     */
    public static List<SwatchInfoHolder> getHairSwatches(Bitmap mask, Bitmap face, boolean hairIsWhite) {
        int[] m = pixels(mask);
        int[] p = pixels(face);
        long[][] sums = new long[64][3];
        int[] counts = new int[64];
        for (int i = 0; i < m.length && i < p.length; i++) {
            if (isHair(m[i]) == hairIsWhite) {
                int r = Color.red(p[i]), g = Color.green(p[i]), b = Color.blue(p[i]);
                int group = (r >> 6) * 16 + (g >> 6) * 4 + (b >> 6);
                sums[group][0] += r;
                sums[group][1] += g;
                sums[group][2] += b;
                counts[group]++;
            }
        }
        List<SwatchInfoHolder> swatches = new ArrayList<SwatchInfoHolder>();
        for (int k = 0; k < 64; k++) {
            int c = counts[k];
            if (c > 0) {
                swatches.add(new SwatchInfoHolder(
                        Color.rgb((int) (sums[k][0] / c), (int) (sums[k][1] / c), (int) (sums[k][2] / c)), c));
            }
        }
        return swatches;
    }
}
