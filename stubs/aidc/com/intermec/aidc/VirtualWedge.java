/*
 * Stand-in for the Intermec AIDC device library's VirtualWedge (see AidcManager): the device
 * feature that types scans as keys. The program turns it off and reads through BarcodeReader.
 */
package com.intermec.aidc;

public class VirtualWedge {
	private boolean enabled = true;

	public VirtualWedge() throws VirtualWedgeException {
	}

	public void setEnable(boolean enable) throws VirtualWedgeException {
		enabled = enable;
	}
}
