/*
 * Keeps the terminal client's whole configuration in static fields and moves it to and from the
 * app's default SharedPreferences. load_registry must run before the list, toggle and save
 * helpers, because it allocates macro_array, knap_a, knap_b and menu_a and fills every hostary
 * slot that those helpers dereference. The key and menu lists share one convention: a leading "x"
 * marks an entry as enabled, and a null entry ends the list. save_registry writes back under the
 * same keys, packing hosts so that only those with an ip are stored, in order from index 0. The
 * trial counter, the license check and the lock dialogs change these shared fields and rely on
 * save_registry to persist what they change.
 */
package dk.jalvilio.tn5250;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Date;

/**
 * All state is static, so every activity and fragment reads and writes the same values without
 * holding an instance.
 */
public class myconfig {
	public static final String PREFS_NAME = "MTN5250";

	/**
	 * check_license sets this to false when a key matches.
	 */
	public static boolean is_lite2 = false; // Lite version 2

	/**
	 * The text the user typed in run_lock; run_unlock compares the typed text against it and
	 * clears it to "" on a match.
	 */
	public static String locked_string = "";
	/**
	 * volatile so that a write on one thread is seen by reads on other threads without further
	 * locking.
	 */
	public static volatile boolean keepaliveintent_flag = true;
	public static volatile boolean barcode_active_flag = false;
	public static Fragment fragment = null;
	public static android.app.Fragment nativeFragment = null;

	public static BroadcastReceiver restriction_modtager;
	public static boolean configure_flag = true;
	public static int param_my_session = 0; // zero, one, two etc.
	public static boolean my_ctrl_flag = false;
	public static boolean item_opened_flag = false;
	private static final boolean DEBUG =  false;
	public static boolean ignore_resume_flag = false;
	public static boolean fxx_offset = true;
	
	/**
	 * One saved host entry; load_registry fills each field from the preference keys NAME, IP, PORT
	 * and so on, suffixed with the slot index.
	 */
	static class host_list {
		// the host computer name, what to show in lists etc.
		public String name;
		// the real ip address etc. (also used as identifier for buttons etc.)
		public String ip;
		// the tcp port
		public String port;
		// for a optional device name
		public String devicename;
		// and the device user name if filled:
		public String	user; // can login automatic with that and the password
		public String password;
		// for use of SSL encrypted traffic:
		public boolean use_ssl;
		/**
		 * Stored under "SIZE"; load_registry reads it with a default of false.
		 */
		public boolean size27x132; // was 24x80 if false
		public boolean keepalive;
		/**
		 * load_registry uses 37 when no value is stored.
		 */
		public int codepage; // the one to use with host
		public boolean enable_auto_login; // set to true if auto login is to be used
	}

	/**
	 * Fixed number of host slots; load_registry, save_registry and the list helpers all loop over
	 * exactly this many.
	 */
	public static final int MAX_HOSTS = 60;
	/**
	 * After load_registry every slot holds an object, even one with an empty ip, so the loops in
	 * load_iplist, delete_all and save_registry can dereference each slot.
	 */
	public static host_list[] hostary = new host_list[MAX_HOSTS];
	public static host_list tmphostary;

	// These are general:
	public static boolean param_raw_input = true;
	public static String param_scroll_speed;
	public static boolean param_confirmexit;
	public static boolean param_autoconnect = false;
	public static String param_track_click;
	public static String param_camera_click;
	public static String param_search_click;
	public static String param_sound_up;
	public static String param_sound_down;
	public static boolean param_zxing;
	public static boolean param_belvomex;
	public static boolean param_magnetic;
	public static boolean param_mdm = true;
	public static String param_banner_speed = "Normal";
	public static boolean param_key2 = true;
	
	public static int param_color_bg = Color.BLACK;
	public static int param_color_border = 0xFF474747; // Gray
	public static int param_color_blue = Color.BLUE;
	public static int param_color_red = Color.RED;
	public static int param_color_pink = Color.MAGENTA;
	public static int param_color_white = Color.WHITE;
	public static int param_color_green = Color.GREEN;
	public static int param_color_yellow = Color.YELLOW;
	public static int param_color_turq = Color.CYAN;
	public static int param_color_cursor = 0xFFC0C0C0; // Light gray silver color
	public static int param_color_button = 0xFFF8F8F8;
	public static int param_color_select = 0xFF808080; // Gray
	
