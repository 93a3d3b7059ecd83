package com.selverel.hairstyles.common.matching;

/**
 * One colour of a hair swatch and how many hair pixels have it. Orders by count.
 */
public class SwatchInfoHolder implements Comparable<SwatchInfoHolder> {
    public int rgb;
    public int count;

    public SwatchInfoHolder(int rgb, int count) {
        this.rgb = rgb;
        this.count = count;
    }

    /**
     * Reads a line written by toFileString.
     */
    public SwatchInfoHolder(String line) {
        String[] parts = line.trim().split(" ");
        rgb = (int) Long.parseLong(parts[0], 16);
        count = Integer.parseInt(parts[1]);
    }

    /**
     * The colour as 8 hex digits (ARGB), a space, then the count.
     */
    public String toFileString() {
        return String.format("%08x %d", rgb, count);
    }

    @Override
    public int compareTo(SwatchInfoHolder other) {
        return Integer.compare(count, other.count);
    }
}
