/*
 * Declares the two callbacks that PreviewCountPlugin casts its listeners to: one after each
 * finished capture cycle, and one carrying the grouped final results.
 */
package com.honeywell.plugins.ar.previewcount;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

import java.util.List;

public interface PreviewCountResultListener extends PluginResultListener {
    void onPreviewCountCyclesCompleted(int cycleCount, int newResultCount);
    void onPreviewCountResult(List<List<HSMDecodeResult>> results, int resultCount, boolean cycleComplete);
}
