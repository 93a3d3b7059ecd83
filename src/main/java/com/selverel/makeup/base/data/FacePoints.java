/*
 * Stores one face's 25 landmark points in a single flat array, split by fixed index ranges into
 * two eyes, two brows, an outer lip and an inner lip, plus an iris centre and integer radius per
 * eye and a mouth-open flag. The region getters return new arrays filled from that array, so edits
 * to them take effect only when written back through setFacePoints, which is how every setDefault
 * method stores its result. Points come from a plist asset, from a binary stream written by save,
 * or from the setDefault builders. Those builders derive the eyes and outer lip from a face box,
 * and the brows, inner lip and irises from existing eye or lip points, so eyes should be placed
 * before brows and irises, and the outer lip before the inner lip. The box and path methods turn
 * regions into Android RectF bounds and quadratic Path outlines for drawing.
 */
package com.selverel.makeup.base.data;

import android.graphics.Path;
import android.graphics.RectF;

import com.selverel.libs.data.PListParser;
import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;
import com.selverel.math.Vector2DUtils;
import com.selverel.utils.AppKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;

public class FacePoints {
    static final String TAG = FacePoints.class.getSimpleName();
    
    /**
     * Comes from the plist entry or the saved stream; when a plist marks it false, the inner lip
     * is rebuilt from the outer lip.
     */
    private boolean mIsMouthOpen = false;
    
    public static final int NUM_EYES = 2;
    
    public static final int LE_INDEX = 0;
    public static final int EYE_LENGTH = 4;
    /**
     * Each region starts where the previous one ends: RE_INDEX = 4, LB_INDEX = 8, RB_INDEX = 11,
     * OL_INDEX = 14, IL_INDEX = 21, so the total below is 21 + 4 = 25.
     */
    public static final int RE_INDEX = LE_INDEX + EYE_LENGTH;

    public static final int LB_INDEX = RE_INDEX + EYE_LENGTH;
    public static final int BROW_LENGTH = 3;
    public static final int RB_INDEX = LB_INDEX + BROW_LENGTH;
    
    public static final int OL_INDEX = RB_INDEX + BROW_LENGTH;
    public static final int OUTLIP_LENGTH = 7;
    public static final int IL_INDEX = OL_INDEX + OUTLIP_LENGTH;
    public static final int INLIP_LENGTH = 4;
    
    private int mTotalNumFacePoints = IL_INDEX + INLIP_LENGTH;
    
    //eyes {
    // 0, 1,
    // 2, 3,
    // 4, 5,
    // 6, 7 }
    //brows {
    // 8 ,
    // 9,
    // 10,
    // 11,
    // 12,
    // 13 }
    //outerlip {
    // 14, 15,
    // 16, 17,
    // 18, 19,
    // 20 }
    //inner lip {
    // 21, 22,
    // 23, 24}
    private Vector2D[] mAllFacePoints;
    
    private IrisData[] mIris;
    
    /**
     * Every slot is allocated up front, so setters and load can write into existing vectors
     * instead of replacing them.
     */
    public FacePoints() {
        mAllFacePoints = new Vector2D[mTotalNumFacePoints];
        Vector2DUtils.allocate(mAllFacePoints);
        
        mIris = new IrisData[NUM_EYES];
        mIris[0] = new IrisData();
        mIris[1] = new IrisData();
        tempRect = new MFRect();
    }
    
    // clamps all points to be between 0 and w & h
    public void clampPoints(int w, int h) {
        // Iris radii are left unchanged; only the landmark points and the two iris centres are
        // clamped.
        clampPoints(mAllFacePoints, w, h);
        clampPoint(mIris[0].center, w, h);
        clampPoint(mIris[1].center, w, h);
    }
    
    // clamps a single point to be between 0 and w & h
    private void clampPoint(Vector2D v, int w, int h) {
        // Bounds are inclusive: x = -3 becomes 0 and x = w + 5 becomes w, so a point may sit
        // exactly on w or h.
        if (v.x < 0)
            v.x = 0;
        if (v.y < 0)
            v.y = 0;
        if (v.x > w)
            v.x = w;
        if (v.y > h)
            v.y = h;
    }
    
    // clamps all the points in an array to be between 0 and w & h
    private void clampPoints(Vector2D[] va, int w, int h) {
        for (Vector2D v : va) {
            clampPoint(v, w, h);
        }
    }
    
