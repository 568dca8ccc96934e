/*
 * AR barcode plugin whose user picks a result by tapping an outlined barcode in the live preview,
 * or whose caller gets every decoded barcode at once through getPreviewResult. Taps and double
 * taps reach a GestureDetector through onTouchEvent. A single tap on a decoded overlay finishes
 * the plugin and notifies listeners. A double tap toggles the freeze frame when freeze is enabled.
 * getPreviewResult freezes the frame and blocks on a CountDownLatch until onDecode or
 * onDecodeFailed releases it, and previewRequested steers those callbacks to the latch rather than
 * to listeners. onStart creates the first latch, so it must run before getPreviewResult.
 */
package com.honeywell.plugins.ar.previewselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import camera.CameraFacade;

import com.honeywell.R;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PreviewSelectPlugin extends BarcodeARBasePlugin {

    /**
     * Context used for every DecodeManager, HSMDecoder and CameraFacade singleton lookup.
     */
    private final Context hostContext;
    /**
     * Last frame with outlines drawn and rotated to screen orientation; null until
     * getPreviewResult finds at least one decoded barcode.
     */
    private Bitmap decodedBitmap;
    /**
     * Decoded-barcode layout, passed to overlay views as index 0.
     */
    private int layoutId;
    private GestureDetector gestureDetector;
    /**
     * Returned by renderOverlay; nothing in this class changes it, so overlays are always
     * rendered.
     */
    private boolean overlayRendered = true;
    /**
     * True only while a tap is being handled; taps arriving meanwhile are ignored.
     */
    private boolean selecting;
    /**
     * True from the start of getPreviewResult until preview resumes; while set, decode callbacks
     * only release the latch.
     */
    private boolean previewRequested = false;
    /**
     * One-shot gate for getPreviewResult; a CountDownLatch cannot be reset, so a new one is
     * created in onStart and after each preview request.
     */
    CountDownLatch latch;

    public PreviewSelectPlugin(Context context, Boolean showHints) {
        super(context);
        isPersistenceReq = false;
        setPluginType(SwiftPlugin.PLUGIN_TYPE.AR);
        hostContext = context;
        layoutId = R.layout.previewselect_layout;

        // Gestures are fed by onTouchEvent; single-tap confirmation waits out the double-tap
        // window, so a double tap never also selects.
        gestureDetector = new GestureDetector(hostContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps are ignored while a selection is in progress or when the event is not a
                // down event.
                if (selecting || e.getAction() != MotionEvent.ACTION_DOWN) {
                    return super.onSingleTapConfirmed(e);
                }

                for (AROverlayView aroView : arOverlayViewList) {
                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    // Converts raw screen coordinates into this view's coordinates; e.g. the view
                    // at screen (0,200) and a tap at raw (300,500) gives (300,300).
                    int xi = (int)(e.getRawX()) - location[0];
                    int yi = (int)(e.getRawY()) - location[1];

                    // The first overlay containing the point wins; overlays are cleared even when
                    // its barcode did not decode, in which case nothing is reported.
                    if (aroView.getARData().isPointWithinView(xi, yi)) {
                        selecting = true;
                        if (aroView.getARData().decodeResult.isDecodedSymbology()) {
                            notifySelected((HSMDecodeResult) aroView.getARData().decodeResult);
                        }
                        selecting = false;
                        clearOverlayView();
                        break;
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Does nothing unless freeze is enabled, which onStart decides; otherwise each
                // double tap flips between frozen and live.
                if (DecodeManager.getInstance(hostContext).isFreezeEnabled()){
                    // time to freeze?
                    if (!DecodeManager.getInstance(hostContext).isFreezeFrameOn()){
                        DecodeManager.getInstance(hostContext).setFreezeFrameOn(true);
                        if (HSMDecoder.getInstance(hostContext).getFreezeFrameListener() != null){
                            HSMDecoder.getInstance(hostContext).getFreezeFrameListener().onFreezeFrame();
                        }
                    }
                    else{
                        // time to unfreeze!
                        if (DecodeManager.getInstance(hostContext).isFreezeFrameOn()) {
                            DecodeManager.getInstance(hostContext).setFreezeFrameOn(false);
                            // Unfreezing clears stale overlays and the selecting flag before the
                            // preview restarts, then tells any registered freeze-frame listener.
                            clearOverlayView();
                            selecting = false;
                            CameraFacade.getInstance(hostContext).startPreview();

                            if (HSMDecoder.getInstance(hostContext).getFreezeFrameListener() != null){
                                HSMDecoder.getInstance(hostContext).getFreezeFrameListener().onUnFreezeFrame();
                            }
                        }
                    }
                }
                return super.onDoubleTap(e);
            }

        });
    }

    @Override
    protected AROverlayView getAROverlayViewInst() {
        // Order must match PreviewSelectOverlayView.getLayoutIndex: decoded layout at 0, undecoded
        // at 1.
        int[] arLayouts = {layoutId, arLayoutRefUndecoded};

        AROverlayView aroOverlayView = new PreviewSelectOverlayView(hostContext, null, arLayouts, this);

        // Undecoded detections get their own overlay only when the object detector is ready.
        if (DecodeManager.getInstance(hostContext).isObjectDetectorReady()) {
            aroOverlayView.setUndecodedOverlayRendering(true);
        }

        return aroOverlayView;
    }

    public Bitmap getLastARDecodedBitmap() {
        return decodedBitmap;
    }

    /**
     * Blocks the caller until a decode or decode failure arrives, then returns the decoded
     * barcodes shown by the overlays, possibly an empty array.
     */
    public HSMDecodeResult[] getPreviewResult() {
        // Set before freezing so that decode callbacks arriving from now on release the latch
        // instead of reaching listeners.
        previewRequested = true;
        DecodeManager.getInstance(hostContext).setFreezeEnabled(true);
        DecodeManager.getInstance(hostContext).setFreezeFrameOn(true);
        try {
            // Any exception from the wait, including interruption, is swallowed and collection
            // proceeds with the overlays as they are.
            latch.await();
        }
        catch (Exception ex){
        }

        ArrayList<HSMDecodeResult> successfulDecodes = new ArrayList<HSMDecodeResult>();

        // Results come from the current overlay views, not from the callback; e.g. three overlays
        // with two decoded give an array of two.
        for (AROverlayView aroView : arOverlayViewList) {
            HSMDecodeResult hsmDecodeResult = (HSMDecodeResult) aroView.getARData().decodeResult;
            if (hsmDecodeResult.isDecodedSymbology()) {
                successfulDecodes.add(hsmDecodeResult);
            }
        }

        HSMDecodeResult[] hsmDecodeResults = successfulDecodes.toArray(new HSMDecodeResult[successfulDecodes.size()]);

        // With no decodes, decodedBitmap keeps its previous value.
        if (hsmDecodeResults.length > 0) {
            drawDecodedOutlines();
        }

        // resume preview to give the user opportunity to perform capture again
        if (previewRequested) {
            // Resumes the live preview and turns freeze off; the new latch is needed because the
            // used one is already at zero and would not block again.
            clearOverlayView();
            DecodeManager.getInstance(hostContext).setFreezeEnabled(false);
            DecodeManager.getInstance(hostContext).setFreezeFrameOn(false);
            CameraFacade.getInstance(hostContext).startPreview();
            previewRequested = false;
            latch = new CountDownLatch(1);
        }

        return hsmDecodeResults;
    }


    @Override
    protected void onDecode(HSMDecodeResult[] hsmDecodeResults) {
        // Outside a preview request, decodes follow the normal base-class path; inside one they
        // are not forwarded and only end the wait.
        if (!previewRequested) {
            // Allow normal events to flow to listener if we are not running get preview data
            super.onDecode(hsmDecodeResults);
        } else {
            // We have a decode that occurred during capture, allow capture to complete
            latch.countDown();
        }
    }

    @Override
    protected void onDecodeFailed() {
        // The base class always sees the failure; the latch is released only during a preview
        // request.
        super.onDecodeFailed();
        if (previewRequested) {
            // Notify capture that decode failed during get preview data to allow capture to complete
            latch.countDown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearOverlayView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        clearOverlayView();
        // A fresh latch per start lets getPreviewResult block again.
        latch = new CountDownLatch(1);

        // Unfreeze frame
        DecodeManager.getInstance(hostContext).setFreezeFrameOn(false);
        // Freeze is enabled only if DecodeManager reports the frame off after the reset; otherwise
        // double taps do nothing.
        if (DecodeManager.getInstance(hostContext).isFreezeFrameOff()){
            DecodeManager.getInstance(hostContext).setFreezeEnabled(true);
        }
        else{
            DecodeManager.getInstance(hostContext).setFreezeEnabled(false);
        }

        // Turn on firmware preview/capture feature
        DecodeManager.getInstance(hostContext).SetProperty(1073762308, 1);
        // Clears any leftover tap state so selection works after a restart.
        selecting = false;
        // reset failure count
        iFailures = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Overlays are cleared, then the firmware property set to 1 in onStart goes back to 0.
        clearOverlayView();
        // Reset firmware preview/capture feature;
        DecodeManager.getInstance(hostContext).SetProperty(1073762308, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector and is consumed, so it sees complete gesture sequences,
        // which double-tap detection needs.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void HandleOverlayConfiguration(ArrayList overlayViews) {

    }

    @Override
    protected boolean renderOverlay() {
        return overlayRendered;
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
    }

    /**
     * Draws onto the decoder's last image, mapping each decoded overlay's corners from view to
     * image coordinates, then rotates the result to match the screen.
     */
    private void drawDecodedOutlines(){
        HSMDecoder mHsmDecoder = HSMDecoder.getInstance(hostContext);
        decodedBitmap = mHsmDecoder.getLastDecodedImage();
        int imgWidth = decodedBitmap.getWidth();
        int imgHeight = decodedBitmap.getHeight();

        Canvas canvas = new Canvas(decodedBitmap);
        canvas.drawBitmap(decodedBitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // Falls back to a fixed green when no overlay color is set; a set color must be a string
        // Color.parseColor accepts.
        if (overlayColor == null || overlayColor.isEmpty()){
            paint.setColor(Color.parseColor("#00FF66"));
        }
        else {
            paint.setColor(Color.parseColor(overlayColor));
        }

        paint.setStrokeWidth(5);

        // The same rotation drives the coordinate mapping and the final bitmap rotation.
        int rotation = SwiftPluginHelper.getScreenRotation(hostContext);

        for (AROverlayView aroView : arOverlayViewList) {
            if (aroView.getARData().decodeResult.isDecodedSymbology()) {
                Point tl = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.tl, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                Point tr = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.tr, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                Point bl = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.bl, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                Point br = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.br, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                // Outlines the quadrilateral in order top-left, top-right, bottom-right,
                // bottom-left and back.
                canvas.drawLine(tl.x, tl.y, tr.x, tr.y, paint);
                canvas.drawLine(tr.x, tr.y, br.x, br.y, paint);
                canvas.drawLine(br.x, br.y, bl.x, bl.y, paint);
                canvas.drawLine(bl.x, bl.y, tl.x, tl.y, paint);
            }
        }

        // rotate before returning
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The rotated copy swaps dimensions for quarter turns, e.g. 1280x720 rotated by 90 becomes
        // 720x1280.
        decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
    }


    /**
     * Reports a single tapped result: feedback first, then finish, then every listener gets a
     * one-element array.
     */
    private void notifySelected(HSMDecodeResult result){

        beepIfSoundEnabled();
        vibrateIfEnabled();
        HSMDecodeResult[] hsmDecodeResults = new HSMDecodeResult[]{result};

        // Good read, finish and notify the result listeners
        finish();

        // Every registered listener is cast to DecodeResultListener.
        List<PluginResultListener> resultListeners = getResultListeners();
        Iterator itx = resultListeners.iterator();

        while(itx.hasNext()){
            DecodeResultListener listener = (DecodeResultListener)itx.next();
            listener.onHSMDecodeResult(hsmDecodeResults);
        }

    }
}
