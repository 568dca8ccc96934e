package dk.jalvilio.tn5250;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tn5250host.Host;

/**
 * The README's start: the program under Robolectric, its host here. It launches MainActivity,
 * opens Connect, starts a session on the TN5250 host stand-in (stubs/host) on 127.0.0.1 and
 * prints the session screen's rows. Not part of the test run; start it with
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMonoPaint.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// A device without a managed configuration gives an empty one.
		shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new Bundle());
		// Port 0 lets the system choose, and the real port is read back below. Closing the host
		// drops its links when the example ends.
		try (Host host = new Host(Integer.getInteger("tn5250host.port", 0), false, 37)) {
			// One host entry, as Configure saves it.
			myconfig.load_registry(ctx, true);
			myconfig.hostary[0].name = "stand-in";
			myconfig.hostary[0].ip = "127.0.0.1";
			myconfig.hostary[0].port = "" + host.port();
			myconfig.save_registry(ctx);

			FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView menu = (ListView) main.findViewById(android.R.id.list);
			// The click only records the Intent for Connect; the activity is built by hand next.
			shadowOf(menu).performItemClick(shadowOf(menu).findIndexOfItemContainingText("Connect"));
			Intent connect = shadowOf(main).getNextStartedActivity();
			FragmentActivity list = Robolectric.buildActivity(phoneActivity.class, connect).setup().get();
			ListView hosts = (ListView) list.findViewById(R.id.iplist);
			// Position 0 is the single host entry saved above.
			shadowOf(hosts).performItemClick(0);
			Intent session = shadowOf(list).getNextStartedActivity();
			MySessionActivity a = Robolectric.buildActivity(MySessionActivity.class, session).setup().get();

			// The host sends sign-on only after the terminal answers its 5250 Query.
			SessionTest.waitFor(() -> SessionTest.screen(a).contains("Sign On"));
			System.out.print(SessionTest.screen(a));
			System.out.println(a.vt.getdisp25(a.online));
		}
	}
}
