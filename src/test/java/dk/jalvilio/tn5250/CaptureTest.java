/*
 * Checks how the scanner SDK's java.util.logging output reaches logcat, as seen through
 * Robolectric's ShadowLog. One test shows that after MainActivity has built the SDK, its messages
 * stay out of logcat. The other shows that with logging enabled each message appears under the
 * logger's name as its tag, with its level mapped to a log priority.
 */
package dk.jalvilio.tn5250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.belvomex.capture.android.Capture;

import java.util.List;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/** The scanner SDK set-up: Capture.builder(ctx).enableLogging(b).build(), as MainActivity makes it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@After
	public void tearDown() {
		MainMenuTest.reset();
	}

	@Test
	public void mainActivityLeavesTheSdkLoggingOff() {
		// Logging is switched on first, so an empty result shows that MainActivity turned it off,
		// not that it was never on.
		Capture.builder(RuntimeEnvironment.getApplication()).enableLogging(true).build(); // on until then
		MainMenuTest.reset();
		Robolectric.buildActivity(MainActivity.class).setup(); // its DEBUG is false
		Logger.getLogger("com.belvomex").warning("scanner gone");
		assertTrue(ShadowLog.getLogsForTag("com.belvomex").isEmpty());
	}

	@Test
	public void enabledLoggingReachesLogcatWithItsPriority() {
		Capture.builder(RuntimeEnvironment.getApplication()).enableLogging(true).build();
		Logger sdk = Logger.getLogger("com.belvomex.capture");
		sdk.warning("scanner gone");
		sdk.fine("details");

		List<LogItem> logs = ShadowLog.getLogsForTag("com.belvomex.capture");
		assertEquals(2, logs.size());
		// WARNING maps to Log.WARN and FINE to Log.DEBUG, and the entries keep the order they were
		// logged in.
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("scanner gone", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);
	}
}