	public static boolean param_hotspot = true;
	public static int param_font_size = 1;
	public static String param_licensename = "";
	public static String param_licensekey = "";
	public static String param_unregister = "ESC";
	public static boolean negotiate_display = true;
	public static boolean param_fullscreen = true;
	public static boolean param_wifilock = false;
	public static boolean param_xerror = false;
	public static boolean param_screenon = true;
	public static int param_fixed_font_size = 15;
	public static boolean param_fixedfont = false;
	public static boolean print_landscape = false;
	public static boolean param_barcode_enter = false;
	public static boolean param_barcode_tab = false;
	public static  boolean param_super_lock = false;
	public static boolean param_pzoom = true;
	public static boolean param_hzoom = false; 
	public static Bitmap realbmp = null;
	public static boolean param_field_separator;
	public static boolean using_big_font = true;
	public static boolean param_portrait_keys = false;
	public static boolean is_tablet = false;
	public static boolean is_tablet_big = false;

	public static boolean has_camera = true;
	public static int husk_height = 222;
	public static String current_ssl = "SSL";
	/**
	 * Number of macro slots, stored under keys "macro0" to "macro8".
	 */
	public static int MACRO_ANTAL = 9;
	public static String macro_array[];

	public static String[] knap_a;
	public static String[] knap_b;
	public static boolean param_ignorexhelp = true;
	public static boolean param_fieldexit;
	public static boolean param_backgroundrun;
	public static boolean param_typeahead;
	public static boolean param_autokeyboard;
	public static boolean scrollscreen;
	public static boolean is_locked;
	public static boolean manuel_lock_password;
	public static boolean lockscreen;

	public static String menu_a[];

	// Default key list, a leading "x" marks the key as enabled
	public static String[] default_knaps = {
			"xnext", // 0
			"x\u2190", // 1
			"x\u2191", "x\u2193", "x\u2192", "xins", "xdel",
			"xpgup",
			"xpgdn", "xenter", "xF1", "xF2", "xF3", "xF4", "xF5", "xF6",
			"xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xF13", "xF14",
			"xF15", "xF16", "xF17", "xF18", "xF19", "xF20", "xF21", "xF22",
			"xF23", "xF24", "xprev", "xf+", "xf-", "xattn", "xsysreq",
			"xprint", "xhelp", "xclear", "xerase", "xreset", "xdup",
			"xscan", null };

	// Second key list, starting with the function keys
	public static String[] default_knaps_b = {
	      
			"xF1", "xF2", "xF3", "xF4", "xF5", "xF6",
			"xF7", "xF8", "xF9", "xF10", "xF11", "xF12", "xF13", "xF14",
			"xF15", "xF16", "xF17", "xF18", "xF19", "xF20", "xF21", "xF22",
			"xF23", "xF24","xnext", "x\u2190", "x\u2191", "x\u2193", "x\u2192", "xins", "xdel",
			"xpgup",
			"xpgdn", "xenter", "xprev", "xf+", "xf-", "xattn", "xsysreq",
			"xprint", "xhelp", "xclear", "xerase", "xreset", "xdup",
			"xscan", null };

	/**
	 * Menu entries, using the same leading-"x" and null-end convention as the key lists.
	 */
	public static String[] default_menu = { "xABC",
			"xKeys", "xZoom",
			"xSelect", "xPaste", "xLock", "xNext", "xDisconnect",
			"xBarcode scanner", "xVoice input","xQuick guide", "xFull screen",
			"xFont size", "xPrint screen", "xMacro", null };

	/**
	 * Size of key_array.
	 */
	public static final int DEFAULT_KEY_ANTAL = 100;
	/* for additional buttons */public static String key_array[] = new String[DEFAULT_KEY_ANTAL];

