/*
 * Holds one hairstyle record, plus helpers to copy it and to convert its color and size codes.
 * HairstylesManager fills the public fields from the catalog JSON. set copies a whole record: it
 * shares strings and enum constants but gives each array field its own copy, rebuilding points
 * element by element. Each enum maps integer codes both ways, returning null for unknown codes.
 * Each enum also reads names by substring and throws when none matches.
 */
package com.selverel.makeup.base.data;

import com.selverel.math.Vector2D;

import java.lang.reflect.Array;
import java.util.Locale;

public class HairstylesData {

    public int HairStyleId;
    public String name;
    public int lastModified;
    public boolean isPremium;

    public String version;

    public HairSizeEnum category;
    public HairColorEnum color;

    public int[] histogram;
    public Vector2D[] points;

    public String thumbnail;
    public String front;
    public String alpha;

    public float[] endpoints;

    public int meanRGB;
    public int[] sectors;
    public int score;

    /**
     * Returns an array with the input's runtime component type and length, each slot holding a new
     * Vector2D built from the matching input element, so moving a copied point leaves the source
     * untouched; a null array throws NullPointerException.
     */
    public static Vector2D[] copyArray(Vector2D[] ray) {
        int N = ray.length;
        Vector2D[] newArray = (Vector2D[]) Array.newInstance(ray.getClass().getComponentType(), N);
        for (int i = 0; i < N; i++) {
            newArray[i] = new Vector2D(ray[i]);
        }

        return newArray;

    }

    /**
     * Copies element by element, giving the same contents as clone; the result can be changed
     * without affecting the input.
     */
    public static int[] copyArray(int[] ray) {
        int N = ray.length;
        int[] newArray = (int[]) Array.newInstance(ray.getClass().getComponentType(), N);
        for (int i = 0; i < N; i++) {
            newArray[i] = ray[i];
        }

        return newArray;

    }

    /**
     * Every array field of other must be non-null, because copyArray and clone dereference it and
     * throw NullPointerException otherwise. endpoints is a primitive array, so clone already gives
     * an independent copy.
     */
    public void set(HairstylesData other) {
        HairStyleId = other.HairStyleId;
        name = other.name;
        lastModified = other.lastModified;
        isPremium = other.isPremium;
        version = other.version;

        category = other.category;
        color = other.color;

        histogram = copyArray(other.histogram);
        points = copyArray(other.points);

        thumbnail = other.thumbnail;
        front = other.front;
        alpha = other.alpha;

        endpoints = other.endpoints.clone();
        meanRGB = other.meanRGB;
        sectors = copyArray(other.sectors);
        score = other.score;
    }

    /**
     * nativeValue is the integer code for each color, and fromInt inverts it, so
     * fromInt(c.getNativeValue()) returns c for every constant.
     */
    public enum HairColorEnum {
        blonde(0),
        red(1),
        brown(2);


        int nativeValue;

        HairColorEnum(int nvalue) {
            nativeValue = nvalue;
        }

        public int getNativeValue() {
            return nativeValue;
        }

        public static HairColorEnum fromInt(int i) {
            HairColorEnum color;
            // Codes outside 0 to 2 give null rather than an exception, so callers must check the
            // result.
            switch (i) {
                case 0:
                    color = blonde;
                    break;
                case 1:
                    color = red;
                    break;
                case 2:
                    color = brown;
                    break;
                default:
                    color = null;
            }
            return color;
        }

        /**
         * Unboxing a null Integer throws NullPointerException before fromInt runs.
         */
        public static HairColorEnum fromInteger(Integer obj) {
            int i = obj;
            return fromInt(i);
        }

        public static HairColorEnum fromInteger(String obj) {
            // Non-numeric text such as "2a" throws NumberFormatException; surrounding spaces are
            // not trimmed, so " 1" also throws.
            int i = Integer.parseInt(obj);
            return fromInt(i);
        }

        public static HairColorEnum fromName(String name) {
            // Lowercasing with Locale.US keeps matching independent of the device language. The
            // checks run in the order blonde, red, brown and the first substring hit wins, so
            // "Reddish Brown" gives red; a name containing none of them throws.
            name = name.toLowerCase(Locale.US);
            HairColorEnum color;
            if (name.contains("blonde")) {
                color = blonde;
            } else if (name.contains("red")) {
                color = red;
            } else if (name.contains("brown")) {
                color = brown;
            } else {
                throw new RuntimeException("invalid HairColor name: " + name);
            }

            return color;
        }

    }

    /**
     * Follows the same scheme as HairColorEnum: codes 0, 1 and 2 stand for short, medium and long,
     * and fromInt returns null for any other code.
     */
    public enum HairSizeEnum {
        shortSize(0),
        mediumSize(1),
        longSize(2);


        int nativeValue;

        HairSizeEnum(int nvalue) {
            nativeValue = nvalue;
        }

        public int getNativeValue() {
            return nativeValue;
        }

        public static HairSizeEnum fromInt(int i) {
            HairSizeEnum size;
            switch (i) {
                case 0:
                    size = shortSize;
                    break;
                case 1:
                    size = mediumSize;
                    break;
                case 2:
                    size = longSize;
                    break;
                default:
                    size = null;
            }
            return size;
        }

        public static HairSizeEnum fromInteger(Integer obj) {
            int i = obj;
            return fromInt(i);
        }

        public static HairSizeEnum fromInteger(String obj) {
            int i = Integer.parseInt(obj);
            return fromInt(i);
        }

        public static HairSizeEnum fromName(String name) {
            // Matching follows the order long, short, medium, so "Medium-Long" gives longSize; an
            // unmatched name throws RuntimeException.
            name = name.toLowerCase(Locale.US);
            HairSizeEnum size;
            if (name.contains("long")) {
                size = longSize;
            } else if (name.contains("short")) {
                size = shortSize;
            } else if (name.contains("medium")) {
                size = mediumSize;
            } else {
                throw new RuntimeException("invalid HairSize name: " + name);
            }

            return size;
        }

    }
}
