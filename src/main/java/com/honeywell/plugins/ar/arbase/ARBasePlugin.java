/*
 * Keeps the list of AR overlay views for decoded barcodes and draws them on top of the decode
 * view. Subclasses match each new result against the existing overlays with isBarcodePresent.
 * onDraw paints a snapshot copy of the list and starts each overlay's position animation, and a
 * touch is routed to the overlay under the finger using that same snapshot. Decode failures clear
 * the list only after repeated failures spread over persistenceDelay milliseconds, so a single
 * missed frame does not make the overlays flicker. The overlay list is guarded by synchronizing on
 * the list itself.
 */
package com.honeywell.plugins.ar.arbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.SwiftPlugin;

import java.util.ArrayList;
import java.util.List;

public abstract class ARBasePlugin extends DecodeBasePlugin {

    /**
     * Layout resource for undecoded overlays, set in the constructor.
     */
    protected int arLayoutRefUndecoded;

    /**
     * Colour string kept for subclasses; the constructor starts it empty and setOverlayColor
     * replaces it.
     */
    protected String overlayColor;


    public static float DIFF_THRESHOLD = 15.0f;
    /*To accomodate show/hide of overlay in case of false scans*/
    protected int iFailures;
    /**
     * Snapshot of arOverlayViewList taken in onDraw; onTouchEvent searches this copy, so a touch
     * hits what was last drawn.
     */
    protected List<AROverlayView> copyList;
    LayoutInflater layoutInflater;
    protected List<AROverlayView> arOverlayViewList;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Milliseconds that must pass between the first recorded failure and a later one before the
     * overlays are cleared.
     */
    protected int persistenceDelay = 500;
    //Calculate last decode failed time to take care of show/hide of overlay on the basis of time elapsed
    protected long lastDecodefailedTime = 0;

    protected Context appContext;

    public ARBasePlugin(Context context) {
        super(context);
        this.overlayColor = "";
        setPluginType(SwiftPlugin.PLUGIN_TYPE.AR_BASE);

        appContext = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sizes are read at construction time, so a view not yet laid out reports 0 here.
        adjustGUIScalars(getWidth(), getHeight());
        arOverlayViewList = new ArrayList<AROverlayView>();
        arLayoutRefUndecoded = R.layout.undecoded_layout;
    }

    private void adjustGUIScalars(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Empties the list under its lock, then requests a redraw through postInvalidate, which can be
     * called from any thread.
     */
    protected void clearOverlayView() {
        if (arOverlayViewList != null)
            synchronized (arOverlayViewList) {
                arOverlayViewList.clear();
            }
        postInvalidate();
    }

    /**
     * Euclidean distance between two points; for (0,0) to (3,4) it returns 5.
     */
    public float getCentroidDiffAndDistance(Point from, Point to) {
        float x = to.x - from.x;
        float y = to.y - from.y;
        return (float) Math.sqrt((x * x) + (y * y));
    }

    // Finds the overlay showing the same barcode; when several match, the one containing the centroid wins
    protected AROverlayView isBarcodePresent(HSMDecodeResult decodeResult, ARData arValue) {
        List<AROverlayView> matchedlist = new ArrayList<>();

        AROverlayView compareFrameOverlay = null;

        AROverlayView barcodeFrameOverlay = null;

        // Only decoded results are matched; for anything else the method returns null.
        if (decodeResult.isDecodedSymbology()) {
            for (int nIndex = 0; nIndex < arOverlayViewList.size(); nIndex++) {

                HSMDecodeResult decodeResultCompare = (HSMDecodeResult) arOverlayViewList.get(nIndex).arDataFrame.decodeResult;
                if (decodeResult.getBarcodeData().equals(decodeResultCompare.getBarcodeData())
                        && decodeResult.getSymbology().equals(decodeResultCompare.getSymbology())) {
                    matchedlist.add(arOverlayViewList.get(nIndex));
                    barcodeFrameOverlay = arOverlayViewList.get(nIndex);
                }
            }

            // With several matches, the first one whose hit-test box holds the new frame's
            // centroid wins, and if none does the result is null. With one match that overlay is
            // returned, and with no match the result is null.
            if (matchedlist.size() > 1) {
                for (int nItem = 0; nItem < matchedlist.size(); nItem++) {
                    if (matchedlist.get(nItem).getARData().isPointWithinView(arValue.GetCentroid().x, arValue.GetCentroid().y)) {
                        return matchedlist.get(nItem);
                    }
                }
            } else {
                return barcodeFrameOverlay;
            }
        }
        return compareFrameOverlay;
    }

    protected abstract AROverlayView getAROverlayViewInst();

    protected abstract void HandleOverlayConfiguration(ArrayList<AROverlayView> overlayViews);

    protected abstract boolean renderOverlay();

    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
        boolean bSkipRedraw = true;
        // The first failure after a reset records the start time that later failures are measured
        // against.
        if (lastDecodefailedTime == 0) {
            lastDecodefailedTime = System.currentTimeMillis();
        }
        double dTimeElapsed = System.currentTimeMillis() - lastDecodefailedTime;
        // With persistenceDelay 500, take failures at 0, 200 and 600 ms. The first records the
        // time and sets the count to 1. The second reaches 2 but only 200 ms have passed, so it is
        // skipped. The third sees 600 ms, resets the count and the time, and clears the overlays.
        if (++iFailures >= 2) {
            if (dTimeElapsed > persistenceDelay) {
                iFailures = 0;
                bSkipRedraw = false;
                lastDecodefailedTime = 0;
            } else {
                bSkipRedraw = true;
            }
        }
        if (!bSkipRedraw) {
            clearOverlayView();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // The copy is taken under the lock so that drawing and starting animations run without
        // holding it while another thread edits the list.
        synchronized (arOverlayViewList) {
            copyList = new ArrayList<>(arOverlayViewList);
        }
        for (int n = 0; n < copyList.size(); n++) {
            copyList.get(n).draw(canvas);
            // startAnimation starts the animator only when it is not already running, so calling
            // it on every frame does not restart it.
            copyList.get(n).startAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int[] viewLocationOnScreen = new int[2];
            getLocationOnScreen(viewLocationOnScreen); // relative to device’s top-left corner

            // Raw coordinates are measured from the screen; subtracting the view's screen position
            // gives view-local points, the same space as the overlay bounds.
            int x = (int) event.getRawX() - viewLocationOnScreen[0];
            int y = (int) event.getRawY() - viewLocationOnScreen[1];

            // The first overlay whose corner bounding box contains the point gets the event, and
            // the touch is consumed. Other actions and misses fall through to the default
            // handling.
            for (AROverlayView aroView : copyList) {
                ARData currentBarcodeRect = aroView.getARData();
                if (currentBarcodeRect.isPointWithinView(x, y)) {
                    aroView.onTouchEvent(event);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOverlayColor(String overlayColor) {
        this.overlayColor = overlayColor;
    }


}
