/*
 * Capture engine whose native format type is the ZXing BarcodeFormat enum. It maps data source ids
 * to BarcodeFormat values and back, so the base class can tell which data sources it supports and
 * can report decoded barcodes with a data source id. getSupportedBarcodeFormats filters the whole
 * BarcodeFormat list through the per-device states held by the listener. One static instance is
 * kept: createInstance replaces it, and getInstance returns the most recently created one, or null
 * before the first call.
 */
package com.belvomex.capture.socketcam.engine;

import android.content.Context;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.client.ReverseClient;
import com.belvomex.capture.socketcam.client.SktScanDataSource;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DeviceType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CaptureEngineC820 extends CaptureEngineBase<BarcodeFormat>
{

    private static final String TAG = CaptureEngineC820.class.getSimpleName();

    /**
     * Returned as the friendly name and used as the key for data source states when the handle is
     * 0.
     */
    public static final String DEVICE_NAME_SOCKET_CAM_C820 = "SocketCam C820";

    private static CaptureEngineC820 _instance = null;

    /**
     * The ReverseClient is handed to the base class as its CaptureEngineListener.
     */
    public static CaptureEngineC820 createInstance(WeakReference<Context> contextWeakRef, ReverseClient reverseClient, CaptureExtension.CustomViewListener customViewListener) {
        _instance = new CaptureEngineC820(contextWeakRef, reverseClient, customViewListener);
        return _instance;
    }

    public static CaptureEngineC820 getInstance()
    {
        return _instance;
    }

    protected CaptureEngineC820(WeakReference<Context> contextWeakRef, ReverseClient engineListener, CaptureExtension.CustomViewListener customViewListener) {
        super(contextWeakRef, engineListener, customViewListener);
    }

    @Override
    public String getDeviceFriendlyName() {
        return DEVICE_NAME_SOCKET_CAM_C820;
    }

    @Override
    public int getDeviceType()
    {
        // device type of SocketCam C820
        return DeviceType.kModelSocketCamC820;
    }

    @Override
    protected CaptureEngineType getEngineType() {
        return CaptureEngineType.C820;
    }

    /**
     * Returning null makes CaptureEngineBase treat the id as not supported, so only the ids listed
     * here can be set or read as real states.
     */
    @Override
    public BarcodeFormat toBarcodeFormat(int format){

        switch(SktScanDataSource.valueOf(format))
        {
            case kSktCaptureSymbologyAztec:
                return BarcodeFormat.AZTEC;

            case kSktCaptureSymbologyCodabar:
                return BarcodeFormat.CODABAR;

            case kSktCaptureSymbologyCode39:
                return BarcodeFormat.CODE_39;

            case kSktCaptureSymbologyCode93:
                return BarcodeFormat.CODE_93;

            case kSktCaptureSymbologyCode128:
                return BarcodeFormat.CODE_128;

            case kSktCaptureSymbologyDataMatrix:
                return BarcodeFormat.DATA_MATRIX;

            case kSktCaptureSymbologyEan8:
                return BarcodeFormat.EAN_8;

            case kSktCaptureSymbologyEan13:
                return BarcodeFormat.EAN_13;

            // Mapped to RSS_EXPANDED, and fromBarcodeFormat maps RSS_EXPANDED back to the same id,
            // so the round trip holds.
            case kSktCaptureSymbologyGs1DatabarExpanded:
                return BarcodeFormat.RSS_EXPANDED;

            // ITF is ZXing's Interleaved 2 of 5 format.
            case kSktCaptureSymbologyInterleaved2of5:
                return BarcodeFormat.ITF;
            case kSktCaptureSymbologyMaxicode:
                return BarcodeFormat.MAXICODE;
            case kSktCaptureSymbologyPdf417:
                return BarcodeFormat.PDF_417;
            case kSktCaptureSymbologyQRCode:
                return BarcodeFormat.QR_CODE;
            case kSktCaptureSymbologyUpcA:
                return BarcodeFormat.UPC_A;
            case kSktCaptureSymbologyUpcE0:
                return BarcodeFormat.UPC_E;
            default:
                Log.d(TAG, "Unexpected dataSourceId : " + format);
                return null;
        }
    }

    @Override
    public int fromBarcodeFormat(BarcodeFormat barcodeFormat) {

        // Starts as the not-specified id, so RSS_14 and any format without its own case return it
        // unchanged.
        int sktScanDataSourceId = SktScanDataSource.kSktCaptureNotSpecified.getDataSourceId();
        switch(barcodeFormat){

            case AZTEC:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId();
                break;
            case CODABAR:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId();
                break;
            case CODE_39:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId();
                break;
            case CODE_93:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId();
                break;
            case CODE_128:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId();
                break;
            case DATA_MATRIX:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId();
                break;
            case EAN_8:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyEan8.getDataSourceId();
                break;
            case EAN_13:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyEan13.getDataSourceId();
                break;
            case ITF:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyInterleaved2of5.getDataSourceId();
                break;
            case MAXICODE:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId();
                break;
            case PDF_417:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyPdf417.getDataSourceId();
                break;
            case QR_CODE:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId();
                break;
            case RSS_EXPANDED:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyGs1DatabarExpanded.getDataSourceId();
                break;
            // RSS_14 keeps the not specified id.
            case RSS_14:
                break;
            case UPC_A:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId();
                break;
            case UPC_E:
                sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyUpcE0.getDataSourceId();
            // UPC_E reaches this break by falling through and keeps its UPC-E0 id;
            // UPC_EAN_EXTENSION on its own keeps the not-specified id.
            case UPC_EAN_EXTENSION:
                break;

            // Logs the name, but the method still returns the not-specified id.
            default:
                Log.d(TAG, "Unexpected dataSourceName : " + barcodeFormat.name());
        }

        return sktScanDataSourceId;
    }


    @Override
    public List<BarcodeFormat> getSupportedBarcodeFormats(int handle){

        HashMap<String, Integer> states;
        // Handle 0 selects the states stored under the device name instead of a per-handle set.
        if ( handle != 0) {
            states = mEngineListener.getDataSourceStates(handle);
        } else {
            states = mEngineListener.getDataSourceStates(DEVICE_NAME_SOCKET_CAM_C820);
        }

        ArrayList<BarcodeFormat> formats = new ArrayList<>();

        // Every ZXing format is checked, including those that map to the not-specified id; they
        // all share that one id, so a single stored state for it keeps or drops all of them
        // together.
        for(BarcodeFormat format : BarcodeFormat.values()) {

            int dataSourceId = fromBarcodeFormat(format);
            // A format is included when no state is stored for its id or the stored state is
            // STATUS_ENABLED; a stored disabled status for the QR Code id, for example, removes
            // QR_CODE from the list.
            if (! states.containsKey(String.valueOf(dataSourceId)) || states.get(String.valueOf(dataSourceId)) == DataSource.STATUS_ENABLED) {
                formats.add(format);

            }


        }

        return formats;
    }



}
