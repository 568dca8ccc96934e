/*
 * Adapts the zxing-based CaptureManager to a capture engine: construction reads the launching
 * intent, turns on the camera permission dialog and starts single or continuous decoding. Each
 * decoded barcode is first handled by the base class, then signalled to an optional
 * DataDecodedListener, then passed to the engine as raw text bytes with its format and this device
 * handle. Cancellation reaches the engine the same way.
 */
package com.belvomex.capture.socketcam.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.zxing.scanner.BarcodeResult;
import com.belvomex.capture.socketcam.zxing.scanner.CaptureManager;
import com.belvomex.capture.socketcam.zxing.scanner.DecoratedBarcodeView;

public class SocketCamC820Manager extends CaptureManager {

	public static final String TAG = "SocketCamC820Manager";
	private int mDeviceHandle;
	private CaptureEngine captureEngine;
	private DataDecodedListener dataDecodedListener;

	public SocketCamC820Manager(Activity activity, Bundle savedInstanceState,
			DecoratedBarcodeView barcodeScannerView, int deviceHandle) {
		// Single-scan mode with no engine, so decoded results reach only the base class and the
		// DataDecodedListener.
		this(activity, savedInstanceState, barcodeScannerView, deviceHandle, false, null);
	}

	public SocketCamC820Manager(Activity activity, Bundle savedInstanceState,
								DecoratedBarcodeView barcodeScannerView, int deviceHandle,
								boolean isContinuousMode,
								CaptureEngine captureEngine) {
		super(activity, barcodeScannerView);
		this.mDeviceHandle = deviceHandle;
		this.mIsContinuousMode = isContinuousMode;
		this.captureEngine = captureEngine;
		Intent intent = activity.getIntent();
		initializeFromIntent(intent, savedInstanceState);
		// Show camera permission message if required.
		setShowMissingCameraPermissionDialog(true);
		if (isContinuousMode) {
			decodeContinuous();
		}
		else {
			decode();
		}
	}

	@Override
	protected void returnResult(BarcodeResult rawResult) {
		super.returnResult(rawResult);

		if (dataDecodedListener != null) {
			dataDecodedListener.onDataDecoded();
		}
		if (rawResult != null) {
			// The text is converted with the platform default charset.
			byte[] data = rawResult.getText().getBytes();
			BarcodeFormat barcodeFormat = rawResult.getBarcodeFormat();

			if (captureEngine != null) {
				captureEngine.onDataScanned(mDeviceHandle, data, barcodeFormat);
			}
		}
	}

	public void onDataScanCanceled() {
		Log.d(TAG, "onDataScanCanceled");
		if (captureEngine != null) {
			captureEngine.onDataScanCanceled(mDeviceHandle);
		}
	}

	/**
	 * Optional; when never set, decoded results go only to the base class and the engine.
	 */
	public void setDataDecodedListener(DataDecodedListener dataDecodedListener) {
		this.dataDecodedListener = dataDecodedListener;
	}

	public interface DataDecodedListener {
		void onDataDecoded();
	}
}
