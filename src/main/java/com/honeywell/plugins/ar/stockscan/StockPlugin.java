/*
 * AR plugin that draws StockOverlayView labels over decoded barcodes and forwards taps on them.
 * Stock data arrives through onStockResult, which stores the list and requests a redraw. On each
 * overlay configuration, the decode results go to the registered listeners first, and then every
 * overlay receives the current stock list. Overlays are built with the bitmap from setImage, so
 * that call must come before overlay creation to show the image.
 */
package com.honeywell.plugins.ar.stockscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StockPlugin extends BarcodeARBasePlugin implements StockListener {
	protected ARPluginTouchListener touchListener;
	private Hashtable resultTable;
	private String imageData = null;
	Bitmap image = null;
	private ArrayList stockResults;
	private int layoutId;

	private boolean renderEnabled = true;
	private boolean hasStockResult;

	public StockPlugin(Context context) {
		super(context);
		setPluginType(SwiftPlugin.PLUGIN_TYPE.AR_STOCK);
		layoutId = R.layout.stock_layout;
	}

	/**
	 * Every registered result listener must be a DecodeResultListener or the cast throws; each one
	 * receives one array of all the overlays' decode results.
	 */
	private void dispatchDecodeResults(ArrayList arOvelayViewList) {
		HSMDecodeResult[] hsmDecodeResults = new HSMDecodeResult[arOvelayViewList.size()];

		for (int i = 0; i < arOvelayViewList.size(); i++) {
			hsmDecodeResults[i] = (HSMDecodeResult) ((AROverlayView) arOvelayViewList.get(i)).getARData().decodeResult;
		}
		List<PluginResultListener> pluginResultListeners = getResultListeners();

		for (PluginResultListener listener : pluginResultListeners) {
			DecodeResultListener decodeResultListener = (DecodeResultListener) listener;
			decodeResultListener.onHSMDecodeResult(hsmDecodeResults);
		}
	}

	private void adjustGUIScalars(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}

	@Override
	protected void HandleOverlayConfiguration(ArrayList arOvelayViewList) {
		int ovl_nr = 0;

		dispatchDecodeResults(arOvelayViewList);

		for (ovl_nr = 0; ovl_nr < arOvelayViewList.size(); ovl_nr++) {
			StockOverlayView overlayView = (StockOverlayView) arOvelayViewList.get(ovl_nr);
			overlayView.setStockResultReturned(stockResults);
		}
	}

	@Override

	protected AROverlayView getAROverlayViewInst() {
		// The image and flag are captured at creation, so later setImage calls affect only new
		// overlays.
		return new StockOverlayView(appContext, null, new int[]{layoutId}, this, hasStockResult, image);
	}

	@Override
	protected void onDecode(HSMDecodeResult[] hsmDecodeResults) {
		super.onDecode(hsmDecodeResults);

	}

	@Override
	protected void onDecodeFailed() {

		super.onDecodeFailed();
	}

	@Override

	protected void onDestroy() {
		super.onDestroy();
		clearOverlayView();
	}

	@Override

	protected void onImage(byte[] imgData, int width, int height) {
		super.onImage(imgData, width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		adjustGUIScalars(w, h);
	}

	@Override

	protected void onStart() {
		super.onStart();

		resultTable = new Hashtable();
		hasStockResult = false;
		// Overlays draw no labels until onStockResult delivers new results.
		stockResults = null;

		clearOverlayView();

	}

	@Override
	public void onStockResult(ArrayList<StockResult> stockResults) {
		hasStockResult = true;
		// The list is kept as given and reaches the overlays at the next overlay configuration.
		this.stockResults = stockResults;
		invalidate();
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearOverlayView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The first overlay that consumes the event ends the search, so an earlier overlay in
		// copyList wins over a later one.
		for (AROverlayView overlay : copyList) {
			if (overlay.onTouchEvent(event))
				return true;
		}
		return false;
	}

	@Override
	protected boolean renderOverlay() {
		// renderEnabled stays true in this class, so overlays are always rendered.
		return renderEnabled;
	}

	@Override
	public void setAccentColor(int accentColor) {
		super.setAccentColor(accentColor);
	}

	/**
	 * Sets the label image shown in the overlay.
	 *
	 * @param imageData Base64 encoded image data, or null to clear the image
	 */
	public void setImage(String imageData) {
		if (imageData != null) {
			this.imageData = imageData;
			// Base64.decode throws on malformed input; bytes that form no image make
			// decodeByteArray return null, leaving no label image.
			byte[] decode = Base64.decode(imageData, Base64.DEFAULT);
			image = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		} else {
			image = null;
		}
	}

	public void setOnARPluginTouchListener(ARPluginTouchListener listener) {
		this.touchListener = listener;
	}

}
