/*
 * Stand-in for the Intermec AIDC device library's BarcodeReaderException (see AidcManager).
 */
package com.intermec.aidc;

public class BarcodeReaderException extends Exception {
}
