/*
 * Callback fired when a search overlay is touched, passing its barcode's decode result.
 */
package com.honeywell.plugins.ar.swiftfind;

import com.honeywell.barcode.HSMDecodeResult;

public interface SearchEndListener {
	void OnSearchEnd(HSMDecodeResult search_result);
}
