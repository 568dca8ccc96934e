/*
 * Callback invoked with the decode result behind a touched overlay view.
 */
package com.honeywell.plugins.ar.DLAgeVerfication;

import com.honeywell.barcode.HSMDecodeResult;

public interface DLTouchListener {
    public void onDLResultTouch(HSMDecodeResult result);
}
