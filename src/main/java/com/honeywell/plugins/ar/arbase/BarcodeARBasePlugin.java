/*
 * Keeps the plugin's list of barcode overlays in step with each decode: every result's corners are
 * mapped from image to view coordinates and matched against existing overlays, and the merged list
 * is redrawn. Subclasses supply the overlay views, turn rendering on through renderOverlay and add
 * per-overlay data in HandleOverlayConfiguration. All list changes happen while holding the
 * arOverlayViewList lock. With isPersistenceReq set, an overlay missing from a frame stays on
 * screen until its display countdown runs out.
 */
package com.honeywell.plugins.ar.arbase;

import android.content.Context;
import android.graphics.Point;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.core.DecodeResult;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.SwiftPluginHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for Barcode Augmented Reality plugins
 */
public class BarcodeARBasePlugin extends ARBasePlugin {

    private boolean processing = false;
    private Point lastPoint =  null;
    private double lastDistance = 0;

    /**
     * When true, overlays absent from the latest decode are kept until their display countdown
     * runs out; when false, the list is simply replaced by the current frame's overlays.
     */
    public boolean isPersistenceReq = true;

    public BarcodeARBasePlugin(Context context) {
        super(context);

    }

    /**
     * With this default, updateOverlays clears the list and returns before building any overlay.
     */
    @Override
    protected boolean renderOverlay() { return false; }

    @Override
    protected AROverlayView getAROverlayViewInst() {
        // A subclass that renders overlays must return a fresh instance, because updateOverlays
        // calls methods on the returned view for every new barcode.
        return null;
    }

    @Override
    protected void HandleOverlayConfiguration(ArrayList tmpArOverlayViewList) { }

    /**
     * A successful decode clears the failure counters inherited from the base plugin before the
     * overlays are rebuilt.
     */
    @Override
    protected void onDecode(HSMDecodeResult[] result) {
        // reset the failure count on success
        iFailures = 0;
        lastDecodefailedTime = 0;

        updateOverlays(result);
    }

