/*
 * Holds the four corner points of one barcode in view coordinates, together with its decode
 * result, and derives from them the values used for drawing and hit-testing. addOverlayData or
 * updateOverlayData set the corners, then calculateLayoutParams fills the edge box, the side
 * lengths and the min/max box, and ends with the handleCustomTemplateSetting hook.
 * isPointWithinView tests against the min/max box.
 */
package com.honeywell.plugins.ar.arbase;

import android.graphics.Point;

import com.honeywell.core.DecodeResult;

public class ARData {
    public Point tl;
    public Point tr;
    public Point bl;
    public Point br;
    public float minX = 0;
    public float maxX = 0;
    public float minY = 0;
    public float maxY = 0;

    public Point rect_tl;
    public Point rect_tr;
    public Point rect_bl;
    public Point rect_br;

    public int left;
    public int right;
    public int top;
    public int bottom;
    public int width;
    public int height;
    public DecodeResult decodeResult;
    public DecodeResult.DecodeResultType decodeResultType;


    /**
     * Averages the midpoints of the two diagonals, and each midpoint uses integer division before
     * widening: corners tl (0,0), tr (10,0), bl (0,5), br (11,5) give (5,2).
     */
    public Point GetCenter() {
        Point ptCenter = new Point();

        double center1X = (tl.x + br.x) / 2;
        double center1Y = (tl.y + br.y) / 2;

        double center2X = (tr.x + bl.x) / 2;
        double center2Y = (tr.y + bl.y) / 2;

        ptCenter.x = (int) ((center1X + center2X) / 2);
        ptCenter.y = (int) ((center1Y + center2Y) / 2);
        return ptCenter;
    }

    /**
     * Plain mean of the four corners with integer division; for the same corners it gives (21/4,
     * 10/4) = (5,2).
     */
    public Point GetCentroid() {
        Point ptCenter = new Point();

        ptCenter.x = (tl.x + tr.x + bl.x + br.x) / 4;
        ptCenter.y = (tl.y + tr.y + bl.y + br.y) / 4;
        return ptCenter;
    }

    public void addOverlayData(Point tl, Point tr, Point bl, Point br, DecodeResult decodeResult, DecodeResult.DecodeResultType decodeResultType) {
        this.decodeResult = decodeResult;
        this.decodeResultType = decodeResultType;
        this.tl = tl;
        this.tr = tr;
        this.bl = bl;
        this.br = br;
        calculateLayoutParams();
    }

    public void calculateLayoutParams() {
        // left and top take the smaller of the two corners on that side, and right and bottom the
        // larger. AROverlayView uses this box as its redraw area and its drawing centre.
        left = Math.min(tl.x, bl.x);
        top = Math.min(tl.y, tr.y);
        right = Math.max(tr.x, br.x);
        bottom = Math.max(br.y, bl.y);
        // Width and height are side lengths measured from tl, not box sizes, so a tilted code
        // keeps its true size: tl (0,0) and tr (30,40) give width 50.
        double tempWidth = Math.sqrt(Math.pow((tr.x - tl.x), 2) + Math.pow((tr.y - tl.y), 2));
        double tempHeight = Math.sqrt(Math.pow((bl.x - tl.x), 2) + Math.pow((bl.y - tl.y), 2));
        width = (int) tempWidth;
        height = (int) tempHeight;
        // The min/max box covers all four corners and is what isPointWithinView tests.
        minX = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        maxX = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
        minY = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
        maxY = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);
        handleCustomTemplateSetting();
    }

    /**
     * Only the edge box and the size are zeroed; the corners and the min/max box stay, so
     * hit-testing still uses the old bounds. A width of 0 makes AROverlayView skip drawing.
     */
    public void clearOverlayData() {
        left = 0;
        top = 0;
        bottom = 0;
        right = 0;
        width = 0;
        height = 0;
    }

    public boolean isPointWithinView(int x, int y) {
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            return true;
        } else {
            return false;
        }
    }

    // Hook for subclasses, called after the layout values are recalculated
    protected void handleCustomTemplateSetting() {

    }

    /**
     * Replaces the hit-test box with these rectangle points; a later calculateLayoutParams
     * overwrites it again from the corners.
     */
    public void setRectangePoints(Point tl, Point tr, Point bl, Point br) {
        rect_bl = bl;
        rect_br = br;
        rect_tl = tl;
        rect_tr = tr;
        minX = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        maxX = Math.max(Math.max(Math.max(rect_tl.x, rect_tr.x), rect_bl.x), rect_br.x);
        minY = Math.min(Math.min(Math.min(rect_tl.y, rect_tr.y), rect_bl.y), rect_br.y);
        maxY = Math.max(Math.max(Math.max(rect_tl.y, rect_tr.y), rect_bl.y), rect_br.y);
    }

    /**
     * Takes the other frame's Point objects themselves rather than copies, so both frames share
     * their corners afterwards; decodeResultType is not copied.
     */
    public void updateOverlayData(ARData arDataframe) {
        decodeResult = arDataframe.decodeResult;
        tl = arDataframe.tl;
        tr = arDataframe.tr;
        bl = arDataframe.bl;
        br = arDataframe.br;
        calculateLayoutParams();
    }

    /**
     * Empty hook that AROverlayView calls after each animation step, passing the target frame.
     */
    public void handleCustomData(ARData arDataframe) {

    }
}