	/* This method reads the registry into the global variables */
	public static void load_registry(Context p, boolean no_full_screen_param) {
		// Reads every setting from the default SharedPreferences of the given context, which is
		// the same store that save_registry writes.
		SharedPreferences settingsasd = PreferenceManager.getDefaultSharedPreferences(p);

		
		int ii;

		// A fresh array is allocated on each call, so references taken earlier from another caller
		// keep the old contents.
		macro_array = new String[MACRO_ANTAL];
		for (ii = 0; ii < MACRO_ANTAL; ii++)
			macro_array[ii] = null;

		// A missing macro comes back as "", never null, so later code can treat each macro slot as
		// a string.
		for (ii = 0; ii < MACRO_ANTAL; ii++) {
			String tmp = settingsasd.getString("macro" + ii, "");
			macro_array[ii] = new String(tmp);
		}
		// The array has room for the trailing null of default_knaps, and that last slot stays
		// null. This keeps the null-ended shape that get_knap_a_list counts on.
		knap_a = new String[default_knaps.length];
		for (ii = 0; ii < default_knaps.length; ii++)
			knap_a[ii] = null;

		// Stops at the null sentinel rather than at the array length. A stored value replaces the
		// default only at an index that the default list has.
		for (ii = 0; default_knaps[ii] != null; ii++) {
			String tmp = settingsasd.getString("knap_a_" + ii, default_knaps[ii]);
			knap_a[ii] = new String(tmp);
		}

		knap_b = new String[default_knaps_b.length];
		for (ii = 0; ii < default_knaps_b.length; ii++)
			knap_b[ii] = null;

		for (ii = 0; default_knaps_b[ii] != null; ii++) {
			String tmp = settingsasd.getString("knap_b_" + ii, default_knaps_b[ii]);
			knap_b[ii] = new String(tmp);
		}

		menu_a = new String[default_menu.length];
		for (ii = 0; ii < default_menu.length; ii++)
			menu_a[ii] = null;

		// Same scheme for the menu, keyed "menu_a_0", "menu_a_1" and so on.
		for (ii = 0; default_menu[ii] != null; ii++) {
			String tmp = settingsasd
			.getString("menu_a_" + ii, default_menu[ii]);
			menu_a[ii] = tmp;
		}

		// Each slot gets a new host_list object, replacing whatever hostary held before.
		for (ii = 0; ii < MAX_HOSTS; ii++)
		{
			hostary[ii] = new myconfig.host_list();
			hostary[ii].name = settingsasd.getString("NAME" + ii, "");
			hostary[ii].ip = settingsasd.getString("IP" + ii, "");
			hostary[ii].port = settingsasd.getString("PORT" + ii, "23");
			// A stored empty string would pass the "23" default, so an empty port is forced back
			// to 23 here.
			if (hostary[ii].port.length() == 0)
			{ 
				hostary[ii].port="23";
			}
			
			hostary[ii].enable_auto_login =  settingsasd.getBoolean("AUTO" + ii, false);
			hostary[ii].devicename = settingsasd.getString("DEVICE" + ii, "");
			hostary[ii].user = settingsasd.getString("USER" + ii, "");
			hostary[ii].password = settingsasd.getString("PASSWORD" + ii, "");
			hostary[ii].use_ssl = settingsasd.getBoolean("SSL" + ii, false);
			hostary[ii].size27x132 = settingsasd.getBoolean("SIZE" + ii, false);
			hostary[ii].keepalive = settingsasd.getBoolean("ALIVE" + ii, false);
			hostary[ii].codepage = settingsasd.getInt("CODEPAGE" + ii, 37);// 37
		}

		param_raw_input = settingsasd.getBoolean("RAW", true);
		param_scroll_speed = settingsasd.getString("SCROLLSPEED", "Normal");
		param_confirmexit = settingsasd.getBoolean("CONFIRMEXIT", true);
		param_autoconnect = settingsasd.getBoolean("AUTOCONNECT", false);
		param_track_click = settingsasd.getString("TRACKBALLFUNCTION", "Enter");
		param_camera_click = settingsasd.getString("CAMERAFUNCTION", "Next field");
		param_search_click = settingsasd.getString("SEARCHFUNCTION", "Next field");
		
		param_sound_up = settingsasd.getString("SOUNDUPFUNCTION", "Page up");
		param_sound_down = settingsasd.getString("SOUNDDOWNFUNCTION", "Page down");
	
		param_zxing = settingsasd.getBoolean("paramZXING", false);
		
		param_belvomex = settingsasd.getBoolean("paramSOCKET", false);
		param_magnetic = settingsasd.getBoolean("MAG", false);
		param_mdm = settingsasd.getBoolean("MDM", true);
		param_banner_speed = settingsasd.getString("KEYBANNERSPEED", "Normal");
		param_key2 = settingsasd.getBoolean("KEY2", false);
		
		
		param_my_session = settingsasd.getInt("SESSION", 0);
		
		param_color_bg = settingsasd.getInt("COLOR_BG",param_color_bg);
		param_color_border = settingsasd.getInt("COLOR_BORDER",param_color_border);
		param_color_blue = settingsasd.getInt("COLOR_BLUE",param_color_blue);
		param_color_red = settingsasd.getInt("COLOR_RED",param_color_red);
		param_color_pink = settingsasd.getInt("COLOR_PINK",param_color_pink);
		param_color_white = settingsasd.getInt("COLOR_WHITE",param_color_white);
		param_color_green = settingsasd.getInt("COLOR_GREEN",param_color_green);
		param_color_yellow = settingsasd.getInt("COLOR_YELLOW",param_color_yellow);
		param_color_turq = settingsasd.getInt("COLOR_TURQ",param_color_turq);
		param_color_cursor = settingsasd.getInt("COLOR_CURSOR",param_color_cursor);
		param_color_select = settingsasd.getInt("COLOR_SELECT",param_color_select);
		param_color_button = settingsasd.getInt("COLOR_BUTTONNEW",param_color_button);
		
		
		
		param_font_size = settingsasd.getInt("FONT", param_font_size);
		param_licensename = settingsasd.getString("COMPANY", "");
		param_licensekey = settingsasd.getString("COMPANYKEY", "");

		param_unregister = settingsasd.getString("ESC2011", "ESC2");
		param_fieldexit = settingsasd.getBoolean("FIELDEXIT", false);

		param_wifilock = settingsasd.getBoolean("WIFIACTIVE", true);
		param_xerror = settingsasd.getBoolean("XERROR", false);
		print_landscape = settingsasd.getBoolean("PRINTLANDSCAPE", false);

		param_screenon = settingsasd.getBoolean("SCREENON", true);
		param_barcode_enter = settingsasd.getBoolean("BARCODEENTER", false);
		param_barcode_tab = settingsasd.getBoolean("BARCODETAB", false);

		param_fixed_font_size = settingsasd.getInt("FONTSIZER", 15);
		param_fixedfont = settingsasd.getBoolean("FIXEDFONT", false);
		param_super_lock = settingsasd.getBoolean("SUPERLOCK", false);
		lockscreen = settingsasd.getBoolean("LOCKSCREEN", false);

		scrollscreen = settingsasd.getBoolean("SCROLLLOCK", false);

		param_typeahead = settingsasd.getBoolean("TYPEAHEAD", false);
		param_autokeyboard = settingsasd.getBoolean("AUTOKEYBOARD", false);
		is_locked = settingsasd.getBoolean("ISLOCKED", false);
		locked_string = settingsasd.getString("LOCKEDSTRING", "");
		
		param_hotspot = settingsasd.getBoolean("HOTSPOT", true);
		// The default depends on is_tablet, so is_tablet must be set before this method runs if
		// tablets are to start with portrait keys on.
		param_portrait_keys = settingsasd.getBoolean("PORTRAITKEYS", is_tablet); // For tablets default is true

		if (is_tablet)
			param_pzoom = settingsasd.getBoolean("PZOOM", true); // For large screens default is true
		else
			param_pzoom = settingsasd.getBoolean("PZOOM", true); // For smaller screens default is true

		param_hzoom = settingsasd.getBoolean("HZOOM", false); // default is false
		param_ignorexhelp = settingsasd.getBoolean("XHELP", true);
		
		param_backgroundrun = settingsasd.getBoolean("BACKGROUNDRUN", true); // default to true
		
		param_fullscreen = settingsasd.getBoolean("FULL", false);
		// A caller that passes true forces full screen off for this run, whatever is stored under
		// "FULL".
		if (no_full_screen_param == true)
			param_fullscreen = false;
		
		
		param_field_separator = settingsasd.getBoolean("SEPARATOR", false);
		
		// disabled by default
	    negotiate_display = settingsasd.getBoolean("NEGO_TELNET", false);
		
		
	}

