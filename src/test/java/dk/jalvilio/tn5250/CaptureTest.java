package dk.jalvilio.tn5250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.belvomex.capture.android.Capture;

import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/** The scanner SDK set-up: Capture.builder(ctx).enableLogging(b).build(). */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private final Logger sdk = Logger.getLogger("com.belvomex.capture");

	@Test
	public void enabledLoggingReachesLogcatWithItsPriority() {
		Capture.builder(RuntimeEnvironment.getApplication()).enableLogging(true).build();
		sdk.warning("scanner gone");
		sdk.fine("details");

		List<LogItem> logs = ShadowLog.getLogsForTag("com.belvomex.capture");
		assertEquals(2, logs.size());
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("scanner gone", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);
		// build() itself logs through the same handler
		assertEquals("Capture set up, logging enabled", ShadowLog.getLogsForTag("com.belvomex").get(0).msg);
	}

	@Test
	public void disabledLoggingStaysOutOfLogcat() {
		Capture.builder(RuntimeEnvironment.getApplication()).enableLogging(true).build();
		Capture.builder(RuntimeEnvironment.getApplication()).enableLogging(false).build();
		sdk.severe("scanner gone");
		assertTrue(ShadowLog.getLogsForTag("com.belvomex.capture").isEmpty());
	}
}
