/*
 * Receives the barcode that ended a search and the barcode chosen from a found overlay.
 */
package com.honeywell.plugins.ar.swiftfind;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

public interface SwiftFindListener extends PluginResultListener {
	
	public void OnSearchResultEnd(HSMDecodeResult searchResult);
	
	public void OnFindResultSelected(HSMDecodeResult data);

}