	/**
	 * Returns the ip of each host that has one, for a simple host list. It counts the non-empty
	 * ips and then copies that many entries from the front of hostary. This gives the right list
	 * because save_registry packs hosts to the front; with ips in slots 0, 1 and 2 and the rest
	 * empty, the result is those three ips.
	 */
	public static String[] load_iplist() {
		int ii;
		int antal = 0;
		for (ii = 0; ii < MAX_HOSTS; ii++) {
			if ((hostary[ii].ip != null) && (hostary[ii].ip.length() > 0))
				antal++;
		}
		String[] tmpary = new String[antal];
		for (ii = 0; ii < antal; ii++) {
			tmpary[ii] = hostary[ii].ip;

		}
		return tmpary;
	}

	/**
	 * Empties name and ip in every slot. save_registry skips hosts with an empty ip, so a save
	 * after this stores no hosts.
	 */
	public static void delete_all() {
		int ii;
		for (ii = 0; ii < MAX_HOSTS; ii++) {
			hostary[ii].name = "";
			hostary[ii].ip = "";
		}
	}

	// This one is for the new advanced hosts list:
	public static String[] load_iplist_advanced()
	{
		// Builds the host list for the advanced view. It creates the slots if hostary is missing
		// and never returns an empty array.
		int ii;
		if (hostary == null)
		{
			hostary = new host_list[MAX_HOSTS];
			for (ii = 0; ii < MAX_HOSTS; ii++)
			{
				hostary[ii] = new host_list();

			}
		}

		// Counts the slots with a non-empty ip, skipping any null slot.
		int antal = 0;
		for (ii = 0; ii < MAX_HOSTS; ii++) {
			if ((hostary[ii] != null) && (hostary[ii].ip != null)
					&& (hostary[ii].ip.length() > 0))
				antal++;
		}

		// They could all be without an ip name, so in that case write one new entry:
		if (antal == 0)
		{
			// When no host has an ip, slot 0 gets the placeholder "New..." as its ip, so the list
			// always shows one entry to edit. That placeholder is then a real ip value, and
			// save_registry stores it like any other.
			if (hostary[0] == null)
			{
				hostary[0] = new host_list();
			}
			hostary[0].ip = "New...";
			antal = 1;
		}

		// Copies from the front of hostary, writing "New..." for any slot without an ip. Example:
		// with no hosts, antal becomes 1 and the result is {"New..."}.
		String[] tmpary = new String[antal];
		for (ii = 0; ii < tmpary.length; ii++) {
			// fill in for just created object
			if ((hostary[ii] == null) || (hostary[ii].ip == null) || (hostary[ii].ip.length() == 0))
				tmpary[ii] = "New...";
			else
				tmpary[ii] = hostary[ii].ip;

		}

		return tmpary;
	}

