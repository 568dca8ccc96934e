/*
 * Stand-in for the Intermec AIDC device library (com.intermec.aidc), which the reader devices
 * provide and which is not available here. Only the members the program calls. It stands for a
 * device whose AIDC service is present: connectService reports the connection on the main thread,
 * as a bound service does, and BarcodeReader.scan lets a test "read" a barcode.
 */
package com.intermec.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AidcManager {

	/** Told when the AIDC service connects and disconnects. */
	public interface IServiceListener {
		void onConnect();

		void onDisconnect();
	}

	private static IServiceListener listener;

	/** Binds to the AIDC service; the listener hears onConnect on the main thread. */
	public static void connectService(Context context, IServiceListener l) {
		listener = l;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == l)
				l.onConnect();
		});
	}

	/** Unbinds from the service; the listener hears onDisconnect. */
	public static void disconnectService() {
		IServiceListener l = listener;
		listener = null;
		if (l != null)
			l.onDisconnect();
	}
}
