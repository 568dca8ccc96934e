/*
 * Capture engine whose native format type is a Long code rather than a ZXing enum. A static table
 * maps native codes to data source ids: toBarcodeFormat searches it by value, and
 * getSupportedBarcodeFormats walks its keys and keeps those whose data source is enabled in the
 * listener's stored states. fromBarcodeFormat, which turns scanned results back into data source
 * ids, compares against its own fixed list of codes. Like the C820 engine, this class keeps one
 * static instance, and each createInstance call replaces it.
 */
package com.belvomex.capture.socketcam.engine;

import android.content.Context;

import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.client.ReverseClient;
import com.belvomex.capture.socketcam.client.SktScanDataSource;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DeviceType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CaptureEngineC860 extends CaptureEngineBase<Long>
{
    private static final String TAG = CaptureEngineC860.class.getSimpleName();
    public static final String DEVICE_NAME_SOCKET_CAM_C860 = "SocketCam C860";
    private static CaptureEngineC860 _instance = null;
    /**
     * Keys are native codes and values are data source ids; Code 128 appears under two keys,
     * 0x1A014001 and 0x1A015001, so one id can stand for more than one code.
     */
    private static HashMap<Integer, Integer> enableSymbologyMap = new HashMap<Integer, Integer>();
    static {
        enableSymbologyMap.put(0x1A010011, SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId());
        enableSymbologyMap.put(0x1A011001, SktScanDataSource.kSktCaptureSymbologyUpcE0.getDataSourceId());
        enableSymbologyMap.put(0x1A011002, SktScanDataSource.kSktCaptureSymbologyUpcE1.getDataSourceId());
        enableSymbologyMap.put(0x1A012001, SktScanDataSource.kSktCaptureSymbologyEan8.getDataSourceId());
        enableSymbologyMap.put(0x1A013001, SktScanDataSource.kSktCaptureSymbologyEan13.getDataSourceId());
        enableSymbologyMap.put(0x1A014001, SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId());
        enableSymbologyMap.put(0x1A014005, SktScanDataSource.kSktCaptureSymbologyIsbt128.getDataSourceId());
        enableSymbologyMap.put(0x1A016001, SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId());
        enableSymbologyMap.put(0x1A018001, SktScanDataSource.kSktCaptureSymbologyCode39Trioptic.getDataSourceId());
        enableSymbologyMap.put(0x1A01D001, SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId());
        enableSymbologyMap.put(0x1A01E001, SktScanDataSource.kSktCaptureSymbologyCode11.getDataSourceId());
        enableSymbologyMap.put(0x1A01F001, SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId());
        enableSymbologyMap.put(0x1A020001, SktScanDataSource.kSktCaptureSymbologyTelepen.getDataSourceId());
        enableSymbologyMap.put(0x1A021001, SktScanDataSource.kSktCaptureSymbologyMsi.getDataSourceId());
        enableSymbologyMap.put(0x1A023001, SktScanDataSource.kSktCaptureSymbologyCodablockF.getDataSourceId());
        enableSymbologyMap.put(0x1A027001, SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId());
        enableSymbologyMap.put(0x1A028001, SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId());
        enableSymbologyMap.put(0x1A029001, SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId());
        enableSymbologyMap.put(0x1A02A001, SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId());
        enableSymbologyMap.put(0x1A02B001, SktScanDataSource.kSktCaptureSymbologyHanXin.getDataSourceId());
        enableSymbologyMap.put(0x1A015001, SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId());
        enableSymbologyMap.put(0x1A01C001, SktScanDataSource.kSktCaptureSymbologyMatrix2of5.getDataSourceId());
        enableSymbologyMap.put(0x1A01A001, SktScanDataSource.kSktCaptureSymbologyStandard2of5.getDataSourceId());
        enableSymbologyMap.put(0x1A019001, SktScanDataSource.kSktCaptureSymbologyInterleaved2of5.getDataSourceId());
        enableSymbologyMap.put(0x1A02C001, SktScanDataSource.kSktCaptureSymbologyChinese2of5.getDataSourceId());
        enableSymbologyMap.put(0x1A025001, SktScanDataSource.kSktCaptureSymbologyPdf417Micro.getDataSourceId());
        enableSymbologyMap.put(0x1A100001, SktScanDataSource.kSktCaptureKoreaPost.getDataSourceId());

    }


    /**
     * Replaces the static instance; getInstance returns null until this has been called once.
     */
    public static CaptureEngineC860 createInstance(WeakReference<Context> contextWeakRef, ReverseClient engineListener, CaptureExtension.CustomViewListener customViewListener)
    {
        _instance = new CaptureEngineC860(contextWeakRef, engineListener, customViewListener);
        return _instance;
    }

    public static CaptureEngineC860 getInstance()
    {
        return _instance;
    }

    protected CaptureEngineC860(WeakReference<Context> contextWeakRef, ReverseClient engineListener, CaptureExtension.CustomViewListener customViewListener) {
        super(contextWeakRef, engineListener, customViewListener);

    }

    @Override
    public String getDeviceFriendlyName() {
        return DEVICE_NAME_SOCKET_CAM_C860;
    }



    @Override
    protected CaptureEngineType getEngineType() {
        return CaptureEngineType.C860;
    }

    @Override
    public int getDeviceType()
    {
        // device type of SocketCam C860
        return DeviceType.kModelSocketCamC860;
    }

    @Override
    public Long toBarcodeFormat(int format) {

        // containsValue rejects ids that are not in the table before the loop; the loop then
        // returns the first key with that value in HashMap iteration order, so for Code 128 either
        // of its two keys may come back.
        if (enableSymbologyMap.containsValue(format)) {

            for ( Map.Entry<Integer, Integer> entry :  enableSymbologyMap.entrySet()) {
                // The Integer value is unboxed, so this compares numbers, not references.
                if ( entry.getValue() == format) {
                    // The int key widens to long; every key in the table is positive, so the value
                    // is unchanged.
                    long result = entry.getKey();
                    return result;
                }
            }

        }
        // Null makes CaptureEngineBase treat the id as not supported; plain PDF 417, for example,
        // is not in the table, since only Micro PDF 417 is.
        return null;
    }

    @Override
    public int fromBarcodeFormat(Long format) {
        // Any code not in the list below yields this not-specified id.
        int sktScanDataSourceId = SktScanDataSource.kSktCaptureNotSpecified.getDataSourceId();

        // Each comparison unboxes the Long and compares it as a number, so int literals such as
        // 0x00000040 match the same long value.
        if ( format == 0x00000008L) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyAustraliaPost.getDataSourceId();
        } else if ( format == 0x00080000L) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId();
        } else if ( format == 0x00000040 ) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId();
        } else if ( format == 0x00000021) {
            // Most codes in this list have a single bit set, but 0x00000021 and 0x00000011 have
            // two, and a match needs exactly that value, not just one of the bits.
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCodablockA.getDataSourceId();
        } else if ( format == 0x00000011) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCodablockF.getDataSourceId();
        } else if ( format == 0x10000000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode11.getDataSourceId();
        } else if ( format == 0x00000010) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId();
        } else if ( format == 0x00000020) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId();
        } else if ( format == 0x00040000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId();
        } else if ( format == 0x00000100) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId();
        } else if ( format == 0x00020000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyJapanPost.getDataSourceId();
        } else if ( format == 0x00000800) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId();
        } else if ( format == 0x00800000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyMsi.getDataSourceId();
        } else if ( format == 0x00001000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyPdf417.getDataSourceId();
        } else if ( format == 0x00000080) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyPlanet.getDataSourceId();
        } else if ( format == 0x00002000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyPostnet.getDataSourceId();
        } else if ( format == 0x00004000) {
            // For example, a format of 0x00004000 yields the QR Code data source id.
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId();
        } else if ( format == 0x00400000) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyStandard2of5.getDataSourceId();
        } else if ( format == 0x00000004) {
            sktScanDataSourceId = SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId();
        }
        return sktScanDataSourceId;
    }

    @Override
    public List<Long> getSupportedBarcodeFormats(int handle) {

        HashMap<String, Integer> states;
        // As in the C820 engine, handle 0 reads the states stored under the device name.
        if ( handle != 0) {
            states = mEngineListener.getDataSourceStates(handle);
        } else {
            states = mEngineListener.getDataSourceStates(DEVICE_NAME_SOCKET_CAM_C860);
        }

        ArrayList<Long> formats = new ArrayList<>();

        // Walks the table keys, so only codes in enableSymbologyMap can be reported; the order
        // follows HashMap iteration, not insertion order.
        Iterator<Integer> it = enableSymbologyMap.keySet().iterator();
        while (it.hasNext()) {

            int format = it.next();
            int dataSourceId = enableSymbologyMap.get(format);
            // For example, a stored disabled status for the Code 128 id drops both 0x1A014001 and
            // 0x1A015001 from the list.
            if (! states.containsKey(String.valueOf(dataSourceId)) || states.get(String.valueOf(dataSourceId)) == DataSource.STATUS_ENABLED) {
                // The cast widens the int key so it can be stored as a Long.
                formats.add((long)format);
            }

        }

        return formats;
    }


}
