/*
 * Describes a ring sector around the origin by start and end angles in radians and inner and outer
 * radii, and turns it into Path outlines and a centroid for the wheel-menu drawables. The path and
 * centroid methods use the angles as given and never call normalizeAngle.
 */
package com.selverel.makeup.base.widgets.wheelmenu;

import android.graphics.Path;

import com.selverel.math.Vector2D;

public class ArcRect {
	public double angleStart;
	public double angleEnd;
	public double rStart;
	public double rEnd;

	public ArcRect() {
		angleStart = 0;
		angleEnd = 0;
		rStart = 0;
		rEnd = 0;
	}
	public void set(ArcRect rect) {
		angleStart = rect.angleStart;
		angleEnd = rect.angleEnd;
		rStart = rect.rStart;
		rEnd = rect.rEnd;
	}

	public void set(double angleStart, double angleEnd, double rStart, double rEnd) {
		this.angleStart = angleStart;
		this.angleEnd = angleEnd;
		this.rStart = rStart;
		this.rEnd = rEnd;
	}

	/**
	 * Normalize an angle so that it is between 0 and 2*PI.
	 */
	public static double normalizeAngle(double angle) {
		// -π/2 becomes 3π/2 and 5π becomes π; exactly 2π is left as it is.
		while (angle > 2*Math.PI)
			angle -= 2*Math.PI;
		while (angle < 0)
			angle += 2*Math.PI;
		return angle;
	}

	/**
	 * Set this path to be the arc rect.
	 */
	public void setupPath(Path path) {
		path.moveTo((float)(rStart * Math.cos(angleStart)), (float)(rStart * Math.sin(angleStart)));
		if (Math.abs(rStart) > 0.0001)
			path.lineTo((float)(rStart * Math.cos(angleEnd)), (float)(rStart * Math.sin(angleEnd)));
		path.lineTo((float)(rEnd * Math.cos(angleEnd)), (float)(rEnd * Math.sin(angleEnd)));
		path.lineTo((float)(rEnd * Math.cos(angleStart)), (float)(rEnd * Math.sin(angleStart)));
		path.close();
	}

	/**
	 * Incrementally define a path for an arc rect.
	 * @param path -- the path to augment
	 * @param nSegments -- the number of segments par side which will be used to approximate the arc.
	 */
	public void setupPath(Path path, int nSegments) {
		// Keeping at least 2 stops the divisor nSegments - 1 from being zero; a value of 2 gives
		// straight chords.
		if (nSegments < 2) {
			nSegments = 2;
		}
		path.moveTo((float)(rStart * Math.cos(angleStart)), (float)(rStart * Math.sin(angleStart)));
		if (Math.abs(rStart) > 0.0001) {
			for (int i = 0; i < nSegments; ++i) {
				double t;
				// Points step from angleStart to angleEnd: with 3 segments t is 0, 0.5 and 1, and
				// the first point repeats the moveTo point.
				t = i / (double)(nSegments - 1);
				double angle = t * angleEnd + (1 - t) * angleStart;
				path.lineTo((float)(rStart * Math.cos(angle)), (float)(rStart * Math.sin(angle)));
			}
		}

		{
			for (int i = 0; i < nSegments; ++i) {
				double t;
				t = i / (double)(nSegments - 1);
				// The outer side runs back from angleEnd to angleStart, so the outline does not
				// cross itself before close joins it to the inner start.
				double angle = (1 - t) * angleEnd + t * angleStart;
				path.lineTo((float)(rEnd * Math.cos(angle)), (float)(rEnd * Math.sin(angle)));
			}
		}
		path.close();
	}
	double cross(double x1, double y1, double x2, double y2) {
		return x1 * y2 - y1 * x2;
	}

	/**
	 * Return the centroid of the arc rect.
	 */
	public void getCentroid(Vector2D centroid) {
		// Splits the straight-edged quadrilateral into two triangles and averages their vertex
		// centroids, weighted by area; the curved bulge is ignored. For angles 0 to π/2, rStart 0
		// and rEnd 1, the second triangle has no area and the result is (1/3, 1/3).
		double x1 = Math.cos(angleStart) * rStart;
		double y1 = Math.sin(angleStart) * rStart;
		double x2 = Math.cos(angleStart) * rEnd;
		double y2 = Math.sin(angleStart) * rEnd;
		double x3 = Math.cos(angleEnd) * rEnd;
		double y3 = Math.sin(angleEnd) * rEnd;

		double mass1 = 0.5 * cross(x2 - x1, y2 - y1, x3 - x1, y3 - y1);
		if (mass1 < 0)
			mass1 = -mass1;
		double cx = (x1 + x2 + x3) * mass1 / 3;
		double cy = (y1 + y2 + y3) * mass1 / 3;

		x1 = Math.cos(angleStart) * rStart;
		y1 = Math.sin(angleStart) * rStart;
		x2 = Math.cos(angleEnd) * rEnd;
		y2 = Math.sin(angleEnd) * rEnd;
		x3 = Math.cos(angleEnd) * rStart;
		y3 = Math.sin(angleEnd) * rStart;

		double mass2 = 0.5 * cross(x2 - x1, y2 - y1, x3 - x1, y3 - y1);
		if (mass2 < 0)
			mass2 = -mass2;
		cx += (x1 + x2 + x3) * mass2 / 3;
		cy += (y1 + y2 + y3) * mass2 / 3;

		// normalize
		cx /= (mass1 + mass2);
		cy /= (mass1 + mass2);

		centroid.x = (float) cx;
		centroid.y = (float) cy;
	}
}
