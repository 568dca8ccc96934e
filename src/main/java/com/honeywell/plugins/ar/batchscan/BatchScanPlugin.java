package com.honeywell.plugins.ar.batchscan;

import android.content.Context;
import android.graphics.Bitmap;

import camera.CameraFacade;
import com.honeywell.R;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Batch Scan augmented reality plugin which scans barcodes and provides interface for setting the number of barcodes you wish to scan and for obtaining the scanned barcode results.
 *<br><br>
 *To enable this plugin, add a BatchScanResultListener (to receive the batch of barcodes). Also ensure to set the number of barcodes (decodeResultRequirement) to scan
*/
public class BatchScanPlugin extends BarcodeARBasePlugin {

	/**
	 * batchResults, barcodeImages and decodeIndexMap are replaced in resetState() and after a
	 * fetched batch. They are null until onStart() or resetScan() runs.
	 */
	private List batchResults;
	private List barcodeImages;
	private Hashtable decodeIndexMap;
	/**
	 * This is the number of distinct barcodes that completes a batch. The one-argument constructor
	 * sets it to 1000.
	 */
	private int decodeResultRequirement = 1;

	/**
	 * While this is true, onDecode and onDecodeFailed only release the latch that
	 * getScannedBatchResult() is waiting on.
	 */
	private boolean fetchingBatch = false;
	private int layoutId ;

	private boolean overlayEnabled = true;
	private Context context;
    /**
     * The latch is recreated with a count of 1 after each batch reset, so each fetch waits for
     * exactly one decode cycle.
     */
    CountDownLatch latch;


	public BatchScanPlugin(Context context) {
		super(context);
		this.setPluginType(SwiftPlugin.PLUGIN_TYPE.PANAROMIC);
		this.context = context;
		layoutId = R.layout.batch_layout;
		setDecodeResultRequirement(1000);
	}

	public BatchScanPlugin(Context context, int decodeResultRequirement) {
		super(context);
		this.setPluginType(SwiftPlugin.PLUGIN_TYPE.PANAROMIC);
		this.context = context;
		layoutId = R.layout.batch_layout;
		setDecodeResultRequirement(decodeResultRequirement);
	}


	/**
	* Paused - Not in scan mode<br>Resumed - In scan mode
	*/
	public enum ScanState {
		PAUSED, RESUMED
	}

	private ScanState scanState = ScanState.RESUMED;
	
	/**
	 * The same data and symbology always get the same number. A new key gets the map size plus
	 * one, so the first three distinct barcodes are numbered 1, 2 and 3.
	 */
	private int assignDecodeIndex( HSMDecodeResult decodeResult ) {

		//forming unique number from bar code data and symbology
		String key =decodeResult.getBarcodeData()+decodeResult.getSymbology();
		int rvalue;
		String index = (String) decodeIndexMap.get(key);
		if (index != null) {
			rvalue = Integer.parseInt(index);
		} else {
			rvalue =  decodeIndexMap.size()+1;
			decodeIndexMap.put(key,String.valueOf(rvalue));
		}
		return rvalue;
	}

	private void adjustGUIScalars( int w, int h)
	{
		viewWidth = w;
		viewHeight = h;

	}

	@Override
	protected boolean renderOverlay() {
		return this.overlayEnabled;
	}

	@Override
	protected AROverlayView getAROverlayViewInst() {

		// Slot 0 is the decoded layout and slot 1 is the undecoded layout, which matches
		// BatchScanOverlayView.getLayoutIndex().
		int[] allLayouts = new int[2];

		allLayouts[0] = layoutId;
		allLayouts[1] = arLayoutRefUndecoded;


		AROverlayView overlayview =  new BatchScanOverlayView(context, null, this, allLayouts);

		if (DecodeManager.getInstance(context).isObjectDetectorReady()) {
			overlayview.setUndecodedOverlayRendering (true);
		}

		return overlayview;
    }

    /**
     * Get the current scan state Resumed or Paused
     * @return current scan state, either resumed (scanning) or paused
     */
    public ScanState getCurrentScanState() { return scanState; }

    /**
     * Get the number of barcodes which should be included in a batch
	 * @return number of barcodes in a batch
     */
    public int getDecodeResultRequirement() {
		return decodeResultRequirement;
	}

	/**
	 * @return A list of the barcode images collected for the batch
	 */
	public List<Bitmap> getLastBarcodeImages() { return barcodeImages; }

	/**
	 * Freezes the preview, waits for the current decode cycle and returns the barcodes scanned so far, then resets the batch.
	 *
	 * @return HSMDecodeResult[]
	 */
	public HSMDecodeResult[] getScannedBatchResult() {
		
		// The frame is frozen before waiting, so the results returned match the image the user
		// sees.
		fetchingBatch = true;
		DecodeManager.getInstance(context).setFreezeEnabled(true);
		DecodeManager.getInstance(context).setFreezeFrameOn(true);

		try {
			// blocks until the next decode or decode failure
			latch.await();
		} catch (Exception e) {
		}

		clearOverlayView();

		// The results are copied before the batch is reset below, so the caller keeps them.
		HSMDecodeResult[] decodeResultsArr = (HSMDecodeResult[])this.batchResults.toArray( new HSMDecodeResult[this.batchResults.size()] );

		if (fetchingBatch) {
			clearOverlayView();
			DecodeManager.getInstance(context).setFreezeEnabled(false);
			DecodeManager.getInstance(context).setFreezeFrameOn(false);
			CameraFacade.getInstance(context).startPreview();
			batchResults = new ArrayList();
			barcodeImages = new ArrayList();
			decodeIndexMap = new Hashtable();
			fetchingBatch = false;
			latch = new CountDownLatch(1);
		}

		//If plugin is paused then scanning will never start. So lets enable it here.
		if (this.scanState == ScanState.PAUSED) {
			// A paused plugin never decodes, so the scan is reset here to set scanState back to
			// RESUMED and re-enable decoding.
			resetScan();
		}

		return decodeResultsArr;
	}
	

