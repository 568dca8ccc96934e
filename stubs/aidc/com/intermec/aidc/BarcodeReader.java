/*
 * Stand-in for the Intermec AIDC device library's BarcodeReader (see AidcManager). A test makes
 * the device read a barcode with scan(data): every open reader hands it to its listeners.
 */
package com.intermec.aidc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeReader {

	private static final List<BarcodeReader> open = new CopyOnWriteArrayList<>();
	private final List<BarcodeReadListener> listeners = new CopyOnWriteArrayList<>();

	public BarcodeReader() throws BarcodeReaderException {
		open.add(this);
	}

	public void addBarcodeReadListener(BarcodeReadListener l) {
		listeners.add(l);
	}

	public void close() {
		open.remove(this);
		listeners.clear();
	}

	/** The device's scanner reads data: each open reader tells its listeners. */
	public static void scan(String data) {
		for (BarcodeReader r : new ArrayList<>(open)) {
			BarcodeReadEvent e = new BarcodeReadEvent(r, data);
			for (BarcodeReadListener l : r.listeners)
				l.barcodeRead(e);
		}
	}
}
