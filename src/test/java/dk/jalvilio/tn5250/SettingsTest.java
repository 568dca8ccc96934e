/*
 * Tests the settings screen by hosting a Settingsfragment in a bare activity's detail pane. Each
 * test taps preference rows by key through the list adapter, drives the dialog or editor that
 * opens, then checks SharedPreferences and myconfig's static fields. Those statics are global and
 * outlive a test, so setUp snapshots them with statics() and tearDown writes the snapshot back.
 * Dialogs and fragment commits run through the main looper, so most steps are followed by idle().
 */
package dk.jalvilio.tn5250;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings: the screen over R.xml.settings and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Stands in for the main menu's detail pane: Settings in connect_detail_container. */
	public static class Host extends Activity {
		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b);
			// The pane needs this id because it is the container the fragment transaction targets.
			// The commit is only scheduled here, and setUp idles the looper before looking the
			// fragment up.
			FrameLayout pane = new FrameLayout(this);
			pane.setId(R.id.connect_detail_container);
			setContentView(pane);
			getFragmentManager().beginTransaction().add(R.id.connect_detail_container, new Settingsfragment()).commit();
		}
	}

	private ActivityController<Host> controller;
	private Host host;
	private Settingsfragment settings;
	private SharedPreferences prefs;
	/**
	 * This snapshot of myconfig's statics is taken before the test changes anything and is
	 * restored field by field in tearDown.
	 */
	private Map<Field, Object> saved;

	@Before
	public void setUp() throws Exception {
		saved = statics();
		myconfig.is_google_store = false;
		myconfig.lictype = -1;
		controller = Robolectric.buildActivity(Host.class).setup();
		host = controller.get();
		idle();
		settings = (Settingsfragment) host.getFragmentManager().findFragmentById(R.id.connect_detail_container);
		prefs = PreferenceManager.getDefaultSharedPreferences(host);
	}

	@After
	public void tearDown() throws Exception {
		// Only the boolean, int and String fields that statics() captured are restored. Arrays
		// such as knap_a are not part of the snapshot.
		for (Map.Entry<Field, Object> e : saved.entrySet())
			e.getKey().set(null, e.getValue());
	}

	@Test
	public void colourPickIsStoredOpaqueAndKeepsOtherChanges() {
		// This changes an unrelated option first, so the last assertion shows that saving the
		// colour does not overwrite the other stored change.
		tap("CONFIRMEXIT"); // unchecked on the screen
		// The value has a zero alpha byte, so the dialog has to add full opacity when it stores
		// the colour.
		myconfig.param_color_red = 0x0000FF00; // e.g. an imported colour without alpha
		tap("Color Red");
		ColorDialog dialog = (ColorDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.color_red)).setProgress(0x80);
		dialog.findViewById(R.id.color_ok).performClick();
		// Worked example: red 0x80 goes into bits 16 to 23 and alpha is set to 0xFF, so 0x0000FF00
		// becomes 0xFF80FF00.
		assertEquals(0xFF80FF00, myconfig.param_color_red);
		assertEquals(0xFF80FF00, prefs.getInt("COLOR_RED", 0));
		assertFalse(prefs.getBoolean("CONFIRMEXIT", true));
	}

	@Test
	public void resetColours() {
		myconfig.param_color_bg = 0xFF123456;
		myconfig.param_color_cursor = 0xFF123456;
		myconfig.save_registry(host);
		// The custom background and cursor colours are saved first, so the assertions can only
		// pass if the reset writes new values over them.
		tap("Reset Colors");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0xFF000000, prefs.getInt("COLOR_BG", 0));
		assertEquals(0xFFFFFF80, prefs.getInt("COLOR_CURSOR", 0));
	}

	@Test
	public void wrongLicenceKeyLeavesLiteMode() {
		// The test starts in lite mode with lictype -1, the value setUp chose, so the assertions
		// show that a rejected key changes neither.
		myconfig.is_lite2 = true;
		tap("License key");
		DialogFragment fragment = (DialogFragment) host.getFragmentManager().findFragmentByTag("input dialog");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		((EditText) dialog.findViewById(R.id.license_name)).setText("Test Company");
		((EditText) dialog.findViewById(R.id.license_key)).setText("1-WRONG");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The name and key are stored even though the key is rejected.
		assertEquals("Test Company", prefs.getString("COMPANY", null));
		assertEquals("1-WRONG", prefs.getString("COMPANYKEY", null));
		assertTrue(myconfig.is_lite2);
		assertEquals(-1, myconfig.lictype);
		assertEquals("The license key is not valid.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void keyBannerToggleAndResetSurviveSaveAndLoad() {
		ListView list = openEditor("Key banner #1", keybannerfragment.class);
		DataModel first = (DataModel) list.getAdapter().getItem(0);
		assertEquals("next", first.name);
		assertTrue(first.checked);
		// A click on row 0 unchecks the first entry. Reloading from storage still yields the name
		// "next", while the model reports it unchecked.
		list.performItemClick(null, 0, 0);
		myconfig.load_registry(host, false);
		assertEquals("next", myconfig.knap_a[0]);
		assertFalse(first.checked);

		host.getFragmentManager().findFragmentById(R.id.connect_detail_container).getView()
				.findViewById(R.id.banner_reset).performClick();
		// After the reset, the reload reads the first entry as "xnext" and the row's model is
		// checked again. The assertions pin both results.
		myconfig.load_registry(host, false);
		assertEquals("xnext", myconfig.knap_a[0]);
		assertTrue(((DataModel) list.getAdapter().getItem(0)).checked);
	}

	@Test
	public void menuToggleSurvivesSaveAndLoad() {
		ListView list = openEditor("Menu", menubannerfragment.class);
		assertEquals("Keys", ((DataModel) list.getAdapter().getItem(1)).name);
		// A click on row 1 toggles "Keys". After the reload, that entry reads "Keys" and entry 0
		// reads "xABC".
		list.performItemClick(null, 1, 1);
		myconfig.load_registry(host, false);
		assertEquals("Keys", myconfig.get_menu_a_list()[1]);
		assertEquals("xABC", myconfig.get_menu_a_list()[0]);
	}

	@Test
	public void listPreferenceReachesMyconfigAfterPause() {
		tap("SCROLLSPEED");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals("High", settings.findPreference("SCROLLSPEED").getSummary());
		// The choice reaches the preference summary at once, but myconfig keeps "Normal" until the
		// activity is paused.
		assertEquals("Normal", myconfig.param_scroll_speed);
		controller.pause();
		assertEquals("High", myconfig.param_scroll_speed);
	}

	/** The screen stores its defaults when it opens; each check box and list is read under its key. */
	@Test
	public void everyOptionOnTheScreenIsLoadRegistrysOwn() throws Exception {
		Map<Field, Object> opened = statics();
		// If clearing storage and reloading gives the same statics as when the screen opened, then
		// the defaults the screen stored match load_registry's own defaults.
		prefs.edit().clear().commit();
		myconfig.load_registry(host, false);
		assertEquals(opened, statics());

		List<Preference> options = new ArrayList<>();
		leaves(settings.getPreferenceScreen(), options);
		for (Preference p : options) {
			// Check boxes get the opposite of their shown state and lists get "?". Any other
			// preference type is skipped.
			if (p instanceof TwoStatePreference)
				prefs.edit().putBoolean(p.getKey(), !((TwoStatePreference) p).isChecked()).commit();
			else if (p instanceof ListPreference)
				prefs.edit().putString(p.getKey(), "?").commit();
			else
				continue;
			myconfig.load_registry(host, false);
			// The message is the preference key, so a failure names the option that load_registry
			// does not read.
			assertFalse(p.getKey(), opened.equals(statics()));
			// Storage is cleared after each option so that only one key ever differs from the
			// defaults.
			prefs.edit().clear().commit();
		}
	}

	@Test
	public void versionLicenceAgreementAndHelp() throws Exception {
		assertEquals(host.getString(R.string.app_versionName), settings.findPreference("Version").getSummary());
		// Both store variants are checked; each one must show its own asset, "eulag" for the store
		// build and "eula" otherwise.
		for (boolean store : new boolean[] { false, true }) {
			myconfig.is_google_store = store;
			tap("License agreement");
			String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
			assertEquals(asset(store ? "eulag" : "eula"), shown);
			assertTrue(shown.startsWith("END-USER LICENSE AGREEMENT"));
		}
		shadowOf(host).clickMenuItem(R.id.help_item);
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
		assertEquals("file:///android_asset/helpsettings.htm", shadowOf(web).getLastLoadedUrl());
		assertTrue(asset("helpsettings.htm").contains("Lock configuration"));
	}

	@Test
	public void lockConfiguration() {
		tap("Lock configuration");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean("ISLOCKED", false));
		assertEquals("secret", prefs.getString("LOCKEDSTRING", null));
	}

	// A tap on the preference's row in the settings list.
	private void tap(String key) {
		// The row is found by the identity of the Preference object in the adapter, not by its
		// title. The test fails if the key is not on the screen.
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	private ListView openEditor(String key, Class<?> editor) {
		tap(key);
		// Pending transactions are run so that the editor that replaced the settings fragment is
		// in the container before the lookup.
		host.getFragmentManager().executePendingTransactions();
		android.app.Fragment shown = host.getFragmentManager().findFragmentById(R.id.connect_detail_container);
		assertEquals(editor, shown.getClass());
		assertSame(shown, myconfig.nativeFragment);
		return (ListView) shown.getView().findViewById(R.id.banner_list);
	}

	private static void leaves(Preference p, List<Preference> out) {
		if (p instanceof PreferenceGroup) {
			for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++)
				leaves(((PreferenceGroup) p).getPreference(i), out);
		} else
			out.add(p);
	}

	// myconfig's settings: its static booleans, ints and strings.
	private static Map<Field, Object> statics() throws Exception {
		Map<Field, Object> m = new HashMap<>();
		for (Field f : myconfig.class.getDeclaredFields()) {
			int mod = f.getModifiers();
			Class<?> t = f.getType();
			// Only static, non-final booleans, ints and Strings are captured. These are the
			// settings that load_registry fills in.
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
					&& (t == boolean.class || t == int.class || t == String.class)) {
				f.setAccessible(true);
				m.put(f, f.get(null));
			}
		}
		return m;
	}

	private String asset(String name) throws Exception {
		try (InputStream in = host.getAssets().open(name)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// A trailing newline is added when the file lacks one, for example "abc" becomes
			// "abc\n", so the text matches the dialog message.
			return text.endsWith("\n") ? text : text + "\n";
		}
	}

	private static void idle() {
		// This runs all work posted to the main looper, such as dialog button callbacks and
		// fragment commits.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
