/*
 * Callback that receives a finished batch: the decoded barcodes and their images, in matching
 * order.
 */
package com.honeywell.plugins.ar.batchscan;

import android.graphics.Bitmap;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

public interface BatchScanResultListener extends PluginResultListener {
    void onBatchScanResult(HSMDecodeResult[] decodeResultList, Bitmap[] imageList);
}
