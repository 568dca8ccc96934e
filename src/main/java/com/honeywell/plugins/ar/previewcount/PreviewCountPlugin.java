package com.honeywell.plugins.ar.previewcount;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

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
import com.honeywell.plugins.ar.previewselect.PreviewSelectOverlayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * AR plugin that freezes the preview on request, collects every decoded overlay into groups of
 * identical barcode data and symbology, and delivers them either after one capture or, with cycle
 * counting on, after cycleLimit capturing cycles or an explicit setCycleCountComplete call.
 */
public class PreviewCountPlugin extends BarcodeARBasePlugin {

    private final Context hostContext;
    private Bitmap decodedBitmap;
    private int layoutId;
    private boolean overlayRendered = true;
    private boolean capturing = false;
    private List results;
    private int cycleCount;
    /**
     * Single-use gate between capturePreviewData and the decode callbacks; it is replaced with a
     * fresh count of one after each capture because a counted-down latch never blocks again.
     */
    CountDownLatch latch;

    private boolean cycleComplete = false;
    private boolean cycleCountEnabled = false;
    private int resultCount = 0;
    /**
     * A cycle only counts when it decoded something, so with a limit of 3 an empty capture does
     * not use up one of the three.
     */
    private int cycleLimit = 3;

    public PreviewCountPlugin(Context context) {
        super(context);
        isPersistenceReq = false;
        setPluginType(SwiftPlugin.PLUGIN_TYPE.AR);
        hostContext = context;
        layoutId = R.layout.previewselect_layout;
        results = null;
    }

    /**
     * Only the beep and vibration depend on a non-zero count; listeners are always told, so an
     * empty cycle still reaches them.
     */
    private void notifyCyclesCompleted(int newResultCount){
        List<PluginResultListener> resultListeners = getResultListeners();
        if (newResultCount != 0) {
            beepIfSoundEnabled();
            vibrateIfEnabled();
        }

        Iterator itr = resultListeners.iterator();
        while (itr.hasNext()){
            // Every registered result listener must implement PreviewCountResultListener, or this
            // cast throws ClassCastException.
            PreviewCountResultListener listener = (PreviewCountResultListener)itr.next();
            listener.onPreviewCountCyclesCompleted(cycleCount, newResultCount);
        }
    }

    /**
     * Replaces decodedBitmap with the last decoded image, with a quadrilateral drawn around each
     * decoded overlay and the result rotated to the screen orientation.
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
        if (overlayColor == null || overlayColor.isEmpty()){
            paint.setColor(Color.parseColor("#00FF66"));
        }
        else {
            paint.setColor(Color.parseColor(overlayColor));
        }

        paint.setStrokeWidth(5);

        int rotation = SwiftPluginHelper.getScreenRotation(hostContext);

        for (AROverlayView aroView : arOverlayViewList) {
            if (aroView.getARData().decodeResult.isDecodedSymbology()) {
                // Overlay corners are in view coordinates; they are mapped into image pixels
                // before drawing so the outline lines up with the barcode in the image.
                Point tl = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.tl, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                Point tr = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.tr, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                Point bl = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.bl, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                Point br = SwiftPluginHelper.convertScreenToImage(aroView.arDataFrame.br, getWidth(), getHeight(),
                        imgWidth, imgHeight, rotation);

                canvas.drawLine(tl.x, tl.y, tr.x, tr.y, paint);
                canvas.drawLine(tr.x, tr.y, br.x, br.y, paint);
                canvas.drawLine(br.x, br.y, bl.x, bl.y, paint);
                canvas.drawLine(bl.x, bl.y, tl.x, tl.y, paint);
            }
        }

        // rotate before returning
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // createBitmap with the rotation matrix and filtering returns a new bitmap; for 90 or 270
        // degrees its width and height are swapped relative to the source.
        decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
    }

    /**
     * Blocks the calling thread until the frozen frame produces a decode or a decode failure, so
     * it must not run on the thread that delivers onDecode or onDecodeFailed.
     */
    public void capturePreviewData() {
        // Do not allow scanner to complete decodes or send events while preview capture is in progress
        capturing = true;
        // enable freeze frame to handle preview logic
        DecodeManager.getInstance(hostContext).setFreezeEnabled(true);
        DecodeManager.getInstance(hostContext).setFreezeFrameOn(true);
        try {
            // Any exception, interruption included, is ignored and processing goes on with
            // whatever overlays exist at that moment.
            latch.await();
        }
        catch (Exception ex){
        }

        ArrayList<HSMDecodeResult> successfulDecodes = new ArrayList<HSMDecodeResult>();

        for (AROverlayView aroView : arOverlayViewList) {
            HSMDecodeResult hsmDecodeResult = (HSMDecodeResult) aroView.getARData().decodeResult;
            if (hsmDecodeResult.isDecodedSymbology()) {
                successfulDecodes.add(hsmDecodeResult);
            }
        }
        int decodeCount = successfulDecodes.size();

        HSMDecodeResult[] hsmDecodeResults = successfulDecodes.toArray(new HSMDecodeResult[successfulDecodes.size()]);

        // Outlines are drawn only when something decoded, so with no decodes decodedBitmap keeps
        // its previous value.
        if (hsmDecodeResults.length > 0) {
            drawDecodedOutlines();
        }

        // resume preview to give the user opportunity to perform capture again
        if (capturing) {
            clearOverlayView();
            DecodeManager.getInstance(hostContext).setFreezeEnabled(false);
            DecodeManager.getInstance(hostContext).setFreezeFrameOn(false);
            CameraFacade.getInstance(hostContext).startPreview();
            capturing = false;
            latch = new CountDownLatch(1);
        }

        // group results by barcode data and symbology
        if (results == null) {
            // The first capture after a start or delivery creates the grouped list; later cycles
            // merge into it so matching barcodes from different cycles share one group.
            results = groupByBarcode(hsmDecodeResults);
        }
        else{
            List newGroups = groupByBarcode(hsmDecodeResults);
            mergeIntoResults(newGroups);
        }

        if (cycleCountEnabled){
            // only if detected something should the current cycle count be incremented
            if (decodeCount != 0){
                cycleCount++; // this is the result of the current cycle
            }

            // resultCount counts every decode, duplicates included, not the number of distinct
            // groups.
            resultCount += decodeCount;

            // we've hit the cycle limit
            if (cycleCount == cycleLimit){
                cycleComplete = true;
                setCycleCountComplete();
            }
            else{
                // notify listeners that the last cycle completed, and how many results were found
                // user can call setCycleCountComplete
                notifyCyclesCompleted(decodeCount);
            }
        }
        else{
            // Without cycle counting each capture is delivered on its own; cycleCount stays 0, so
            // deliverFinalResult always delivers.
            resultCount = decodeCount; //the result of "1 cycle"
            deliverFinalResult();
        }
    }