	// Get the menu array as an array
	public static String[] get_menu_a_list() {
		// Counts the non-null menu entries and copies that many from the front. This matches
		// because nulls only sit at the end after load_registry or reset_menus.
		int ii, antal = 0;
		for (ii = 0; ii < default_menu.length; ii++) {
			if (menu_a[ii] != null)
				antal++;
		}
		String[] tmpary = new String[antal];
		for (ii = 0; ii < antal; ii++) {
			tmpary[ii] = menu_a[ii];

		}
		return tmpary;
	}

	/**
	 * Turns a menu entry on or off by adding or removing the leading "x" and keeps the rest of the
	 * text. Example: "xZoom" off becomes "Zoom", and on again becomes "xZoom". Repeating the same
	 * call changes nothing, and item must index a non-null entry.
	 */
	public static void change_menu(int item, boolean isOn) {
		String whatitem = menu_a[item];
		if (isOn == false) {
			if (whatitem.startsWith("x"))
				whatitem = whatitem.substring(1);
			menu_a[item] = whatitem;
		} else {

			if (!whatitem.startsWith("x"))
				whatitem = "x" + whatitem;
			menu_a[item] = whatitem;
		}
	}

	/**
	 * Restores the default menu, including its trailing null, so the list helpers see the same
	 * shape as after load_registry. The change lasts only until the next load unless save_registry
	 * runs.
	 */
	public static void reset_menus() {
		menu_a = new String[default_menu.length];

		int ii;
		for (ii = 0; ii < default_menu.length; ii++) {
			menu_a[ii] = null;
		}
		for (ii = 0; ii < default_menu.length; ii++) {
			menu_a[ii] = default_menu[ii];
		}
	}

	// Get the knap array as an array
	public static String[] get_knap_a_list() {
		// Returns the non-null key entries of the first key list, in order, keeping their "x"
		// markers so the caller can show the on/off state.
		int ii, antal = 0;
		for (ii = 0; ii < default_knaps.length; ii++) {
			if (knap_a[ii] != null)
				antal++;
		}
		String[] tmpary = new String[antal];
		for (ii = 0; ii < antal; ii++) {
			tmpary[ii] = knap_a[ii];

		}
		return tmpary;
	}

	/**
	 * Same "x" toggle as change_menu, applied to the first key list. Example: knap 9, "xenter",
	 * switched off becomes "enter".
	 */
	public static void change_knap_a(int knap, boolean isOn) {

		String whatknap = knap_a[knap];

		if (isOn == false) {
			if (whatknap.startsWith("x"))
				whatknap = whatknap.substring(1);
			knap_a[knap] = whatknap;

		} else {

			if (!whatknap.startsWith("x"))
				whatknap = "x" + whatknap;
			knap_a[knap] = whatknap;

		}
	}

	/**
	 * Copies default_knaps into a new array, trailing null included.
	 */
	public static void reset_knaps_a() {

		knap_a = new String[default_knaps.length];
		int ii;
		for (ii = 0; ii < default_knaps.length; ii++) {
			knap_a[ii] = null;
		}
		for (ii = 0; ii < default_knaps.length; ii++) {
			knap_a[ii] = default_knaps[ii];
		}
	}

	/**
	 * Same counting and copying as get_knap_a_list, for the second key list that starts with the
	 * function keys.
	 */
	public static String[] get_knap_b_list() {
		int ii, antal = 0;
		for (ii = 0; ii < default_knaps_b.length; ii++) {
			if (knap_b[ii] != null)
				antal++;
		}
		String[] tmpary = new String[antal];
		for (ii = 0; ii < antal; ii++) {
			tmpary[ii] = knap_b[ii];

		}
		return tmpary;
	}

	/**
	 * Same "x" toggle, applied to knap_b.
	 */
	public static void change_knap_b(int knap, boolean isOn) {

		String whatknap = knap_b[knap];

		if (isOn == false) {
			if (whatknap.startsWith("x"))
				whatknap = whatknap.substring(1);
			knap_b[knap] = whatknap;

		} else {

			if (!whatknap.startsWith("x")) whatknap = "x" + whatknap;
			knap_b[knap] = whatknap;
		}
	}
	
