/*
 * Checks under Robolectric that setting up MainActivity starts myService. It checks that the
 * service, built from that intent, posts a foreground notification and is declared with the
 * data-sync foreground type. It also checks that destroying the activity leads the service to stop
 * itself within two seconds of main-looper time. The shared reset runs before the test and after
 * it, so the static configuration is fresh on both sides.
 */
package dk.jalvilio.tn5250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/** The keep-alive service myService. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

	@After
	public void tearDown() {
		MainMenuTest.reset();
	}

	@Test
	public void mainActivityStartsItAsForegroundAndItEndsWithIt() throws Exception {
		MainMenuTest.reset();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(myService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent the activity sent, and startCommand drives
		// onStartCommand before the notification is read.
		ShadowService service = shadowOf(Robolectric.buildService(myService.class, started).create().startCommand(0, 1).get());
		assertNotNull(service.getLastForegroundNotification());
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, ctx.getPackageManager()
				.getServiceInfo(new ComponentName(ctx, myService.class), 0).getForegroundServiceType());

		main.pause().stop().destroy();
		// Idling two seconds of looper time lets messages posted that far ahead run before
		// isStoppedBySelf is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(service.isStoppedBySelf());
	}
}