    /**
     * Add, remove or update AROverlayViews based on decoder output
     * @param result Decode result from SDK
     */
    private void updateOverlays(HSMDecodeResult[] result) {

        processing = false;
        lastPoint = null;
        lastDistance = 0;

        // Clearing under the lock and then invalidating removes stale overlays from the screen as
        // soon as rendering is off.
        if (!BarcodeARBasePlugin.this.renderOverlay()) {
            synchronized (arOverlayViewList) {
                arOverlayViewList.clear();
                postInvalidate();
                return;
            }
        }

        synchronized (arOverlayViewList) {
            ArrayList<AROverlayView> tmpArOverlayViewList = new ArrayList<AROverlayView>();

            for( HSMDecodeResult decodeResult: result ) {
                // transform the barcode corners from image to view coordinates
                BarcodeBounds barcode = decodeResult.getBarcodeBounds();
                int w = barcode.getOriginalImageWidth();
                int h = barcode.getOriginalImageHeight();
                // The screen rotation decides how image axes map onto view axes, so all four
                // corners are mapped with the current rotation.
                int mRotation = SwiftPluginHelper.getScreenRotation(appContext);
                Point tl = SwiftPluginHelper.imgCoordToViewCoord(barcode.getTopLeft(), getWidth(), getHeight(), w, h, mRotation);
                Point tr = SwiftPluginHelper.imgCoordToViewCoord(barcode.getTopRight(), getWidth(), getHeight(), w, h, mRotation);
                Point bl = SwiftPluginHelper.imgCoordToViewCoord(barcode.getBottomLeft(), getWidth(), getHeight(), w, h, mRotation);
                Point br = SwiftPluginHelper.imgCoordToViewCoord(barcode.getBottomRight(), getWidth(), getHeight(), w, h, mRotation);

                ARData latestAR = new ARData();
                latestAR.addOverlayData(tl,tr,bl,br,decodeResult, DecodeResult.DecodeResultType.BARCODE);

                //Overlay for the same barcode exists: update its frame if it moved
                AROverlayView aroverlay = isBarcodePresent(decodeResult, latestAR);
                if( aroverlay != null ) {
                    double diff =getCentroidDiffAndDistance(aroverlay.getARData().GetCentroid(), latestAR.GetCentroid());
                    // A centroid shift at or below DIFF_THRESHOLD keeps the old frame, so the
                    // drawn frame only moves for larger shifts.
                    if ( diff > DIFF_THRESHOLD) {
                        aroverlay.setArDataFrame(latestAR);
                    }
                    tmpArOverlayViewList.add(aroverlay);
                }
                else {
                    // Add new AROverlayView in List
                    aroverlay = getAROverlayViewInst();

                    // A new overlay starts with identical old and current frames.
                    aroverlay.oldArFrame(latestAR);
                    aroverlay.setArDataFrame(latestAR);

                    // Undecoded detections get an overlay only when the object detector is ready
                    // and the plugin type is AR or PANAROMIC; otherwise the new view is dropped.
                    if (latestAR.decodeResult.isDecodedSymbology()){
                        if (overlayColor.length() > 0){
                            aroverlay.setOverlayColor(overlayColor);
                        }
                        tmpArOverlayViewList.add(aroverlay);
                    }
                    else if (DecodeManager.getInstance(appContext).isObjectDetectorReady() && (getPlugInType() == SwiftPlugin.PLUGIN_TYPE.AR || getPlugInType() == SwiftPlugin.PLUGIN_TYPE.PANAROMIC)){
                        tmpArOverlayViewList.add(aroverlay);
                    }
                }
            }

            // Runs on the candidate list before it is merged, so subclasses see only the overlays
            // built from this decode.
            HandleOverlayConfiguration (tmpArOverlayViewList);  // call to update the overlay view with additional data

            // Undecoded overlays are not carried over between frames: they are removed here and
            // return only if this frame's candidates contain them.
            if (arOverlayViewList != null && DecodeManager.getInstance(appContext).isObjectDetectorReady()) {  // remove undecoded overlays from the current list
                Iterator<AROverlayView> iter = arOverlayViewList.iterator();

                while (iter.hasNext()) {
                    AROverlayView overlay = iter.next();
                    if (!overlay.getARData().decodeResult.isDecodedSymbology()) {
                        iter.remove();
                    }
                }
            }

            if (isPersistenceReq) {
                for (AROverlayView arOverlayView : tmpArOverlayViewList) {
                    if (!arOverlayViewList.contains(arOverlayView)) {
                        //Frame is not available, so add it to arOverlayViewList
                        arOverlayViewList.add(arOverlayView);
                    } else {
                        arOverlayViewList.get(arOverlayViewList.indexOf(arOverlayView)).resetDisplayCountDown();
                    }
                }

                // Example with a countdown of 2: an overlay absent for one frame drops to 1, for a
                // second frame to 0, and is removed on the third absent frame; showing up in any
                // frame resets its countdown.
                Iterator<AROverlayView> persistIter = arOverlayViewList.iterator();
                while (persistIter.hasNext()) {
                    AROverlayView overlay = persistIter.next();
                    if (!tmpArOverlayViewList.contains(overlay)) {
                        //Delete overlay if count down is zero, else decrement its count down
                        if (overlay.getDisplayCountDown() == 0) {
                            persistIter.remove();
                        } else {
                            overlay.decrementDisplayCountDown();
                        }
                    } else {
                        arOverlayViewList.get(arOverlayViewList.indexOf(overlay)).resetDisplayCountDown();
                    }
                }
            }    else {
                arOverlayViewList.clear();
                arOverlayViewList.addAll(tmpArOverlayViewList);
            }


            // When a decoded overlay's centroid falls inside an undecoded overlay's area, the
            // undecoded one is treated as covered by it and removed.
            if (DecodeManager.getInstance(appContext).isObjectDetectorReady()) {  // remove undecoded overlays that contain a decoded overlay's centroid
                ArrayList<AROverlayView> decodedList = new ArrayList<>();
                List<AROverlayView> unDecodedList = new ArrayList<>();
                for (AROverlayView overlay : arOverlayViewList) {
                    if (overlay.getARData().decodeResult.isDecodedSymbology()) {
                        decodedList.add(overlay);
                    }
                    else{
                        unDecodedList.add(overlay);
                    }
                }

                for(AROverlayView decoded : decodedList){
                    Iterator<AROverlayView> iter = unDecodedList.iterator();

                    while(iter.hasNext()){
                        AROverlayView undecoded = iter.next();
                        if (undecoded.getARData().isPointWithinView (decoded.getARData().GetCentroid().x, decoded.getARData().GetCentroid().y)) {
                            arOverlayViewList.remove(undecoded);
                            // Dropping it from unDecodedList as well stops later decoded overlays
                            // from testing an overlay that is already gone.
                            iter.remove();
                        }
                    }
                }
            }
        }

        // force a redraw
        postInvalidate();
    }
}