	@Override
	protected void HandleOverlayConfiguration(ArrayList tmpArOverlayViewList) {
		for (AROverlayView overlayview : (ArrayList<AROverlayView>) tmpArOverlayViewList) {

			HSMDecodeResult hsmDecodeResult = (HSMDecodeResult) overlayview.getARData().decodeResult;
			if (hsmDecodeResult.isDecodedSymbology()) {
				// Every decoded barcode gets a number, even duplicates or ones past the
				// requirement, so the labels on screen stay consistent.
				int index = assignDecodeIndex(hsmDecodeResult);

				String contentData = hsmDecodeResult.getBarcodeData();
				String symbology = hsmDecodeResult.getSymbology();
				boolean isDuplicate  = false;

				for(HSMDecodeResult result : (List<HSMDecodeResult>) this.batchResults){
					String resultSymbology = result.getSymbology();
					String resultContentData = result.getBarcodeData();

					// Duplicates are compared on both symbology and data. Identical data in two
					// symbologies counts as two results.
					if( resultSymbology.equals(symbology) && resultContentData.equals(contentData) ) {
						isDuplicate = true;
						break;
					}
				}

				if( !isDuplicate ){
					// When the batch is full, further barcodes are neither added nor signalled
					// with a beep or vibration.
					if(this.batchResults.size() < decodeResultRequirement ) {
						beepIfSoundEnabled();
						vibrateIfEnabled();

						this.batchResults.add(hsmDecodeResult);
						// The image is captured when the barcode is added, so barcodeImages stays
						// parallel to batchResults.
						Bitmap b = HSMDecoder.getInstance(context).getLastBarcodeImage(hsmDecodeResult.getBarcodeBounds());
						this.barcodeImages.add(b);
					}
				}

				((BatchScanOverlayView) overlayview).setFrameNumber(index);
			}
		}
	}

	protected void resetState() {
		clearOverlayView();
        latch = new CountDownLatch(1);
		decodeIndexMap = new Hashtable();
		batchResults = new ArrayList();
		barcodeImages = new ArrayList();
		this.iFailures = 0;
		this.scanState = ScanState.RESUMED;
	}

	/**
	 * Collects decode results or delivers the batch once it is complete; while a batch is being fetched, releases the waiting caller
	 * @param decodeResult Scan results from decode API
	 */
    @Override
    protected void onDecode(HSMDecodeResult[] decodeResult) {

		if (!fetchingBatch) {
			// The batch is delivered on the next decode after it is full, and that frame's results
			// are not collected.
			if ( batchResults.size()==decodeResultRequirement ) {
				deliverBatchResult();
			} else {
				super.onDecode(decodeResult);
			}
		} else {
            this.latch.countDown();
		}
	}

	/**
	* Delivers the batch scan results and barcode images to the listeners, then resets the batch
	*/
    private void deliverBatchResult() {
    	int i=0;
        HSMDecodeResult[] decodeResultsArr = new HSMDecodeResult[ batchResults.size() ];
        for (i=0; i<batchResults.size(); i++ ) {
            decodeResultsArr[i] = (HSMDecodeResult) batchResults.get(i);
        }

        Bitmap[] images = new Bitmap[barcodeImages.size()];
        for (i=0; i<barcodeImages.size(); i++) {
            images[i] = (Bitmap) barcodeImages.get(i);
        }

        for (PluginResultListener l: getResultListeners()) {
            ((BatchScanResultListener)l).onBatchScanResult(decodeResultsArr, images );
        }
        signalResultFound(20);
        // The batch is reset after the listeners run, so they receive the arrays copied above.
        resetState();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HSMDecoder.getInstance(context).enableDecoding(true);
	}

	@Override
	protected void onImage (byte[] data, int imgWidth, int imgHeight) {
		super.onImage(data, imgWidth, imgHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		adjustGUIScalars(w, h);
	}

	@Override
	protected void onStart() {
		super.onStart();
		HSMDecoder.getInstance(context).enableDecoding(true);
		// Decoding is re-enabled and the batch is reset whenever the plugin starts, which clears
		// any paused state.
		resetState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearOverlayView();
	}

	/**
	 * Allow the plugin to pause the scanning
	 */
	public void pauseScan() {
		if ( scanState == ScanState.RESUMED ){
			scanState = ScanState.PAUSED;
			HSMDecoder.getInstance(context).enableDecoding(false);
		}
	}

	@Override
	protected void onDecodeFailed() {
		super.onDecodeFailed();
		// A decode failure also ends the wait in getScannedBatchResult(), so the caller is
		// released even with no barcode in view.
		if (fetchingBatch) {
            this.latch.countDown();
		}
	}

	/**
	 * Sets the accent color
	 * @param accentColor accent color
	 */
	@Override
	public void setAccentColor(int accentColor) {
		super.setAccentColor(accentColor);
	}

	/**
	 * Resets the batch and re-enables decoding
	 */
	public void resetScan() {
		resetState();
		HSMDecoder.getInstance(context).enableDecoding(true);
	}

	/**
	 * Allow the plugin to resume scanning. This is only applicable if it was paused earlier
	 */
	public void resumeScan() {
		// Calling this when the plugin is already resumed has no effect.
		if( scanState == ScanState.PAUSED ) {
			scanState = ScanState.RESUMED;
			HSMDecoder.getInstance(context).enableDecoding(true);
		}

	}

	public void setDecodeResultRequirement(int decodeResultRequirement) {
		this.decodeResultRequirement = decodeResultRequirement;
	}
}