    public void clearInnerLipPoints() {
        // The getter returns a new array, so the zeroed values reach the stored points only
        // through the setFacePoints call below.
        Vector2D[] innerLip = getInnerLip();
        for (int i = 0; i < innerLip.length; i++) {
            innerLip[i].set(0f, 0f);
        }
        setFacePoints(innerLip, IL_INDEX, innerLip.length);
    }
    
    public Vector2D[] getAllFacePoints() {
        // Returns a snapshot; changing the returned vectors leaves this object untouched.
        Vector2D[] points = new Vector2D[mTotalNumFacePoints];
        Vector2DUtils.allocate(points);
        for (int i = 0; i < mTotalNumFacePoints; i++) {
            points[i].set(mAllFacePoints[i].x, mAllFacePoints[i].y);
        }
        return points;
    }
    
    public Vector2D getFacePoint(int index) {
        return new Vector2D(mAllFacePoints[index]);
    }
    
    // six model points: 1 = left, 3 = top, 5 = right; 0, 2, 4 stay at the origin
    public Vector2D[] getModelPoints() {
        // Slots 0, 2 and 4 are built with the no-argument constructor; only 1, 3 and 5 are
        // computed from the eyes.
        Vector2D[] m = new Vector2D[6];
        m[0] = new Vector2D();
        m[2] = new Vector2D();
        m[4] = new Vector2D();
        
        Vector2D[] le = getLeftEye();
        Vector2D[] re = getRightEye();

        float wle = le[2].x - le[0].x;
        float wre = re[2].x - re[0].x;
        // w is the mean eye width taken from corners 0 and 2 of each eye, e.g. 40 and 40 give w =
        // 40.
        float w = (wle + wre) / 2.0f;

        // eyes
        m[1] = new Vector2D(new float[] { le[0].x - (w) / 2.0f, le[0].y + w });
        // With le[0] = (100,200), re[2] = (220,200) and w = 40, m[1] = (80,240) and m[5] =
        // (240,240): half a width outward and one width lower.
        m[5] = new Vector2D(new float[] { re[2].x + (w) / 2.0f, re[2].y + w });

        // m[3] sits midway between m[1] and m[5] and above them by two thirds of their span; with
        // the numbers above that gives (160, 240 - 106.67) = (160, 133.33).
        m[3] = new Vector2D(new float[] { (m[1].x + m[5].x) / 2.0f, ((m[1].y + m[5].y) / 2.0f)
                - ((m[5].x - m[1].x) * 1.3333334f / 2.0f) });
        return m;
    }
    
    public Vector2D getIrisCenter(boolean left) {
        return left ? mIris[0].center.newCopy() : mIris[1].center.newCopy();
    }

    public int getIrisRadius(boolean left) {
        return left ? mIris[0].radius : mIris[1].radius;
    }
    
    public int getLength() {
        return mTotalNumFacePoints;
    }
    
    public Vector2D[] getLeftEye() {
        Vector2D[] leftEye = new Vector2D[EYE_LENGTH];
        Vector2DUtils.allocate(leftEye);
        for (int i = 0; i < leftEye.length; i++) {
            leftEye[i].set(mAllFacePoints[i + LE_INDEX]);
        }
        return leftEye;
    }
    
    public Vector2D[] getRightEye() {
        Vector2D[] rightEye = new Vector2D[EYE_LENGTH];
        Vector2DUtils.allocate(rightEye);
        for (int i = 0; i < rightEye.length; i++) {
            rightEye[i].set(mAllFacePoints[i + RE_INDEX]);
        }
        return rightEye;
    }
    
    public Vector2D[] getLeftBrow() {
        Vector2D[] leftBrow = new Vector2D[BROW_LENGTH];
        Vector2DUtils.allocate(leftBrow);
        for (int i = 0; i < leftBrow.length; i++) {
            leftBrow[i].set(mAllFacePoints[i + LB_INDEX]);
        }
        return leftBrow;
    }
    
    public Vector2D[] getRightBrow() {
        Vector2D[] brow = new Vector2D[BROW_LENGTH];
        Vector2DUtils.allocate(brow);
        for (int i = 0; i < brow.length; i++) {
            brow[i].set(mAllFacePoints[i + RB_INDEX]);
        }
        return brow;
    }
    
