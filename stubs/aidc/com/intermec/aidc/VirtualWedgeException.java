/*
 * Stand-in for the Intermec AIDC device library's VirtualWedgeException (see AidcManager).
 */
package com.intermec.aidc;

public class VirtualWedgeException extends Exception {
}
