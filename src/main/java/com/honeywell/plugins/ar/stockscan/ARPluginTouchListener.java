/*
 * Callback receiving a one-element list holding a tapped stock result's JSON data.
 */
package com.honeywell.plugins.ar.stockscan;

import java.util.ArrayList;

public interface ARPluginTouchListener {
	void onResultSelected(ArrayList data);
}