    public Vector2D[] getOuterLip() {
        Vector2D[] outerLip = new Vector2D[OUTLIP_LENGTH];
        Vector2DUtils.allocate(outerLip);
        for (int i = 0; i < outerLip.length; i++) {
            outerLip[i].set(mAllFacePoints[i + OL_INDEX]);
        }
        return outerLip;
    }
    
    public Vector2D[] getInnerLip() {
        Vector2D[] innerLip = new Vector2D[INLIP_LENGTH];
        Vector2DUtils.allocate(innerLip);
        for (int i = 0; i < innerLip.length; i++) {
            innerLip[i].set(mAllFacePoints[i + IL_INDEX]);
        }
        return innerLip;
    }
    
    public boolean getIsMouthOpen() {
        return mIsMouthOpen;
    }
    
    /**
     * Scratch rectangle shared by every box method; each call overwrites it before converting into
     * the caller's RectF.
     */
    private MFRect tempRect;

    public void getBrowBox(RectF dst, boolean left) {
        Vector2D[] brow = left ? getLeftBrow() : getRightBrow();
        tempRect.set(brow);
        tempRect.convertTo(dst);
    }

    public void getBrowPath(Path dst, boolean left) {
        Vector2D[] brow = left ? getLeftBrow() : getRightBrow();
        // rewind clears the caller's path first, so one Path object can be reused across frames.
        dst.rewind();
        dst.moveTo(brow[0].x, brow[0].y);
        // Each quadratic control point takes the x midpoint of its two ends and the y of brow[1],
        // so both halves arch toward the middle point's height.
        dst.quadTo((brow[0].x + brow[1].x) / 2f, brow[1].y, brow[1].x, brow[1].y);
        dst.quadTo((brow[1].x + brow[2].x) / 2f, brow[1].y, brow[2].x, brow[2].y);
    }

    public float getBrowWidth() {
        final RectF rectF = new RectF();
        getEyeBox(rectF, true);
        // Taking the larger side keeps the size sensible when an eye box is taller than it is
        // wide.
        final float eye1width = Math.max(rectF.width(), rectF.height()) ;
        getEyeBox(rectF, false);
        final float eye2width = Math.max(rectF.width(), rectF.height()) ;
        // The smaller of the two eye sizes is used, divided by 4; eye sizes 40 and 36 give 9.
        return Math.min(eye1width, eye2width) / 4f;
    }

    public void getEyeBox(RectF dst, boolean left) { 
        Vector2D[] eye = left ? getLeftEye() : getRightEye();
        tempRect.set(eye);
        tempRect.convertTo(dst);
    }

    public void getEyeRegion(RectF dst) {
        Vector2D[] eye = getLeftEye();
        tempRect.set(eye);
        eye = getRightEye();
        // add grows the box set from the left eye, so the result spans both eyes.
        tempRect.add(eye);
        tempRect.convertTo(dst);
    }


    /**
     * The inner face: the box around the eyes, brows and outer lip.
     */
    public void getFaceBox(RectF dst) {
        tempRect.set(getLeftEye());
        tempRect.add(getRightEye());
        tempRect.add(getLeftBrow());
        tempRect.add(getRightBrow());
        tempRect.add(getOuterLip());
        tempRect.convertTo(dst);
    }

    /**
     * The face box the landmarks imply, the inverse of setDefaultEye and setDefaultOuterLip: the
     * outer eye corners lie 10% of the width inside it, the eye line at 40% and the lip bottom at
     * 95% of its height.
     */
    public RectF getFaceBoxDetected() {
        Vector2D[] le = getLeftEye();
        Vector2D[] re = getRightEye();
        Vector2D[] lip = getOuterLip();
        // Reverses setDefaultEye and setDefaultOuterLip: outer corners 100 and 260 give width 200
        // and left 80; eyeY 200 with lip[5].y 310 gives height 110 / 0.55 = 200 and top 120.
        float width = (re[2].x - le[0].x) / 0.8f;
        float eyeY = (le[0].y + re[2].y) / 2f;
        // Lip bottom at 95% and eye line at 40% leave 0.55 of the height between them.
        float height = (lip[5].y - eyeY) / 0.55f;
        float left = le[0].x - width / 10f;
        float top = eyeY - 0.4f * height;
        return new RectF(left, top, left + width, top + height);
    }