	/**
	 * Restores the defaults of the second key list, trailing null included.
	 */
	public static void reset_knaps_b() {

		knap_b = new String[default_knaps_b.length];
		int ii;
		for (ii = 0; ii < default_knaps_b.length; ii++) {
			knap_b[ii] = null;
		}
		for (ii = 0; ii < default_knaps_b.length; ii++) {
			knap_b[ii] = default_knaps_b[ii];
		}
	}

	/**
	 * Writes every setting to the default SharedPreferences and commits synchronously, so the
	 * values are on disk when the method returns. It expects load_registry to have run, because it
	 * reads every array and every host slot.
	 */
	public static void save_registry(Context activity) {
		SharedPreferences settingsasd = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor settings = settingsasd.edit();

		int ii;
		for (ii = 0; ii < MACRO_ANTAL; ii++) {
			settings.putString("macro" + ii, macro_array[ii]);
		}

		for (ii = 0; ii < knap_a.length; ii++) {
			settings.putString("knap_a_" + ii, knap_a[ii]);
		}

		for (ii = 0; ii < knap_b.length; ii++) {
			settings.putString("knap_b_" + ii, knap_b[ii]);
		}

		for (ii = 0; ii < menu_a.length; ii++) {
			settings.putString("menu_a_" + ii, menu_a[ii]);
		}

		// Write all the cells with "no ip data" first
		for (ii = 0; ii < MAX_HOSTS; ii++) {
			// First resets all 60 host slots to blank values, so that no host from an earlier save
			// is left behind at a higher index once the list is packed below.
			settings.putString("NAME" + ii, "");
			settings.putString("IP" + ii, "");
			settings.putString("PORT" + ii, "23");
			settings.putString("DEVICE" + ii, "");
			settings.putString("USER" + ii, "");
			settings.putString("PASSWORD" + ii, "");
			settings.putBoolean("SSL" + ii, false);
			settings.putBoolean("SIZE" + ii, true);
			settings.putBoolean("ALIVE" + ii, false);
			settings.putInt("CODEPAGE" + ii, 37);// 37
			settings.putBoolean("AUTO" + ii, false);
		}

		// jj is the next free stored index. Only hosts with a non-empty ip are written, packed in
		// order. Example: ips in slots 0 and 5 are stored as index 0 and 1, and the next
		// load_registry puts them in hostary[0] and hostary[1].
		int jj = 0;
		for (ii = 0; ii < MAX_HOSTS; ii++) {
			// Only if there are some text in the ip:
			if (hostary[ii].ip.length() > 0) {
				settings.putString("NAME" + jj, hostary[ii].name);
				settings.putString("IP" + jj, hostary[ii].ip);
				settings.putString("PORT" + jj, hostary[ii].port);
				settings.putString("DEVICE" + jj, hostary[ii].devicename);
				settings.putString("USER" + jj, hostary[ii].user);
				settings.putString("PASSWORD" + jj,
						hostary[ii].password);
				settings.putBoolean("SSL" + jj, hostary[ii].use_ssl);
				settings.putBoolean("SIZE" + jj,
						hostary[ii].size27x132);
				settings.putBoolean("ALIVE" + jj, hostary[ii].keepalive);
				settings.putInt("CODEPAGE" + jj, hostary[ii].codepage);
				settings.putBoolean("AUTO" + jj, hostary[ii].enable_auto_login);
				jj++;
			}
		}

		// The general settings below use the same keys that load_registry reads, so each value
		// comes back unchanged on the next load.
		settings.putBoolean("RAW", param_raw_input);
		settings.putBoolean("AUTOCONNECT", param_autoconnect);
		settings.putBoolean("CONFIRMEXIT", param_confirmexit);
		settings.putBoolean("SCREENON", param_screenon);
		settings.putString("KEYBANNERSPEED", param_banner_speed);
		settings.putBoolean("paramZXING", param_zxing);
		settings.putBoolean("MDM", param_mdm);
		settings.putBoolean("paramSOCKET", param_belvomex);
		settings.putBoolean("KEY2", param_key2);
		settings.putBoolean("MAG", param_magnetic);

		// My locked mode...
		settings.putString("LOCKEDSTRING", locked_string);
		settings.putBoolean("ISLOCKED", is_locked);

		settings.putBoolean("PRINTLANDSCAPE", print_landscape);

		settings.putString("COMPANY", param_licensename);
		settings.putString("COMPANYKEY", param_licensekey);

		settings.putString("SOUNDUPFUNCTION", param_sound_up);
		settings.putString("SOUNDDOWNFUNCTION", param_sound_down);

		settings.putInt("FONTSIZER", param_fixed_font_size);

		settings.putBoolean("FIXEDFONT", param_fixedfont);

		settings.putBoolean("SCROLLLOCK", scrollscreen);

		settings.putBoolean("TYPEAHEAD", param_typeahead);
		settings.putBoolean("AUTOKEYBOARD", param_autokeyboard);
		

		settings.putBoolean("XERROR", param_xerror);
		settings.putBoolean("HZOOM", param_hzoom);
		settings.putBoolean("PZOOM", param_pzoom);
		
		// Paint settings:
		settings.putInt("SESSION", param_my_session);
		
		settings.putInt("COLOR_BG",param_color_bg);
		settings.putInt("COLOR_BORDER",param_color_border);
		settings.putInt("COLOR_BLUE",param_color_blue);
		settings.putInt("COLOR_RED",param_color_red);
		settings.putInt("COLOR_PINK",param_color_pink);
		settings.putInt("COLOR_WHITE",param_color_white);
		settings.putInt("COLOR_GREEN",param_color_green);
		settings.putInt("COLOR_YELLOW",param_color_yellow);
		settings.putInt("COLOR_TURQ",param_color_turq);
		settings.putInt("COLOR_CURSOR",param_color_cursor);
		settings.putInt("COLOR_SELECT",param_color_select);
		settings.putInt("COLOR_BUTTONNEW",param_color_button);

		settings.putInt("FONT", param_font_size);
		settings.putString("ESC2011", param_unregister);

		settings.putBoolean("NEGO_TELNET", negotiate_display);
		
		settings.putBoolean("FIELDEXIT", param_fieldexit);
		settings.putBoolean("XHELP", param_ignorexhelp);
		settings.putBoolean("FULL", param_fullscreen);
		settings.putBoolean("BARCODEENTER", param_barcode_enter);
		settings.putBoolean("BARCODETAB", param_barcode_tab);
		settings.putBoolean("SUPERLOCK", param_super_lock);

		settings.putBoolean("PORTRAITKEYS", param_portrait_keys);

		settings.putBoolean("HOTSPOT", param_hotspot);

		settings.putBoolean("SEPARATOR", param_field_separator);
		
		settings.putBoolean("LOCKSCREEN", lockscreen);
		
		settings.commit();
	}

