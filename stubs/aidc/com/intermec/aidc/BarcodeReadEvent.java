/*
 * Stand-in for the Intermec AIDC device library's BarcodeReadEvent (see AidcManager): the data of
 * one read.
 */
package com.intermec.aidc;

import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {
	private final String data;

	public BarcodeReadEvent(Object source, String data) {
		super(source);
		this.data = data;
	}

	public String getBarcodeData() {
		return data;
	}
}