    public void getEyePath(Path dst, boolean left) {
        Vector2D[] eye = left ? getLeftEye() : getRightEye();

        dst.rewind();
        dst.moveTo(eye[0].x, eye[0].y);
        // The upper lid's two curves use eye[1].y as their control height and the lower lid's two
        // curves use eye[3].y, so the outline bulges out to those points.
        dst.quadTo((eye[0].x + eye[1].x) / 2f, eye[1].y, eye[1].x, eye[1].y);
        dst.quadTo((eye[1].x + eye[2].x) / 2f, eye[1].y, eye[2].x, eye[2].y);
        dst.quadTo((eye[2].x + eye[3].x) / 2f, eye[3].y, eye[3].x, eye[3].y);
        dst.quadTo((eye[3].x + eye[0].x) / 2f, eye[3].y, eye[0].x, eye[0].y);
    }

    public void getInnerLipBox(RectF dst) {
        Vector2D[] lip = getInnerLip();
        tempRect.set(lip);
        tempRect.convertTo(dst);
    }
    public void getInnerLipPath(Path dst) {
        Vector2D[] lip = getInnerLip();
        dst.rewind();
        dst.moveTo(lip[0].x, lip[0].y);
        dst.quadTo((lip[0].x + lip[1].x)/2f, lip[1].y, lip[1].x, lip[1].y);
        // Same four-curve closed shape as the eye path, with lip[1] setting the top height and
        // lip[3] the bottom height.
        dst.quadTo((lip[1].x + lip[2].x)/2f, lip[1].y, lip[2].x, lip[2].y);
        dst.quadTo((lip[2].x + lip[3].x)/2f, lip[3].y, lip[3].x, lip[3].y);
        dst.quadTo((lip[3].x + lip[0].x)/2f, lip[3].y, lip[0].x, lip[0].y);
    }

    public void getOuterLipBox(RectF dst) {
        Vector2D[] lip = getOuterLip();
        tempRect.set(lip);
        tempRect.convertTo(dst);
    }

    public void getOuterLipPath(Path dst) {
        Vector2D[] lip = getOuterLip();
        
        dst.rewind();
        dst.moveTo(lip[0].x, lip[0].y);
        dst.quadTo((lip[0].x + lip[1].x)/2f, lip[1].y, lip[1].x, lip[1].y);
        // Controls at one third and two thirds of the way between the peaks pull each curve toward
        // its nearer peak while dipping to the centre point lip[2].
        dst.quadTo(((1f/3f)*lip[1].x + (2f/3f)*lip[2].x), lip[1].y, lip[2].x, lip[2].y);
        dst.quadTo(((2f/3f)*lip[2].x + (1f/3f)*lip[3].x), lip[3].y, lip[3].x, lip[3].y);
        dst.quadTo((lip[3].x + lip[4].x)/2f, lip[3].y, lip[4].x, lip[4].y);
        dst.quadTo((lip[4].x + lip[5].x)/2f, lip[5].y, lip[5].x, lip[5].y);
        // The bottom edge from lip[5] to lip[6] is a straight segment; only the closing curve back
        // to lip[0] is rounded.
        dst.lineTo(lip[6].x, lip[6].y);
        dst.quadTo((lip[6].x + lip[0].x)/2f, lip[6].y, lip[0].x, lip[0].y);
    }

    public void scalePoints(float scale) {
        // Iris centres and radii are scaled together with the points; each radius is truncated to
        // an int, as IrisData.scale shows.
        Vector2DUtils.scale(mAllFacePoints, scale);
        mIris[0].scale(scale);
        mIris[1].scale(scale);
    }
    
    public void set(FacePoints newFacePoints) {
        // Coordinates are copied value by value, so later changes to the source object do not
        // affect this one.
        if (mTotalNumFacePoints != newFacePoints.mTotalNumFacePoints) {
            throw new IllegalArgumentException("Total number of face points should be the same.");
        }
        for (int i = 0; i < mTotalNumFacePoints; i++) {
            mAllFacePoints[i].set(newFacePoints.mAllFacePoints[i]);
        }
        mIsMouthOpen = newFacePoints.mIsMouthOpen;
        mIris[0].set(newFacePoints.mIris[0]);
        mIris[1].set(newFacePoints.mIris[1]);
    }
    