	/**
	 * Trial day count, worked out by get_eval_days.
	 */
	static int days_used = 0;

	/**
	 * -1 means no valid license. check_license sets it to the key's type on a match, and
	 * get_eval_days sets it to -2 once the trial has run out.
	 */
	static int lictype = -1;
	public static boolean is_google_store = false;

	/**
	 * Returns a trial status text, or "" when the store flag is off or a license is registered.
	 * The start time is kept in param_unregister as epoch seconds, and the whole days since then
	 * are shown, limited to 1 through 30.
	 */
	public static String get_eval_days() {

		if (!is_google_store)
			return ""; // only for Google Play store version

		if (lictype >= 0)
			return ""; // already registered

		// Current time in whole seconds since the epoch, the same unit that is stored in
		// param_unregister.
		long currentTime = new java.util.Date().getTime() / 1000; // seconds
		// A value starting with "ESC" (the field's default and load_registry's default) marks a
		// trial not yet started. The current time becomes the start, but it is only persisted when
		// save_registry next runs.
		if (myconfig.param_unregister.startsWith("ESC"))// means not initialized
		{
			days_used = 0;
			param_unregister = "" + currentTime;
		}
		else
		{
			try {
				// Whole days since the start. Example: a start 3 days and 100 seconds ago gives
				// (259200 + 100) / 86400 = 3.
				days_used = (int) ((currentTime - Long.parseLong(myconfig.param_unregister)) / (60 * 60 * 24));
			} catch (Exception except) {
				// Not a valid stored start time:
				days_used = 31;
			}
		}

		// Negative days (clock set back) and days above 29, including the 31 from an unparsable
		// value, become 30. Day 0 is shown as day 1, so a first-day user sees "Day 1 of 30 day
		// trial".
		if ((days_used < 0) || (days_used > 29))
			days_used = 30; // Trouble
		// If the user came in the same day anyway:
		if (days_used == 0)
			days_used++;

		String evaldays;

		evaldays = "Day " + days_used + " of 30 day trial";

		// At 30 days the license type becomes -2, which differs from the unregistered -1.
		if (days_used >= 30)
			lictype = -2;
		return evaldays;
	}

