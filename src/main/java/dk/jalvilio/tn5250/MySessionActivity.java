package dk.jalvilio.tn5250;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;

import androidx.fragment.app.FragmentActivity;

import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;
import com.intermec.aidc.VirtualWedge;
import com.intermec.aidc.VirtualWedgeException;

/**
 * The 5250 session with the host myconfig.hostary[myconfig.param_my_session]: the screen buffer
 * (vram), the data-stream engine (vt), the view that draws them (terminal) and the telnet
 * connection (st). Keys and the soft keyboard go to vt; the status line is vt.getdisp25.
 */
public class MySessionActivity extends FragmentActivity {

	/** The lite version ends a session after 5 minutes (see aboutfragment). */
	static final long LITE_MILLIS = 5 * 60 * 1000;
	/** Requests to other apps: the ZXing barcode scanner and the speech recogniser. */
	static final int REQ_SCAN = 1, REQ_VOICE = 2;
	static final String ZXING_SCAN = "com.google.zxing.client.android.SCAN";
	/** The sizes the Font size item offers for param_fixed_font_size (zoom_factor in tenths). */
	static final int[] FONT_SIZES = { 5, 8, 10, 12, 15, 20, 25, 30 };

	public static BarcodeReader bcr;
	public static VirtualWedge wedge;

	final Handler handler = new Handler(Looper.getMainLooper());
	myconfig.host_list host;
	public tnvid vram;
	public tnvt vt;
	public DotView terminal;
	public tnsocket st;

	/** The status line changed and is drawn again with the screen. */
	public volatile boolean disp25 = true;
	/** The link to the host is up; the status line says OFFLINE otherwise. */
	public volatile boolean online = false;
	/** Clipboard selection mode: touches select cells instead of moving the cursor. */
	public boolean mouse_active = false;
	public boolean is_landscape = false;
	/** The cursor is drawn. */
	public boolean cursor_on = true;
	/** The hidden phase of blinking text. */
	public boolean blink_mode = false;
	/** A paste is typing: tnvt skips its redraws. */
	public boolean paste_flag = false;
	/** The key banner at the bottom is shown (the menu's Keys turns it off and on). */
	public boolean bund_active = true;