    public void setFacePoints(String [] strPoints) {
        if (strPoints.length != mTotalNumFacePoints) {
            // Only a full set of 25 is accepted; the per-index overloads below set single points.
            throw new RuntimeException("FacePoints object expects 25 face points but received " + strPoints.length);
        }
        for (int i = 0; i < mTotalNumFacePoints; i++) {
            mAllFacePoints[i].fromString(strPoints[i]);
        }
    }
    
    public void setFacePoints(String strPoint, int index) {
        // The point is parsed in place by Vector2D.fromString; index must lie within 0 to 24.
        mAllFacePoints[index].fromString(strPoint);
    }
    
    public void setFacePoint(Vector2D newPoint, int index) {
        mAllFacePoints[index].set(newPoint);
    }
    
    public void setFacePoints(Vector2D[] newPoints, int startIndex, int length) {
        for (int i = 0; i < length; i++) {
            // Reads newPoints from index 0 but writes from startIndex, so a region array can be
            // stored back to its place in the flat array.
            setFacePoint(newPoints[i], startIndex + i);
        }
    }
    
    public void setIsMouthOpen(boolean isOpen) {
        mIsMouthOpen = isOpen;
    }
    
    public void setIris(float x, float y, int r, boolean left) {
        // Radius is set before centre, but the two are independent fields, so the order does not
        // affect the result.
        setIrisRadius(r, left);
        setIrisCenter(x, y, left);
    }
    
    public void setIrisCenter(float x, float y, boolean left) {
        if (left) {
            mIris[0].center.x = x;
            mIris[0].center.y = y;
        } else {
            mIris[1].center.x = x;
            mIris[1].center.y = y;
        }
    }

    public void setIrisRadius(int r, boolean left) {
        if (left) {
            mIris[0].radius = r;
        } else {
            mIris[1].radius = r;
        }
    }
    
    public void shiftAllPoints(float dx, float dy) {
        for (Vector2D point : mAllFacePoints) {
            point.move(dx, dy);
        }
        mIris[0].move(dx, dy);
        mIris[1].move(dx, dy);
    }
        
    public void save(DataOutputStream dataStream) throws IOException {
        if (dataStream == null) {
            throw new NullPointerException("Output Data stream is null.");
        }
        // Fixed layout: 25 x/y float pairs, a boolean, then x, y and int radius for the left iris
        // and then the right, 225 bytes in all; load must read the same order.
        for (int i = 0; i < mAllFacePoints.length; i++) {
            dataStream.writeFloat(mAllFacePoints[i].x);
            dataStream.writeFloat(mAllFacePoints[i].y);
        }
        dataStream.writeBoolean(mIsMouthOpen);
        dataStream.writeFloat(mIris[0].center.x);
        dataStream.writeFloat(mIris[0].center.y);
        dataStream.writeInt(mIris[0].radius);
        dataStream.writeFloat(mIris[1].center.x);
        dataStream.writeFloat(mIris[1].center.y);
        dataStream.writeInt(mIris[1].radius);
    }
    
    public void load(DataInputStream dataStream) throws IOException {
        if (dataStream == null) {
            throw new NullPointerException("Input Data stream is null.");
        }
        float x;
        float y;
        // Reads exactly mTotalNumFacePoints pairs, so a stream written with a different point
        // count misaligns every field after it.
        for (int i = 0; i < mTotalNumFacePoints; i++) {
            x = dataStream.readFloat();
            y = dataStream.readFloat();
            mAllFacePoints[i].set(x, y);
        }
        mIsMouthOpen = dataStream.readBoolean();
        x = dataStream.readFloat();
        y = dataStream.readFloat();
        int radius = dataStream.readInt();
        // true selects mIris[0], the left iris, mirroring the write order in save.
        setIris(x, y, radius, true);
        x = dataStream.readFloat();
        y = dataStream.readFloat();
        radius = dataStream.readInt();
        setIris(x, y, radius, false);
    }
    
    /**
     * Load FacePoints from a Plist asset. The Plist holds an array of models;
     * the entry at modelIndex is used to set up these face points.
     * @param name asset path of the Plist file
     * @param modelIndex index of the model in the Plist array
     */
    public void load(String name, int modelIndex) {
        InputStream in = null;
        try {
            in = AppKeys.getAssetManager().open(name);
        } catch (IOException e) {
            throw new RuntimeException("could not open: " + name);
        }
        // The parser gets the raw stream; the stream is closed only after parsing.
        Node rootNode = PListParser.parse(in);
        if (rootNode == null) {
            throw new RuntimeException("Failed to parse info from: " + name);
        }
        IOUtils.closeQuietly(in);
        ArrayList<Object> dataArray = PListParser.simplifyRecursive(rootNode);
        // Each top-level plist entry is one model and is cast to a list; a modelIndex outside the
        // array throws from get.
        ArrayList<Object> data = (ArrayList<Object>) dataArray.get(modelIndex);
        setupFacePointsFromPlistData(data);
    }