	/**
	 * Checks the stored license name against the key and returns true on a match. Both must be at
	 * least 2 characters. A checksum is built from the name and the key's first character, and the
	 * key must start with that first character followed by the checksum in decimal.
	 */
	public static boolean check_license() {
		byte[] baktest = new byte[255];
		byte[] baktestkey = new byte[255];

		if (param_licensename.length() < 2)
			return false;
		if (param_licensekey.length() < 2)
			return false;

		int ii;
		long sum = 0;
		// Characters are narrowed to single bytes, so only the low 8 bits of each character count.
		for (ii = 0; ii < param_licensekey.length(); ii++)
			baktestkey[ii] = (byte) param_licensekey.charAt(ii);
		// ASCII capitals are shifted by 32 to lower case, so the check does not depend on letter
		// case in the name.
		for (ii = 0; ii < param_licensename.length(); ii++) {
			baktest[ii] = (byte) param_licensename.charAt(ii);
			if ((param_licensename.charAt(ii) >= 'A')
					&& (param_licensename.charAt(ii) <= 'Z'))
				baktest[ii] += 32; // Make lower case...
		}
		// Only bytes from 'A' to 'z' add to the sum; spaces, digits and other bytes are skipped.
		// Each counted byte adds its value plus 145.
		for (ii = 0; ii < param_licensename.length(); ii++) {
			int ii2 = baktest[ii];
			if ((ii2 < 'A') || (ii2 > 'z'))
				continue;
			long ii3 = ii2 + 52 + 51 + 42;
			sum += ii3;
		}

		// The sum is multiplied by the key's first byte, cut to 16 bits after multiplying by its
		// own low byte, and raised to 2728 if it falls below 100.
		sum = sum * baktestkey[0];
		// Example of this step alone: a sum of 23765 has low byte 213, and 23765 * 213 = 5061945,
		// which & 0xFFFF gives 15673.
		sum = (sum * (0xFF & sum)) & 0xFFFF;
		if (sum < 100)
			sum = 2728;

		// The expected key prefix is the key's first character followed by the decimal sum, so
		// that character acts both as a factor and as a type marker.
		String final_key = "" + param_licensekey.charAt(0) + sum;

		if (param_licensekey.startsWith(final_key)) {
			// The first key character as a digit becomes lictype. Example: a key starting with '1'
			// gives 1, which makes get_eval_days return "".
			lictype = baktestkey[0] - '0'; // saved as license type
			is_lite2 = false;
			return true;
		}

		lictype = -1;
		return false;
	}

	/**
	 * Opens the unlock dialog when the configuration is locked and the lock dialog otherwise.
	 */
	public static void run_lock_unlock(FragmentActivity activity, boolean is_phone) {

		if (is_locked)
			run_unlock(activity, is_phone);
		else
			run_lock(activity);
	}

	/**
	 * Asks for a lock key. Ok stores the text as locked_string, marks the configuration locked and
	 * saves at once, and both buttons hide the soft keyboard.
	 */
	public static void run_lock(Activity activity) {
		// Show a dialog that allows someone to set the lock string.

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Lock with key");
		alert.setMessage("Lock the configuration, useful for a system administrator");

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Any text is accepted, including an empty string, and run_unlock later needs
				// exactly this text.
				locked_string = input.getText().toString();

				is_locked = true;
				// Saving here makes the lock persist across restarts through ISLOCKED and
				// LOCKEDSTRING.
				myconfig.save_registry(activity);

				InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						   Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(
										   Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				
			}
		});

		alert.show();
	}

	/**
	 * Asks for the lock key and unlocks on an exact match. On phones each way out (match, wrong
	 * key acknowledged, or cancel) calls onBackPressed to leave the current screen.
	 */
	public static void run_unlock(final FragmentActivity activity, final boolean is_phone_final) {
		// Show a dialog that asks for the lock string.

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Unlock with key");
		alert.setMessage("The configuration is locked.");

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// A null locked_string or a mismatch shows a "Wrong key" dialog and leaves the
				// lock unchanged. The comparison is case-sensitive.
				if ((locked_string == null)
						|| (!locked_string.contentEquals(input.getText()
								.toString()))) {
					AlertDialog.Builder alert2 = new AlertDialog.Builder(
							activity);
					alert2.setTitle("Error");
					alert2.setMessage("Wrong key");

					alert2.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									if (is_phone_final)
										activity.onBackPressed();

								}
							});

					alert2.show();
				} else {
					// On a match the lock is cleared, the saved key is wiped, manuel_lock_password
					// is set, and the state is saved at once so the unlock survives a restart.
					is_locked = false;
					manuel_lock_password = true;
					locked_string = "";
					myconfig.save_registry(activity);

					if (is_phone_final)
						activity.onBackPressed();


				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Cancel changes nothing in the lock state; on phones it only backs out of the
				// screen.
				if (is_phone_final)
					activity.onBackPressed();

			}
		});


		alert.show();
	}

}
