/*
 * Wraps the shared barcode capture manager so that each decode from the camera view is tagged with
 * a device handle and sent on to the CaptureExtension singleton. The constructor stores the handle
 * and the mode, reads the intent and saved state, then starts single or continuous decoding.
 * returnResult notifies a local listener and then reports the scanned text, and onDataScanCanceled
 * reports a cancel for the same handle.
 */
package com.belvomex.capture.socketcam.client;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.capture.socketcam.zxing.scanner.BarcodeResult;
import com.belvomex.capture.socketcam.zxing.scanner.CaptureManager;
import com.belvomex.capture.socketcam.zxing.scanner.DecoratedBarcodeView;

public class SocketCamManager extends CaptureManager {

    public static final String TAG = SocketCamManager.class.getSimpleName();
    /**
     * Identifies the scanning device in every onDataScanned and onDataScanCanceled report.
     */
    private int mDeviceHandle;
    public interface DataDecodedListener {
        void onDataDecoded();
    }

    private DataDecodedListener dataDecodedListener;

    /**
     * Defaults to single-shot decoding.
     */
    public SocketCamManager(final Activity activity, final Bundle savedInstanceState, final DecoratedBarcodeView barcodeView, final int deviceHandle) {
        this(activity, savedInstanceState, barcodeView, deviceHandle, false);
    }

    public SocketCamManager(final Activity activity, final Bundle savedInstanceState, final DecoratedBarcodeView barcodeView, final int deviceHandle, boolean isContinuousMode) {
        super(activity, barcodeView);
        mDeviceHandle = deviceHandle;
        mIsContinuousMode = isContinuousMode;
        // The handle and mode are stored before decoding starts, so the first result already
        // carries them.
        initializeFromIntent(activity.getIntent(), savedInstanceState);
        setShowMissingCameraPermissionDialog(true);
        if (mIsContinuousMode) {
            decodeContinuous();
        } else {
            decode();
        }
    }

    /**
     * The listener is notified even when rawResult is null. Only a non-null result is reported:
     * its text becomes bytes in the platform default charset, and its format name is mapped to a
     * data source id.
     */
    protected void returnResult(BarcodeResult rawResult) {
        super.returnResult(rawResult);
        if(dataDecodedListener != null)
            dataDecodedListener.onDataDecoded();

        if (rawResult != null) {
            byte[] dataBuffer = rawResult.getText().getBytes();

            int dataSource = Convert.toDataSourceId(rawResult.getBarcodeFormat().toString());
            CaptureExtension.getInstance().onDataScanned(mDeviceHandle, dataBuffer, dataSource);
        }
    }

    public void onDataScanCanceled() {
        Log.d(TAG, "onDataScanCanceled");
        CaptureExtension.getInstance().onDataScanCanceled(mDeviceHandle);
    }

    public void setDataDecodedListener(DataDecodedListener dataDecodedListener){
        this.dataDecodedListener = dataDecodedListener;
    }

}