    private void setupFacePointsFromPlistData(ArrayList<Object> data) {
        String str;
        // Entry 0 is skipped; entries 1 to 25 are points and entry 26 is the mouth-open flag.
        for (int i = 1; i <= mTotalNumFacePoints; i++) {
            str = data.get(i).toString();
            // Drops the first and last character of each point string before fromString parses it.
            str = str.substring(1, str.length() - 1);
            setFacePoints(str, i - 1);
        }
        String isOpenString = data.get(mTotalNumFacePoints + 1).toString();
        // Boolean.parseBoolean yields true only for "true" in any letter case; anything else
        // counts as closed.
        setIsMouthOpen(Boolean.parseBoolean(isOpenString));
        if (!mIsMouthOpen) {
            setDefaultInnerLip();
        }       
    }


    public void setDefaultBrow(boolean left) { 
        Vector2D[] brow, eye;
        int index;
        
        if (left) { 
            brow = getLeftBrow();
            eye = getLeftEye();
            index = LB_INDEX;
        } else { 
            brow = getRightBrow();
            eye = getRightEye();
            index = RB_INDEX;
        }

        // Eye points start at zero from the constructor, so a zero sum at corner 0 is taken as
        // eyes never having been set.
        if ( eye[0].x + eye[0].y == 0) {
            throw new RuntimeException("Cannot find default brow points without valid eye points");
        }
        MFRect eyeMFRect = new MFRect(eye);
        
        // Offsets scale with the eye box: for a 40 by 16 box, brow[0] moves 4 outward and 20 up
        // (0.1 * 40 * 5).
        brow[0].set( eye[0].x - 0.1f*eyeMFRect.width,
                     eye[0].y - 0.1f*eyeMFRect.width *5f );
        
        // The middle brow point rises 0.75 of the eye height above the upper lid, e.g. 12 for a
        // height of 16.
        brow[1].set( eye[1].x,
                     eye[1].y - 0.15f*eyeMFRect.height *5f);
         
        brow[2].set( eye[2].x + 0.1f*eyeMFRect.width, 
                     eye[2].y - 0.10f*eyeMFRect.width*5f );
        setFacePoints(brow, index, brow.length);
    }

    public void setDefaultEye(MFRect facebox, boolean left) {
        int index;
        Vector2D[] eye;
        
        if (left) {
            index = LE_INDEX;
            eye = getLeftEye();
        } else {
            index = RE_INDEX;
            eye = getRightEye();
        }
        
        // Both eyes share one line at 40% of the face box height.
        float centery = facebox.y + (facebox.height * 4f / 10f);
        if (left) {
            eye[0].set(facebox.x + (facebox.width / 10f), centery);
            eye[2].set(facebox.centerx() - (facebox.width / 8f), centery);
        } else {
            eye[0].set(facebox.centerx() + (facebox.width / 8f), centery);
            eye[2].set(facebox.right() - (facebox.width / 10f), centery);
        }
        // eye[1] and eye[3] both start at the midpoint of the two corners.
        eye[1].set(eye[0]);
        eye[1].add(eye[2]);
        eye[1].scale(0.5f);

        eye[3].set(eye[1]);
        // sz is negative because corner 0 lies left of corner 2; with corners at x 20 and 75, sz =
        // -16.5, so eye[1] moves up to y - 16.5 and eye[3] down to y + 16.5.
        float sz = eye[0].x - eye[2].x;
        sz *= 0.3;
        eye[1].move(0.0f, sz);
        eye[3].move(0.0f, -1f*sz);
        setFacePoints(eye, index, eye.length);
    }

