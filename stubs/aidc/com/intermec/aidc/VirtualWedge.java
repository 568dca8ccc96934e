/*
 * Stand-in for the Intermec AIDC device library's VirtualWedge (see AidcManager): the device
 * feature that types scans as keys. The program turns it off and reads through BarcodeReader;
 * this stand-in types no keys, so setEnable has nothing to switch.
 */
package com.intermec.aidc;

public class VirtualWedge {
	public VirtualWedge() throws VirtualWedgeException {
	}

	public void setEnable(boolean enable) throws VirtualWedgeException {
	}
}
