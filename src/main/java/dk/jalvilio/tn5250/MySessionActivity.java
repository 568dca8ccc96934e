package dk.jalvilio.tn5250;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.Toast;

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
	/** The key banner at the bottom is shown. */
	public boolean bund_active = false;

	private ToneGenerator tone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = myconfig.hostary[myconfig.param_my_session];
		setTitle(host.name != null && host.name.length() > 0 ? host.name : host.ip);
		is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		vram = new tnvid();
		vram.init();
		if (host.size27x132) {
			vram.HEIGHT = 27;
			vram.WIDTH = 132;
		}
		vt = new tnvt();
		terminal = new DotView(this, vram, vt, this) {
			// the soft keyboard: its keys arrive as key events, its text through commitText
			@Override
			public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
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
		setContentView(layout);
		terminal.requestFocus();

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

		st = new tnsocket(this, host);
		st.start();
		if (myconfig.is_lite2)
			handler.postDelayed(lite_end, LITE_MILLIS);
		handler.postDelayed(ticker, 500);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		st.close();
		online = false;
		AidcManager.disconnectService();
		if (bcr != null) {
			bcr.close();
			bcr = null;
		}
		if (tone != null)
			tone.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		is_landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		terminal.rewrite_screen();
	}

	/** Without a licence the session ends after 5 minutes, with the reason. */
	private final Runnable lite_end = new Runnable() {
		@Override
		public void run() {
			st.close();
			online = false;
			terminal.rewrite_screen();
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
		return super.onKeyDown(keyCode, event);
	}

	private void key(int code, String name) {
		vt.keypress_5250(code, name);
	}

	/** Hardware and soft keyboard keys: named keys through keypress_5250, characters through do_local_edit. */
	private boolean session_key(int keyCode, KeyEvent event) {
		boolean shift = event.isShiftPressed();
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
			int n = keyCode - KeyEvent.KEYCODE_F1 + (shift ? 12 : 0);
			key(vt.KEY_F1 + n, "F" + (n + 1));
			return true;
		}
		switch (keyCode) {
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
		disp25 = true;
	}

	/**
	 * A tap on the screen at column x, row y (from 0) puts the cursor there; a double tap also
	 * presses Enter there.
	 */
	public void set_cursor(int x, int y, boolean twice) {
		int old_x = vt.cursor_x;
		int old_y = vt.cursor_y;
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
		if (x != 0 || y != 0)
			t.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		t.show();
	}

	/** Barcode reads from the reader are typed into the field at the cursor. */
	void init_bcr(BarcodeReader reader) {
		reader.addBarcodeReadListener(event -> handler.post(() -> {
			String data = event.getBarcodeData();
			for (int i = 0; i < data.length(); i++)
				vt.do_local_edit(data.charAt(i), false);
			after_input();
		}));
	}

	// Members that the session's menu, key banner and clipboard (issue 5) fill in:

	/** Lays out the key banner again. */
	void reset_bund() {
	}

	/** The menu for a secondary mouse button. */
	void rightclick_menu() {
	}

	/** Marks the selected cells before the screen is drawn. */
	void load_mouse_area() {
	}

	void start_clipboard_mode(boolean b) {
	}

	void stop_clipboard_mode() {
	}

	void clipboard_newpos(int x, int y) {
	}
}