    public void setDefaultInnerLip() {
        Vector2D[] outerLip = getOuterLip();
        Vector2D[] innerLip = getInnerLip();
        
        // Width runs corner to corner; height runs from the upper centre dip lip[2] to the lower
        // point lip[5].
        float xsize = outerLip[4].x - outerLip[0].x;
        float ysize = outerLip[5].y - outerLip[2].y;

        // An outer lip 100 wide and 20 tall gives an inner diamond 80 wide and 10 tall.
        xsize *= 0.8;
        ysize *= 0.5;

        // Centred on the mean of all seven outer lip points, not on the middle of their bounding
        // box.
        Vector2D center = getCenterPoint(outerLip, 0, outerLip.length);
        float cx = center.x;
        float cy = center.y;

        innerLip[0].set(cx - 0.5f*xsize, cy);
        innerLip[1].set(cx, cy - 0.5f*ysize);
        innerLip[2].set(cx + 0.5f*xsize, cy);
        innerLip[3].set(cx, cy + 0.5f*ysize);
        setFacePoints(innerLip, IL_INDEX, innerLip.length);
    }

    public void setDefaultIris(boolean left) {
        Vector2D[] eyePoints;
        
        if (left) {
            eyePoints = getLeftEye();
        } else {
            eyePoints = getRightEye();
        }
        
        MFRect eyebox = new MFRect();
        eyebox.set(eyePoints);
        float cx = eyebox.centerx();
        float cy = eyebox.centery();
        // Truncated to an int: a 40 by 16 eye box gives radius 10.
        int r = (int)(Math.max(eyebox.width, eyebox.height) / 4f);
        setIris(cx, cy, r, left);
    }

    public void setDefaultOuterLip(MFRect facebox) {
        Vector2D[] outerLip = getOuterLip();
        
        // For a face box at (0,0) of size 200 by 200: lip width 80, height 25, left 60, top 165.
        float width = 0.4f * facebox.width;
        float height = .125f * facebox.height;
        float left = facebox.x + ((facebox.width - width) / 2.0f);
        // The lip bottom lands at 95% of the face box height, 190 in that example.
        float top = facebox.y + (0.95f * facebox.height) - height;

        outerLip[0].x = left;
        outerLip[0].y = top + (height / 2.0f);

        outerLip[1].x = left + (width / 3.0f);
        outerLip[1].y = top;

        outerLip[2].x = left + width / 2.0f;
        // The centre dip sits a sixth of the lip height below the top points, 169.17 in the
        // example.
        outerLip[2].y = top + (height / 6f);

        outerLip[3].x = left + width * (2f / 3f);
        outerLip[3].y = outerLip[1].y;

        outerLip[4].x = left + width;
        outerLip[4].y = outerLip[0].y;

        outerLip[5].x = outerLip[3].x;
        // The lower points reuse the x of the upper peaks, so the bottom edge spans only the
        // middle third.
        outerLip[5].y = top + height;

        outerLip[6].x = outerLip[1].x;
        outerLip[6].y = outerLip[5].y;
        setFacePoints(outerLip, OL_INDEX, outerLip.length);
    }
    
    /**
     * Averages center.dis2 from the centroid of points[start .. start + length - 1].
     */
    public static double calculateSeparation(Vector2D[] points, int start, int length) {
        Vector2D center = getCenterPoint(points, start, length);
        int end = start + length;
        double distance = 0;
        for (int i = start; i < end; i++) {
            distance += center.dis2(points[i]);
        }
        return distance / length;
    }
    
    /**
     * Mean of the points in the range; the sum is built in a new vector, so the inputs are not
     * changed.
     */
    public static Vector2D getCenterPoint(Vector2D[] points, int start, int length) {
        Vector2D center = new Vector2D();
        int end = start + length;
        for (int i = start; i < end; i++) {
            center.add(points[i]);
        }
        center.divide(length);
        return center;
    }
    
    /**
     * An inner, non-static class, so each instance belongs to a FacePoints object.
     */
    public class IrisData {
        public Vector2D center;
        public int radius;
        
        public IrisData() {
            this(0, 0, 0);
        }
        
        public IrisData(int x, int y, int r) {
            center = new Vector2D(x, y);
            radius = r;
        }
        
        public void set(IrisData newData) {
            center.set(newData.center);
            radius = newData.radius;
        }

        public void scale(float scale) {
            center.scale(scale);
            // Truncates toward zero: radius 7 scaled by 1.5 becomes 10.
            radius = (int) (radius * scale);
        }
        
        /**
         * Only the centre moves; the radius is kept.
         */
        public void move(float dx, float dy) {
            center.move(dx, dy);
        }
    }
}
