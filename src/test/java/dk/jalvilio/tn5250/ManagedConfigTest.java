package dk.jalvilio.tn5250;

import static dk.jalvilio.tn5250.MainMenuTest.click;
import static dk.jalvilio.tn5250.MainMenuTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Configuration from outside: a VIEW intent (do_import) and an MDM's app restrictions. */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void setUp() {
		MainMenuTest.reset();
	}

	private MainActivity view(String uri) {
		// The URI travels as the intent's data, so MainActivity sees the import request when it is
		// created.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri), ctx, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	@Test
	public void importFromAViewIntentAfterYes() {
		// Query keys land in host entry 0 and in globals: ssl=1 and 27x132=true both become true,
		// port stays text while codepage becomes an int, lock sets the key, and knap_a_0 fills the
		// first knap_a slot.
		view("tn5250://import?ip=127.0.0.1&name=Stand-in&port=2323&codepage=277&ssl=1&27x132=true&user=QSECOFR&lock=k1&knap_a_0=xenter&fontsize=big");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to import a configuration, and overwrite any existing data", message());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Configuration has been loaded", message());

		myconfig.load_registry(ctx, true);
		myconfig.host_list h = myconfig.hostary[0];
		assertEquals("127.0.0.1", h.ip);
		assertEquals("Stand-in", h.name);
		assertEquals("2323", h.port);
		assertEquals(277, h.codepage);
		assertTrue(h.use_ssl);
		assertTrue(h.size27x132);
		assertEquals("QSECOFR", h.user);
		assertTrue(myconfig.is_locked);
		assertEquals("xenter", myconfig.knap_a[0]);
	}

	@Test
	public void importRefusedWhileLocked() {
		myconfig.locked_string = "k1";
		myconfig.is_locked = true;
		myconfig.save_registry(ctx);
		view("tn5250://import?ip=127.0.0.1&lock=k2");
		// The yes answer is given, and the lock check refuses the import after it; the stored key
		// k1 survives.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("The configuration is locked.", message());
		myconfig.load_registry(ctx, true);
		assertEquals("", myconfig.hostary[0].ip);
		assertEquals("k1", myconfig.locked_string);
	}

	@Test
	public void importAnsweredNoChangesNothing() {
		view("tn5250://import?ip=127.0.0.1");
		// The negative answer leaves the saved configuration untouched.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		myconfig.load_registry(ctx, true);
		assertEquals("", myconfig.hostary[0].ip);
	}

	private static void restrictions(Bundle b) {
		Context ctx = RuntimeEnvironment.getApplication();
		// Replaces the bundle that the RestrictionsManager shadow hands out; MainActivity reads it
		// when it applies restrictions.
		shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(b);
	}

	@Test
	public void restrictionsAppliedAtStartAndOnChange() {
		Bundle b = new Bundle();
		b.putString("ip", "127.0.0.1");
		// Restriction keys differ from the import keys: aliasname sets the name, tls sets use_ssl,
		// and an int port is stored as text.
		b.putInt("port", 2323);
		b.putString("aliasname", "MDM host");
		b.putBoolean("tls", true);
		b.putInt("codepage", 870);
		b.putBoolean("keepalive", false);
		b.putBoolean("fieldexit", true);
		restrictions(b);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		myconfig.load_registry(ctx, true);
		myconfig.host_list h = myconfig.hostary[0];
		assertEquals("MDM host", h.name);
		assertEquals("2323", h.port);
		assertTrue(h.use_ssl);
		assertEquals(870, h.codepage);
		assertFalse(h.keepalive);
		assertTrue(myconfig.param_fieldexit);
		// This bundle has no lockpassword, so no lock is set.
		assertFalse(myconfig.is_locked);

		Bundle changed = new Bundle();
		changed.putString("lockpassword", "k9");
		changed.putBoolean("sound", true);
		restrictions(changed);
		// The broadcast makes the activity read the restrictions again; the idle delivers it, and
		// a toast reports the change.
		main.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("changed from a MDM system"));
		myconfig.load_registry(ctx, true);
		assertTrue(myconfig.is_locked);
		assertEquals("k9", myconfig.locked_string);
		// The sound restriction is stored as param_xerror.
		assertTrue(myconfig.param_xerror);
	}

	@Test
	public void restrictionsWithoutAValueAreSkipped() {
		Bundle b = new Bundle();
		// Keys that are present but null count as absent, so neither the ip nor a lock is applied.
		b.putString("ip", null);
		b.putString("lockpassword", null);
		restrictions(b);
		Robolectric.buildActivity(MainActivity.class).setup();
		myconfig.load_registry(ctx, true);
		assertEquals("", myconfig.hostary[0].ip);
		assertFalse(myconfig.is_locked);
	}

	@Test
	public void restrictionsIgnoredWithMdmOff() {
		// MDM false in the default shared preferences, saved before the activity starts, makes it
		// ignore the bundle.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("MDM", false).commit();
		Bundle b = new Bundle();
		b.putString("ip", "127.0.0.1");
		restrictions(b);
		Robolectric.buildActivity(MainActivity.class).setup();
		myconfig.load_registry(ctx, true);
		assertEquals("", myconfig.hostary[0].ip);
	}
}
