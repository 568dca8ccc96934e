/*
 * Stand-in for the Intermec AIDC device library's BarcodeReadListener (see AidcManager).
 */
package com.intermec.aidc;

public interface BarcodeReadListener {
	void barcodeRead(BarcodeReadEvent event);
}
