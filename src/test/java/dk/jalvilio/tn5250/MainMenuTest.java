/*
 * Drives MainActivity's item list and phoneActivity and checks which fragment, dialog or started
 * activity each menu item leads to, on a phone layout and on an sw600dp tablet layout. The static
 * helpers here are shared with the other test classes in the package. reset must run around every
 * test because myconfig keeps its state in statics that outlive one activity. phone keeps its
 * controller in the static screen, so back ends whichever phoneActivity phone opened last. The
 * lock tests save the key through myconfig and reload it, so they check what was persisted.
 */
package dk.jalvilio.tn5250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main menu: MainActivity (two panes on a tablet, the list on a phone) and phoneActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Fresh program state, before and after each test: myconfig is all statics (those
	 * load_registry leaves back to their declared values); a device returns empty restrictions.
	 */
	static void reset() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Empty restrictions come first, so the load below and any activity started later find no
		// managed values to apply.
		shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new Bundle());
		// The flags after this load are set by hand to the start values the tests expect, such as
		// configure_flag true and is_tablet false.
		myconfig.load_registry(ctx, true);
		myconfig.is_lite2 = false;
		myconfig.manuel_lock_password = false;
		myconfig.fragment = null;
		myconfig.nativeFragment = null;
		myconfig.keepaliveintent_flag = true;
		myconfig.is_tablet = false;
		myconfig.configure_flag = true;
		myconfig.item_opened_flag = false;
		myconfig.ignore_resume_flag = false;
		myconfig.restriction_modtager = null;
	}

	static void idle() {
		// Runs what is queued on the main looper now without moving the clock; messages posted
		// with a delay stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Controller of the phoneActivity that phone opened last, kept so back can end it.
	 */
	static ActivityController<phoneActivity> screen;

	/** phoneActivity started from the menu with item_id. */
	static phoneActivity phone(String item_id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), phoneActivity.class).putExtra("item_id", item_id);
		// setup runs create, start, post-create, resume and visible, so the item's fragment or
		// dialog exists once idle has run.
		screen = Robolectric.buildActivity(phoneActivity.class, i).setup();
		idle();
		return screen.get();
	}

	/** Back to the main menu: the phone screen ends. */
	static void back() {
		screen.pause().stop().destroy();
		idle();
	}

	static Fragment detail(FragmentActivity a) {
		// Null when nothing is attached there; on a phone, MainActivity has no such container at
		// all.
		return a.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container);
	}

	static void click_item(Activity a, String title) {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// Finds the row by its visible title rather than by position, so the tests do not depend
		// on the list order.
		shadowOf(lv).performItemClick(shadowOf(lv).findIndexOfItemContainingText(title));
		idle();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static String message() {
		// Message of the most recent AlertDialog in the test, as text; String.valueOf turns a null
		// message into the word null.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static String web_url(View root) {
		// URL last passed to loadUrl on the myweb WebView inside root.
		return shadowOf((WebView) root.findViewById(R.id.myweb)).getLastLoadedUrl();
	}

	/**
	 * Runs both before and after each test, so the statics that reset covers are fresh for every
	 * test.
	 */
	@Before
	@After
	public void setUp() {
		reset();
	}

	@Test
	public void phoneOpensEachItemInPhoneActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No detail container means the phone layout, where items start phoneActivity instead of
		// filling a pane.
		assertNull(main.findViewById(R.id.connect_detail_container));
		assertEquals(7, ((ListView) main.findViewById(android.R.id.list)).getCount());
		click_item(main, "Net status");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(phoneActivity.class.getName(), started.getComponent().getClassName());
		// Net status is the row with item_id "7"; ids are strings and not positions, since the
		// list has seven rows but the ids reach 10.
		assertEquals("7", started.getStringExtra("item_id"));

		String[][] screens = { { "1", "Connect" }, { "2", "Configure" }, { "7", "Net status" },
				{ "8", "Quick guide" }, { "9", "About" } };
		Class<?>[] fragments = { iplistfragment.class, iplistfragment.class, netstatusfragment.class,
				quickfragment.class, aboutfragment.class };
		// Each phone screen is opened and checked for its action-bar title and detail fragment. It
		// is then ended with back before the next one opens.
		for (int i = 0; i < screens.length; i++) {
			phoneActivity a = phone(screens[i][0]);
			assertEquals(screens[i][1], a.getActionBar().getTitle());
			assertEquals(fragments[i], detail(a).getClass());
			back();
		}

		// Settings lives in the framework FragmentManager, not the support one, so it is looked up
		// through getFragmentManager.
		phoneActivity settings = phone("3");
		assertEquals("Settings", settings.getActionBar().getTitle());
		assertTrue(settings.getFragmentManager().findFragmentById(R.id.connect_detail_container) instanceof Settingsfragment);

		// Item "10" opens no fragment; it shows the lock dialog straight away.
		phone("10");
		assertEquals("Lock with key", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsEachItemInTheDetailPane() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On the tablet, Connect and Configure both show iplistfragment; configure_flag tells them
		// apart, false for Connect and true for Configure.
		click_item(main, "Connect");
		assertTrue(detail(main) instanceof iplistfragment);
		assertFalse(myconfig.configure_flag);
		click_item(main, "Configure");
		assertTrue(detail(main) instanceof iplistfragment);
		assertTrue(myconfig.configure_flag);
		click_item(main, "Settings");
		assertTrue(main.getFragmentManager().findFragmentById(R.id.connect_detail_container) instanceof Settingsfragment);
		click_item(main, "Net status");
		assertTrue(detail(main) instanceof netstatusfragment);
		// Showing Net status also removes the framework Settings fragment from the previous step,
		// so the pane holds one kind of fragment at a time.
		assertNull(main.getFragmentManager().findFragmentById(R.id.connect_detail_container));
		click_item(main, "About");
		assertTrue(detail(main) instanceof aboutfragment);
		// None of these items started an activity on the tablet.
		assertNull(shadowOf(main).getNextStartedActivity());

		// On a tablet, Quick guide opens a dialog holding the web view instead of a pane fragment.
		click_item(main, "Quick guide");
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("file:///android_asset/helpquick.htm", web_url(help.getWindow().getDecorView()));
	}

	@Test
	public void quickGuideOnPhoneShowsTheGuide() throws Exception {
		phoneActivity a = phone("8");
		assertEquals("file:///android_asset/helpquick.htm", web_url(detail(a).getView()));
		// Opening and closing the asset shows that the page the web view loads ships with the app;
		// open throws if the asset is absent.
		a.getAssets().open("helpquick.htm").close();
	}

	@Test
	public void pingWithoutAnAddressSaysSo() throws Exception {
		View v = detail(phone("7")).getView();
		((EditText) v.findViewById(R.id.pingip)).setText("");
		v.findViewById(R.id.bping).performClick();
		TextView res = (TextView) v.findViewById(R.id.pingres);
		// Polls up to 200 times, 10 ms apart (about two seconds), while the result still starts
		// with "wait". It sleeps in real time as well as idling, so work not driven by the looper
		// gets time to finish.
		for (int i = 0; i < 200 && res.getText().toString().startsWith("wait"); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("Missing an IP address to ping", res.getText().toString());
		// The ping button is enabled again once the result is shown.
		assertTrue(v.findViewById(R.id.bping).isEnabled());
	}

	@Test
	public void aboutShowsVersionAndLiteState() {
		View v = detail(phone("9")).getView();
		// The version comes from resources, so the check follows whatever version the build
		// declares.
		String version = RuntimeEnvironment.getApplication().getString(R.string.app_versionName);
		assertEquals("Version " + version, ((TextView) v.findViewById(R.id.vname)).getText().toString());
		// With is_lite2 false, as reset leaves it, About shows the five-minute notice and a
		// visible buy link.
		assertEquals("Without a license key, there is a", ((TextView) v.findViewById(R.id.licinfo1)).getText().toString());
		assertEquals("5 minutes session limitation.", ((TextView) v.findViewById(R.id.licinfo2)).getText().toString());
		assertEquals(View.VISIBLE, v.findViewById(R.id.wwwbuy).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void lockAndUnlockWithAKey() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click_item(main, "Lock/unlock");
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(lock).getView()).setText("k1");
		click(lock, AlertDialog.BUTTON_POSITIVE);
		// Reloading from saved settings shows the lock was written to storage, not only set in
		// memory.
		myconfig.load_registry(main, true);
		assertTrue(myconfig.is_locked);

		click_item(main, "Configure");
		assertEquals("The configuration is locked.", message());
		// While locked, Configure and Settings show the message and leave the pane empty.
		assertNull(detail(main));
		click_item(main, "Settings");
		assertEquals("The configuration is locked.", message());
		assertNull(main.getFragmentManager().findFragmentById(R.id.connect_detail_container));

		click_item(main, "Lock/unlock");
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(unlock).getView()).setText("k2");
		click(unlock, AlertDialog.BUTTON_POSITIVE);
		// A different key is refused, and the lock stays on.
		assertEquals("Wrong key", message());
		assertTrue(myconfig.is_locked);

		click_item(main, "Lock/unlock");
		unlock = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(unlock).getView()).setText("k1");
		click(unlock, AlertDialog.BUTTON_POSITIVE);
		myconfig.load_registry(main, true);
		assertFalse(myconfig.is_locked);
		click_item(main, "Configure");
		assertTrue(detail(main) instanceof iplistfragment);
	}

	@Test
	public void lockedConfigurationKeepsConfigureAndSettingsClosedOnPhone() {
		// The lock is saved before any phone screen opens, so phoneActivity finds it at start.
		myconfig.is_locked = true;
		myconfig.locked_string = "k1";
		myconfig.save_registry(RuntimeEnvironment.getApplication());
		for (String item : new String[] { "2", "3" }) {
			phoneActivity a = phone(item);
			assertEquals("The configuration is locked.", message());
			assertNull(detail(a));
			assertNull(a.getFragmentManager().findFragmentById(R.id.connect_detail_container));
			// Confirming the message finishes the phone screen, which has nothing to show.
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(a.isFinishing());
		}
	}
}
