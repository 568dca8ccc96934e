/*
 * Callback delivering a list of stock results; StockPlugin implements it and redraws.
 */
package com.honeywell.plugins.ar.stockscan;

import java.util.ArrayList;

public interface StockListener {

	void onStockResult(ArrayList<StockResult> stockResults);

}