    /**
     * Toggling the mode also restarts the cycle and result counts, but does not clear results
     * already collected.
     */
    public void enableCycleCount(boolean cycleCountEnabled) {
        this.cycleCountEnabled = cycleCountEnabled;
        this.cycleCount = 0;
        this.resultCount = 0;
    }

    @Override
    protected AROverlayView getAROverlayViewInst() {
        int[] arLayouts = {layoutId, arLayoutRefUndecoded};

        AROverlayView aroOverlayView = new PreviewSelectOverlayView(hostContext, null, arLayouts, this);

        // The undecoded layout is shown only when the object detector is ready to find barcodes
        // that were not read.
        if (DecodeManager.getInstance(hostContext).isObjectDetectorReady()) {
            aroOverlayView.setUndecodedOverlayRendering(true);
        }

        return aroOverlayView;
    }

    public Bitmap getLastARDecodedBitmap() {
        return decodedBitmap;
    }

    public boolean isCycleCountEnabled() { return cycleCountEnabled; }

    @Override
    protected void onDecode(HSMDecodeResult[] hsmDecodeResults) {
        // While a capture is waiting, decodes only release the latch and are not passed on as
        // ordinary decode events.
        if (!capturing) {
            // Allow normal events to flow to listener if we are not running get preview data
            super.onDecode(hsmDecodeResults);
        } else {
            // We have a decode that occurred during capture, allow capture to complete
            latch.countDown();
        }
    }

    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
        if (capturing) {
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
        latch = new CountDownLatch(1);

        // Turn on firmware preview/capture feature
        DecodeManager.getInstance(hostContext).SetProperty(1073762308, 1);
        // reset failure count
        iFailures = 0;
        cycleComplete = false;
        resultCount = 0;

        // Results from a run that was never delivered are dropped when the plugin starts again.
        if (results != null){
            results.clear();
            results = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearOverlayView();
        // Reset firmware preview/capture feature;
        DecodeManager.getInstance(hostContext).SetProperty(1073762308, 0);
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
     * Setting cycleCount to 0 first is what lets deliverFinalResult deliver; callers may use this
     * to end the cycles before the limit.
     */
    public void setCycleCountComplete() {
        cycleCount = 0;
        deliverFinalResult();
    }

    private void deliverFinalResult(){
        List<PluginResultListener> resultListeners = getResultListeners();
        if (resultCount > 0) {
            beepIfSoundEnabled();
            vibrateIfEnabled();
        }

        // When no cycle is pending, deliver the entire result set
        if ((cycleCount == 0)){
            // finish() is called before listeners are notified; then the result list is cleared,
            // so listeners must copy it if they need it after the callback returns. With no capture
            // since start or the last delivery, an empty list is delivered.
            if (results == null)
                results = new ArrayList();
            finish(); // no more callbacks
            Iterator itx = resultListeners.iterator();
            while(itx.hasNext()){
                PreviewCountResultListener listener = (PreviewCountResultListener)itx.next();
                listener.onPreviewCountResult(results, resultCount, cycleComplete);
            }

            results.clear();
            results = null;
            cycleComplete = false;
            resultCount = 0;
        }

    }

    /**
     * Matching is exact in both data and symbology, as in groupByBarcode, so the same barcode from
     * different cycles shares one group.
     */
    private void mergeIntoResults(List newGroups){

        outer:
        for (Object newGroup : newGroups) {
            // see if we match an existing one - if so add to it
            // otherwise add to result
            for (Object result : results) {
                // Each group is non-empty, so its first element stands for the whole group.
                HSMDecodeResult existingResult = ((List<HSMDecodeResult>)result).get(0);
                HSMDecodeResult newResult = ((List<HSMDecodeResult>)newGroup).get(0);

                if (existingResult.getBarcodeData().equals(newResult.getBarcodeData()) &&
                        existingResult.getSymbology().equals(newResult.getSymbology())){
                    ((List<HSMDecodeResult>)result).addAll(((List<HSMDecodeResult>)newGroup));
                    continue outer;
                }
            }
            results.add(newGroup);
        }

    }

    /**
     * Groups by the exact "data_symbology" key; for example two reads of "ABC" as QR give one
     * group of two. Group order follows HashMap iteration and is not fixed.
     */
    private static List groupByBarcode(HSMDecodeResult[] results){
        Map<String, List<HSMDecodeResult>> grouped = new HashMap<>();
        for (HSMDecodeResult result : results){
            String key = result.getBarcodeData()+"_"+result.getSymbology();

            List<HSMDecodeResult> group = grouped.computeIfAbsent(key, k -> new ArrayList<>());
            group.add(result);
        }

        return new ArrayList(grouped.values());
    }

}
