/*
 * Callback fired when a found barcode overlay is touched, passing its decode result.
 */
package com.honeywell.plugins.ar.swiftfind;

import com.honeywell.barcode.HSMDecodeResult;

public interface FindEndListener {
	void onFindEnd(HSMDecodeResult findResult);
}