	private ToneGenerator tone;
	/** The key banners below the screen: knap_a, and knap_b with param_key2. */
	LinearLayout bund;
	WifiManager.WifiLock wifilock;
	/** The clipboard selection: corners at column,row (from 1), once the first cell is touched. */
	boolean mouse_area = false;
	int mouse_x1, mouse_y1, mouse_x2, mouse_y2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the settings as saved (the main screens load them with full screen off), on the slot
		// that Connect set
		int slot = myconfig.param_my_session;
		myconfig.load_registry(this, false);
		myconfig.param_my_session = slot;
		// as Connect does, also for a session that Android re-creates in a new process
		if (!myconfig.is_google_store && !myconfig.check_license()) myconfig.is_lite2 = true;
		host = myconfig.hostary[myconfig.param_my_session];
		setTitle(host.name != null && host.name.length() > 0 ? host.name : host.ip);
		is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		vram = new tnvid();
		vram.init();
		// Set before vt.init(this, vram) below, which is handed this buffer.
		if (host.size27x132) {
			vram.HEIGHT = 27;
			vram.WIDTH = 132;
		}
		vt = new tnvt();
		terminal = new DotView(this, vram, vt, this) {
			// the soft keyboard: its keys arrive as key events, its text through commitText
			@Override
			public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
				// TYPE_NULL makes the keyboard send plain key events to onKeyDown. NO_FULLSCREEN
				// keeps the screen visible behind it in landscape.
				outAttrs.inputType = InputType.TYPE_NULL;
				outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
				return new BaseInputConnection(this, false) {
					@Override
					public boolean commitText(CharSequence text, int newCursorPosition) {
						for (int i = 0; i < text.length(); i++)
							vt.do_local_edit(text.charAt(i), false);
						after_input();
						return true;
					}

					@Override
					public boolean deleteSurroundingText(int beforeLength, int afterLength) {
						// Each character before the cursor becomes one backspace (8). afterLength
						// has no effect here.
						for (int i = 0; i < beforeLength; i++)
							vt.do_local_edit(8, false);
						after_input();
						return true;
					}
				};
			}
		};
		terminal.setFocusable(true);
		terminal.setFocusableInTouchMode(true);
		vt.init(this, vram);
		vt.load_ebcdic_language(host.codepage);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(terminal, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		bund = new LinearLayout(this);
		bund.setOrientation(LinearLayout.VERTICAL);
		layout.addView(bund, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		terminal.requestFocus();
		// Needs bund to exist, so it runs after the layout is built.
		reset_bund();

		if (myconfig.param_screenon)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		set_fullscreen();
		if (myconfig.param_autokeyboard) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			terminal.show_keyboard_flag = true;
		}
		if (myconfig.param_wifilock) {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifilock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tn5250");
			// Released in onDestroy, and only if still held.
			wifilock.acquire();
		}

		// Listener that creates the barcode reader and virtual wedge once the Intermec AIDC service
		// connects.
		AidcManager.connectService(this, new AidcManager.IServiceListener() {
			@Override
			public void onConnect() {
				try {
					MySessionActivity.bcr = new BarcodeReader();
					MySessionActivity.wedge = new VirtualWedge();
					// The wedge is turned off so scans reach the activity's reader instead of arriving as
					// typed keys.
					MySessionActivity.wedge.setEnable(false);
					// Called only when both objects were created; any exception skips reader setup.
					init_bcr(MySessionActivity.bcr);

				} catch (BarcodeReaderException e) {
					// Errors are only logged; the static fields may be left partly set.
					Log.e("bar","aid onconnect bug");
					e.printStackTrace();

				} catch (VirtualWedgeException e) {
					Log.e("bar","aid onconnect bug2");
					e.printStackTrace();

				}


			}

			@Override
			public void onDisconnect() {
			}
		});

		// The socket is started last, once vram, vt and terminal are set up, because it is given
		// this activity.
		st = new tnsocket(this, host);
		st.start();
		if (myconfig.is_lite2)
			handler.postDelayed(lite_end, LITE_MILLIS);
		// Every 500 ms, so blinking text shows for 0.5 s and hides for 0.5 s.
		handler.postDelayed(ticker, 500);
	}

	@Override
	protected void onDestroy() {
		// Removes both ticker and lite_end, so neither runs against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		st.close();
		online = false;
		AidcManager.disconnectService();
		// bcr is static and shared between session instances; it is nulled so a later session does
		// not use a closed reader.
		if (bcr != null) {
			bcr.close();
			bcr = null;
		}
		if (tone != null)
			tone.release();
		if (wifilock != null && wifilock.isHeld())
			wifilock.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		is_landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The banner's visibility depends on orientation, because portrait needs
		// param_portrait_keys.
		reset_bund();
		terminal.rewrite_screen();
	}

	/** Back leaves the session; with param_confirmexit it asks first. */
	@Override
	public void onBackPressed() {
		if (!myconfig.param_confirmexit) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this).setTitle("Disconnect")
				.setMessage("End the session with " + getTitle() + "?")
				.setPositiveButton("Yes", (dialog, which) -> finish())
				.setNegativeButton("No", null)
				.show();
	}

	/** Without a licence the session ends after 5 minutes, with the reason. */
	private final Runnable lite_end = new Runnable() {
		@Override
		public void run() {
			// online is cleared before the redraw, so the status line shows OFFLINE behind the
			// dialog.
			st.close();
			online = false;
			terminal.rewrite_screen();
			// Not cancelable: the only way out is Ok, which ends the activity.
			new AlertDialog.Builder(MySessionActivity.this).setTitle("LITE VERSION")
					.setMessage("Without a license key, there is a 5 minutes session limitation. The session has ended.")
					.setCancelable(false)
					.setPositiveButton("Ok", (dialog, which) -> finish())
					.show();
		}
	};

	/** Blinking text and a changed status line are drawn again. */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (terminal.has_blink) {
				blink_mode = !blink_mode;
				terminal.reload_screen();
			}
			if (disp25)
				terminal.rewrite_screen();
			// Reposts itself; only removeCallbacksAndMessages in onDestroy stops it.
			handler.postDelayed(this, 500);
		}
	};

	/** After a key: what tnvt has for the host goes out, and the screen is drawn. */
	void after_input() {
		st.flush();
		terminal.rewrite_screen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (session_key(keyCode, event)) {
			after_input();
			return true;
		}
		// Keys not taken here go to the system. For example, volume keys with no function set in
		// Settings still change the volume, since function_key returns false.
		return super.onKeyDown(keyCode, event);
	}

	private void key(int code, String name) {
		vt.keypress_5250(code, name);
	}

	/**
	 * A hardware key whose function Settings chooses (TRACKBALLFUNCTION, CAMERAFUNCTION,
	 * SEARCHFUNCTION, SOUNDUPFUNCTION, SOUNDDOWNFUNCTION); false for a value it does not know.
	 */
	private boolean function_key(String function) {
		if ("Enter".equals(function))
			key(vt.KEY_ENTER, "ENTER");
		else if ("Next field".equals(function))
			key(vt.KEY_NEXT, "NEXT");
		else if ("Page up".equals(function))
			key(vt.KEY_PGUP, "PGUP");
		else if ("Page down".equals(function))
			key(vt.KEY_PGDN, "PGDN");
		else
			return false;
		return true;
	}

	/** Hardware and soft keyboard keys: named keys through keypress_5250, characters through do_local_edit. */
	private boolean session_key(int keyCode, KeyEvent event) {
		boolean shift = event.isShiftPressed();
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
			// Shift moves F1–F12 to F13–F24. For example, Shift+F3 gives n = 2 + 12 = 14, KEY_F1 +
			// 14 and the name "F15".
			int n = keyCode - KeyEvent.KEYCODE_F1 + (shift ? 12 : 0);
			key(vt.KEY_F1 + n, "F" + (n + 1));
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER: // the trackball's click
			return function_key(myconfig.param_track_click);
		case KeyEvent.KEYCODE_CAMERA:
			return function_key(myconfig.param_camera_click);
		case KeyEvent.KEYCODE_SEARCH:
			return function_key(myconfig.param_search_click);
		case KeyEvent.KEYCODE_VOLUME_UP:
			return function_key(myconfig.param_sound_up);
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return function_key(myconfig.param_sound_down);
		case KeyEvent.KEYCODE_ENTER:
			key(vt.KEY_ENTER, "ENTER");
			return true;
		case KeyEvent.KEYCODE_NUMPAD_ENTER: // Field Exit: tnvt does it as Field+
		case KeyEvent.KEYCODE_NUMPAD_ADD:
			key(vt.KEY_FIELD_PLUS, "FIELD+");
			return true;
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
			key(vt.KEY_FIELD_MINUS, "FIELD-");
			return true;
		case KeyEvent.KEYCODE_TAB:
			if (shift)
				key(vt.KEY_PREVIOUS, "PREV");
			else
				key(vt.KEY_NEXT, "NEXT");
			return true;
		case KeyEvent.KEYCODE_DEL:
			// Android's DEL is backspace, so it is edited locally as character 8. FORWARD_DEL is
			// the 5250 Delete key.
			vt.do_local_edit(8, false);
			return true;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			key(vt.KEY_DELETE, "DEL");
			return true;
		case KeyEvent.KEYCODE_INSERT:
			key(vt.KEY_INSERT, "INS");
			return true;
		case KeyEvent.KEYCODE_MOVE_HOME:
			key(vt.KEY_BEGIN, "HOME");
			return true;
		case KeyEvent.KEYCODE_MOVE_END:
			key(vt.KEY_END, "END");
			return true;
		case KeyEvent.KEYCODE_PAGE_UP:
			key(vt.KEY_PGUP, "PGUP");
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			key(vt.KEY_PGDN, "PGDN");
			return true;
		case KeyEvent.KEYCODE_ESCAPE:
			key(vt.KEY_RESET, "RESET");
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			move_cursor(-1, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			move_cursor(1, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			move_cursor(0, -1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			move_cursor(0, 1);
			return true;
		default:
			int c = event.getUnicodeChar();
			// getUnicodeChar returns 0 for keys without a character, and a negative value for dead
			// keys (the COMBINING_ACCENT bit). Both are left to the system.
			if (c <= 0)
				return false;
			vt.do_local_edit(c, false);
			return true;
		}
	}

	/** Cursor keys: one cell, wrapping at the screen's edges. */
	private void move_cursor(int dx, int dy) {
		int x = vt.cursor_x + dx;
		int y = vt.cursor_y + dy;
		// Wraps to the previous or next row, and from the first row to the last. On an 80×24
		// screen, left from column 1, row 1 gives column 80, row 24.
		if (x < 1) {
			x = vt.WIDTH5250;
			y--;
		} else if (x > vt.WIDTH5250) {
			x = 1;
			y++;
		}
		if (y < 1)
			y = vt.HEIGHT5250;
		else if (y > vt.HEIGHT5250)
			y = 1;
		vt.do_goto(x, y);
		// Flags the status line to be drawn again at the next tick.
		disp25 = true;
	}

	/**
	 * A tap on the screen at column x, row y (from 0) puts the cursor there; a double tap also
	 * presses Enter there.
	 */
	public void set_cursor(int x, int y, boolean twice) {
		int old_x = vt.cursor_x;
		int old_y = vt.cursor_y;
		// x and y count from 0, do_goto from 1. A refused move restores the old cursor, and Enter
		// is pressed only after a move that succeeded.
		if (!vt.do_goto(x + 1, y + 1)) {
			vt.cursor_x = old_x;
			vt.cursor_y = old_y;
		} else if (twice) {
			key(vt.KEY_ENTER, "ENTER");
		}
		disp25 = true;
		after_input();
	}

	/** A function key from a hotspot on the screen, e.g. (22, "F1"). */
	public void do_function_key(int code, String name) {
		key(code, name);
		after_input();
	}

	/** The terminal's alarm; long for a longer signal. */
	public void mybell(boolean longer) {
		try {
			if (tone == null)
				tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			tone.startTone(longer ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP);
		} catch (RuntimeException e) {
			Log.e("tn5250", "bell " + e);
		}
	}

	/** A short message; at x,y on the screen unless both are 0. */
	public void do_a_toast(String text, int x, int y) {
		Toast t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		// 0,0 means the default position, so a toast exactly at the top-left corner cannot be
		// asked for.
		if (x != 0 || y != 0)
			t.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		t.show();
	}

	/**
	 * Barcode reads from the reader are typed into the field at the cursor; then Enter with
	 * param_barcode_enter, or field exit with param_barcode_tab.
	 */
	void init_bcr(BarcodeReader reader) {
		// Posted to the main looper, where vt and the views are used.
		reader.addBarcodeReadListener(event -> handler.post(() -> barcode_input(event.getBarcodeData())));
	}

	/** A barcode from the reader or the scanner app. */
	void barcode_input(String data) {
		type_text(data);
		if (myconfig.param_barcode_enter)
			key(vt.KEY_ENTER, "ENTER");
		else if (myconfig.param_barcode_tab)
			key(vt.KEY_FIELD_PLUS, "FIELD+"); // field exit, as the numeric pad's Enter
		after_input();
	}

	/** Text from the clipboard, a macro, a barcode or the speech recogniser, typed at the cursor. */
	void type_text(String text) {
		// Set while typing, so tnvt skips a redraw per character; update_vram then draws once.
		paste_flag = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Other control characters are dropped, so "\r\n" gives a single NEWLINE and a tab
			// types nothing.
			if (c == '\n')
				key(vt.KEY_NEWLINE, "NEWLINE");
			else if (c >= ' ')
				vt.do_local_edit(c, false);
		}
		paste_flag = false;
		vt.update_vram();
		after_input();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan or recognition types nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQ_SCAN) {
			String code = data.getStringExtra("SCAN_RESULT");
			if (code != null)
				barcode_input(code);
		} else if (requestCode == REQ_VOICE) {
			ArrayList<String> said = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (said != null && !said.isEmpty())
				type_text(said.get(0));
		}
	}

	/** Another app does the work (scanner, speech recogniser); its result comes to onActivityResult. */
	private void start_for_result(Intent intent, int request, String what) {
		try {
			startActivityForResult(intent, request);
		} catch (ActivityNotFoundException e) {
			do_a_toast("No " + what + " app is installed", 0, 0);
		}
	}

	// The key banners ("bund")

	/**
	 * Lays out the key banner again: the enabled keys of knap_a (a leading "x"), and of knap_b
	 * with param_key2, each a button. Shown while bund_active, in portrait only with
	 * param_portrait_keys.
	 */
	void reset_bund() {
		bund.removeAllViews();
		boolean show = bund_active && (is_landscape || myconfig.param_portrait_keys);
		bund.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show)
			return;
		add_banner(myconfig.get_knap_a_list());
		if (myconfig.param_key2)
			add_banner(myconfig.get_knap_b_list());
	}

	private void add_banner(String[] keys) {
		LinearLayout row = new LinearLayout(this);
		for (String k : keys) {
			// Only entries with a leading "x" become buttons, named without it. For example, "xF3"
			// gives a button labelled F3.
			if (!k.startsWith("x"))
				continue;
			final String name = k.substring(1);
			Button b = new Button(this);
			b.setText(name);
			b.setAllCaps(false);
			b.setBackgroundTintList(ColorStateList.valueOf(myconfig.param_color_button));
			b.setOnClickListener(v -> bund_key(name));
			row.addView(b);
		}
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.addView(row);
		bund.addView(scroll);
	}

	/** A key banner button: its 5250 key through tnvt; "scan" starts the barcode scanner. */
	void bund_key(String name) {
		// A name such as "F12" is F1 + 11. A lone "F" falls through to the switch.
		if (name.length() > 1 && name.charAt(0) == 'F' && Character.isDigit(name.charAt(1))) {
			do_function_key(vt.KEY_F1 + Integer.parseInt(name.substring(1)) - 1, name);
			return;
		}
		switch (name) {
		case "\u2190":
			move_cursor(-1, 0);
			break;
		case "\u2192":
			move_cursor(1, 0);
			break;
		case "\u2191":
			move_cursor(0, -1);
			break;
		case "\u2193":
			move_cursor(0, 1);
			break;
		case "next":
			key(vt.KEY_NEXT, "NEXT");
			break;
		case "prev":
			key(vt.KEY_PREVIOUS, "PREV");
			break;
		case "ins":
			key(vt.KEY_INSERT, "INS");
			break;
		case "del":
			key(vt.KEY_DELETE, "DEL");
			break;
		case "pgup":
			key(vt.KEY_PGUP, "PGUP");
			break;
		case "pgdn":
			key(vt.KEY_PGDN, "PGDN");
			break;
		case "enter":
			key(vt.KEY_ENTER, "ENTER");
			break;
		case "f+":
			key(vt.KEY_FIELD_PLUS, "FIELD+");
			break;
		case "f-":
			key(vt.KEY_FIELD_MINUS, "FIELD-");
			break;
		case "attn":
			key(vt.KEY_ATTN, "ATTN");
			break;
		case "sysreq":
			key(vt.KEY_SYSREQ, "SYSREQ");
			break;
		case "print":
			key(vt.KEY_PRINT, "PRINT");
			break;
		case "help":
			key(vt.KEY_HELP, "HELP");
			break;
		case "clear":
			key(vt.KEY_CLEAR, "CLEAR");
			break;
		case "erase":
			key(vt.KEY_ERASEINPUT, "ERASE");
			break;
		case "reset":
			key(vt.KEY_RESET, "RESET");
			break;
		case "dup":
			key(vt.KEY_DUP, "DUP");
			break;
		case "scan":
			// Returns without after_input; the scanned code is typed later, in onActivityResult.
			menu_action("Barcode scanner");
			return;
		// Unknown names do nothing and send nothing.
		default:
			return;
		}
		after_input();
	}

	// The session menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		add_menu_items(menu);
		return true;
	}

	/** The enabled items of menu_a (a leading "x"), in its order. */
	private void add_menu_items(Menu menu) {
		String[] items = myconfig.get_menu_a_list();
		for (int i = 0; i < items.length; i++)
			if (items[i].startsWith("x"))
				menu.add(Menu.NONE, Menu.FIRST + i, i, items[i].substring(1));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Titles menu_action does not know go to the framework.
		return menu_action(item.getTitle().toString()) || super.onOptionsItemSelected(item);
	}

	boolean menu_action(String name) {
		switch (name) {
		case "ABC":
			show_keyboard(!terminal.show_keyboard_flag);
			return true;
		case "Keys":
			bund_active = !bund_active;
			reset_bund();
			return true;
		case "Zoom":
			zoom();
			return true;
		case "Select":
			if (mouse_active)
				stop_clipboard_mode();
			else
				start_clipboard_mode(true);
			return true;
		case "Paste":
			paste();
			return true;
		case "Lock":
			myconfig.run_lock_unlock(this, false);
			return true;
		case "Next":
			key(vt.KEY_NEXT, "NEXT");
			after_input();
			return true;
		case "Disconnect":
			finish();
			return true;
		case "Barcode scanner":
			start_for_result(new Intent(ZXING_SCAN), REQ_SCAN, "barcode scanner");
			return true;
		case "Voice input":
			start_for_result(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
					REQ_VOICE, "speech recognition");
			return true;
		case "Quick guide":
			quick_guide();
			return true;
		case "Full screen":
			myconfig.param_fullscreen = !myconfig.param_fullscreen;
			set_fullscreen();
			return true;
		case "Font size":
			font_size();
			return true;
		case "Print screen":
			print_screen();
			return true;
		case "Macro":
			macros();
			return true;
		default:
			return false;
		}
	}

	/** The menu for a secondary mouse button: the session menu as a popup on the screen. */
	void rightclick_menu() {
		PopupMenu popup = new PopupMenu(this, terminal);
		add_menu_items(popup.getMenu());
		// The popup runs the same actions as the options menu.
		popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
		popup.show();
	}

	void show_keyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The flag is kept so that ABC toggles and the view knows the keyboard should show.
		terminal.show_keyboard_flag = show;
		if (show)
			imm.showSoftInput(terminal, InputMethodManager.SHOW_FORCED);
		else
			imm.hideSoftInputFromWindow(terminal.getWindowToken(), 0);
	}

	/** param_fullscreen hides the status bar. */
	void set_fullscreen() {
		if (myconfig.param_fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Zoom: the whole screen (the zoom tnvt sets for a new screen size, which DotView.check_zoom
	 * fits to the view); when the whole screen shows already, twice as large at the cursor.
	 */
	void zoom() {
		float was = terminal.zoom_factor;
		// Starts from 8 and lets check_zoom fit the whole screen. If the previous zoom was already
		// that fit or beyond, the second step halves the factor and centres on the cursor.
		terminal.zoom_factor = 8;
		terminal.x_offset = 0;
		terminal.y_offset = 0;
		terminal.check_zoom();
		if (was >= terminal.zoom_factor) {
			terminal.zoom_factor /= 2;
			// The cursor cell's position minus half the view in screen units. With zoom 0.5,
			// cursor column 41, charWidth 10 and width 800: 400 − 200 = 200.
			terminal.x_offset = (vt.cursor_x - 1) * vt.charWidth - (int) (terminal.getWidth() * terminal.zoom_factor / 2);
			terminal.y_offset = (vt.cursor_y - 1) * vt.charHeight - (int) (terminal.getHeight() * terminal.zoom_factor / 2);
		}
		terminal.reload_screen();
	}

	/** Font size: param_fixed_font_size, kept as the fixed font size (DotView.change_fixed_zoom). */
	void font_size() {
		String[] names = new String[FONT_SIZES.length];
		int now = -1;
		for (int i = 0; i < FONT_SIZES.length; i++) {
			// Integer division: 5 gives "200%", 8 gives "125%", 30 gives "33%".
			names[i] = (1000 / FONT_SIZES[i]) + "%"; // zoom_factor is size / 10: 5 shows twice as large
			if (FONT_SIZES[i] == myconfig.param_fixed_font_size)
				now = i;
		}
		new AlertDialog.Builder(this).setTitle("Font size")
				.setSingleChoiceItems(names, now, (dialog, which) -> {
					myconfig.param_fixed_font_size = FONT_SIZES[which];
					// Choosing a size also turns the fixed font on, and both are saved at once.
					myconfig.param_fixedfont = true;
					myconfig.save_registry(this);
					terminal.change_fixed_zoom();
					dialog.dismiss();
				}).show();
	}

	/** Print screen: the screen as a PDF page through the print manager. */
	void print_screen() {
		PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		PrintAttributes attr = new PrintAttributes.Builder().setMediaSize(myconfig.print_landscape
				? PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE : PrintAttributes.MediaSize.UNKNOWN_PORTRAIT).build();
		pm.print(getTitle() + " screen", new MyPrintDocumentAdapter(this, vram), attr);
	}

	/** Quick guide: the help dialog. */
	void quick_guide() {
		Dialog dialog = new Dialog(this);
		View layout = getLayoutInflater().inflate(R.layout.helpdialog, null);
		dialog.setContentView(layout);
		dialog.setTitle("Quick guide");
		dialog.setCancelable(true);
		((WebView) layout.findViewById(R.id.myweb)).loadUrl("file:///android_asset/helpquick.htm");
		dialog.show();
	}

	/** Macro: the MACRO_ANTAL macros; one is typed at the cursor, or changed and saved. */
	void macros() {
		String[] names = new String[myconfig.MACRO_ANTAL];
		for (int i = 0; i < names.length; i++)
			names[i] = (i + 1) + ": " + myconfig.macro_array[i];
		new AlertDialog.Builder(this).setTitle("Macro").setItems(names, (dialog, which) -> {
			final EditText text = new EditText(this);
			text.setText(myconfig.macro_array[which]);
			new AlertDialog.Builder(this).setTitle("Macro " + (which + 1)).setView(text)
					.setPositiveButton("Run", (d, w) -> type_text(text.getText().toString()))
					.setNeutralButton("Save", (d, w) -> {
						myconfig.macro_array[which] = text.getText().toString();
						myconfig.save_registry(this);
					})
					.setNegativeButton("Cancel", null).show();
		}).show();
	}

	// The clipboard

	/** Marks the selected cells before the screen is drawn. */
	void load_mouse_area() {
		for (int y = 1; y <= vram.HEIGHT; y++)
			for (int x = 1; x <= vram.WIDTH; x++) {
				// Clears the mark from every cell before marking, so cells left out of a shrunken
				// selection lose it. vram is indexed [row][column] from 1.
				int c = vram.vram[y][x] & ~vram.MOUSE_REVERSE;
				vram.vram[y][x] = in_mouse_area(x, y) ? c | vram.MOUSE_REVERSE : c;
			}
	}

	private boolean in_mouse_area(int x, int y) {
		// min and max allow the corners in any order, so dragging up or left also works.
		return mouse_area && x >= Math.min(mouse_x1, mouse_x2) && x <= Math.max(mouse_x1, mouse_x2)
				&& y >= Math.min(mouse_y1, mouse_y2) && y <= Math.max(mouse_y1, mouse_y2);
	}

	/** Select: touches (by_touch, from the menu) or a mouse drag mark a rectangle of the screen. */
	void start_clipboard_mode(boolean by_touch) {
		mouse_active = true;
		// The anchor is set by the next touched cell.
		mouse_area = false;
		if (by_touch)
			do_a_toast("Drag over the text, then Select again to copy it", 0, 0);
	}

	/** Ends selecting: the marked text goes to the clipboard, one line per row. */
	void stop_clipboard_mode() {
		mouse_active = false;
		if (mouse_area) {
			StringBuilder sb = new StringBuilder();
			for (int y = Math.min(mouse_y1, mouse_y2); y <= Math.max(mouse_y1, mouse_y2); y++) {
				StringBuilder line = new StringBuilder();
				for (int x = Math.min(mouse_x1, mouse_x2); x <= Math.max(mouse_x1, mouse_x2); x++) {
					int c = vram.read(y, x);
					// The low 16 bits hold the character. Non-display cells and control characters
					// are copied as spaces, so hidden field contents never reach the clipboard.
					char ch = (char) (c & 0xffff);
					line.append((c & vram.NONDISPLAY) != 0 || ch < ' ' ? ' ' : ch);
				}
				if (sb.length() > 0)
					sb.append('\n');
				// Trailing spaces are trimmed per row: "AB  " becomes "AB".
				sb.append(line.toString().replaceAll(" +$", ""));
			}
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("TN5250", sb.toString()));
			do_a_toast("Copied", 0, 0);
		}
		mouse_area = false;
		terminal.rewrite_screen();
	}

	/** A touched cell while selecting, column x and row y from 1: the first is the anchor. */
	void clipboard_newpos(int x, int y) {
		// Cells beyond the buffer are ignored; callers pass columns and rows from 1.
		if (x > vram.WIDTH || y > vram.HEIGHT)
			return;
		if (!mouse_area) {
			mouse_area = true;
			mouse_x1 = x;
			mouse_y1 = y;
		}
		mouse_x2 = x;
		mouse_y2 = y;
		terminal.rewrite_screen();
	}

	/** Paste: the clipboard's text typed at the cursor; a new line goes to the next line's field. */
	void paste() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0)
			type_text(clip.getItemAt(0).coerceToText(this).toString());
	}
}
