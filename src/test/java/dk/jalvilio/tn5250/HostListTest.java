/*
 * Drives the host list through the main menu with Robolectric. Each test opens item "1" (Connect)
 * or "2" (Configure), taps rows, fills the editor dialog and presses its buttons. It then reloads
 * myconfig from the registry to check what was stored. hosts() saves the slots before the list is
 * opened, so the fragment loads them. The Connect and auto-connect tests check which activity was
 * started and the slot left in myconfig.param_my_session.
 */
package dk.jalvilio.tn5250;

import static dk.jalvilio.tn5250.MainMenuTest.click;
import static dk.jalvilio.tn5250.MainMenuTest.detail;
import static dk.jalvilio.tn5250.MainMenuTest.message;
import static dk.jalvilio.tn5250.MainMenuTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The host list behind Connect and Configure (iplistfragment). */
@RunWith(RobolectricTestRunner.class)
public class HostListTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void setUp() {
		MainMenuTest.reset();
	}

	/**
	 * Slot i gets the name names[i] and the address 127.0.0.(i+1). An empty name still gives the
	 * slot an address, so that slot is taken but is listed by its address.
	 */
	private void hosts(String... names) {
		for (int i = 0; i < names.length; i++) {
			myconfig.hostary[i].name = names[i];
			myconfig.hostary[i].ip = "127.0.0." + (i + 1);
		}
		myconfig.save_registry(ctx);
	}

	private ListView list(String item_id) {
		return (ListView) detail(phone(item_id)).getView().findViewById(R.id.iplist);
	}

	private static String row(ListView lv, int i) {
		return lv.getAdapter().getItem(i).toString();
	}

	/** Taps a row; returns the editor it opens. */
	private static View tap(ListView lv, int i) {
		shadowOf(lv).performItemClick(i);
		MainMenuTest.idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void type(View editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	private static void save() {
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void addAHostWithEveryField() {
		ListView lv = list("2");
		// With no host saved, the Configure list has a single row, the "New..." row.
		assertEquals(1, lv.getCount());
		assertEquals("New...", row(lv, 0));
		View e = tap(lv, 0);
		type(e, R.id.host_name, "Stand-in");
		type(e, R.id.host_ip, "127.0.0.1");
		type(e, R.id.host_port, "2323");
		type(e, R.id.host_device, "DSP01");
		type(e, R.id.host_user, "QUSER");
		type(e, R.id.host_password, "secret");
		for (int id : new int[] { R.id.host_autologin, R.id.host_ssl, R.id.host_size, R.id.host_keepalive })
			((CheckBox) e.findViewById(id)).setChecked(true);
		((Spinner) e.findViewById(R.id.host_codepage)).setSelection(9);
		save();
		assertEquals("Stand-in", row(lv, 0));
		assertEquals("New...", row(lv, 1));

		// Reloading from the registry shows that the fields were saved, not just held in hostary.
		myconfig.load_registry(ctx, true);
		myconfig.host_list h = myconfig.hostary[0];
		// 870 comes from spinner position 9 in the codepages table.
		assertEquals("Stand-in 127.0.0.1 2323 DSP01 QUSER secret 870",
				h.name + " " + h.ip + " " + h.port + " " + h.devicename + " " + h.user + " " + h.password + " " + h.codepage);
		assertTrue(h.enable_auto_login && h.use_ssl && h.size27x132 && h.keepalive);
	}

	@Test
	public void newAddsInTheFirstFreeSlotAndEditKeepsTheOthers() {
		hosts("A", "");
		ListView lv = list("2");
		assertEquals("127.0.0.2", row(lv, 1)); // no name: the address
		// Row 2 is "New...", which edits the first free slot, slot 2.
		type(tap(lv, 2), R.id.host_ip, "10.0.0.3");
		save();
		View e = tap(lv, 0);
		assertEquals("127.0.0.1", ((EditText) e.findViewById(R.id.host_ip)).getText().toString());
		type(e, R.id.host_ip, "10.0.0.1");
		((Spinner) e.findViewById(R.id.host_codepage)).setSelection(1);
		save();

		myconfig.load_registry(ctx, true);
		assertEquals("10.0.0.1 127.0.0.2 10.0.0.3", myconfig.hostary[0].ip + " " + myconfig.hostary[1].ip + " " + myconfig.hostary[2].ip);
		assertEquals("A", myconfig.hostary[0].name);
		// Spinner position 1 is codepage 273.
		assertEquals(273, myconfig.hostary[0].codepage);
	}

	@Test
	public void deleteAHost() {
		hosts("A", "B");
		ListView lv = list("2");
		tap(lv, 0);
		// The neutral button is Delete. After the reload, B has moved up from slot 1 to slot 0 and
		// slot 1 is empty.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("B", row(lv, 0));
		assertEquals("New...", row(lv, 1));
		myconfig.load_registry(ctx, true);
		assertEquals("B", myconfig.hostary[0].name);
		assertEquals("", myconfig.hostary[1].ip);
	}

	@Test
	public void connectStartsTheSessionOnTheChosenSlot() {
		hosts("A", "B");
		ListView lv = list("1");
		assertEquals("B", row(lv, 1));
		shadowOf(lv).performItemClick(1);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MySessionActivity.class.getName(), started.getComponent().getClassName());
		// Row 1 maps straight to slot 1.
		assertEquals(1, myconfig.param_my_session);
	}

	@Test
	public void connectWithoutAHostSaysSo() {
		ListView lv = list("1");
		// The empty config still shows a row 0, which is a free slot, so the tap gives the toast
		// instead of starting a session.
		shadowOf(lv).performItemClick(0);
		assertEquals("No host is configured yet. Add one with Configure.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void configureRefusedWhileLocked() {
		hosts("A");
		ListView lv = list("2");
		myconfig.is_locked = true; // locked while the list is open (tablet: Lock/unlock beside it)
		tap(lv, 0);
		assertEquals("The configuration is locked.", message());
		// The latest dialog is the lock message, which has no host fields, so no editor was
		// opened.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.host_ip));
	}

	@Test
	public void autoConnectStartsSlotZero() {
		hosts("A", "B");
		myconfig.param_autoconnect = true;
		// Slot 1 is stored beforehand, so the assertion shows that auto-connect chose slot 0
		// itself.
		myconfig.param_my_session = 1;
		myconfig.save_registry(ctx);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MySessionActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, myconfig.param_my_session);
	}

	@Test
	public void autoConnectWithoutAHostSaysSo() {
		myconfig.param_autoconnect = true;
		myconfig.save_registry(ctx);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("No host is configured yet. Add one with Configure.", ShadowToast.getTextOfLatestToast());
	}
}
