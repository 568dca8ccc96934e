/*
 * Holds one JSON object whose keys are barcode strings matched by StockOverlayView.
 */
package com.honeywell.plugins.ar.stockscan;

import org.json.JSONObject;

public class StockResult {
	JSONObject data;

	public StockResult(JSONObject data) {
		this.data = data;
	}

}
