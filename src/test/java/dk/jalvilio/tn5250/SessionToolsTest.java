package dk.jalvilio.tn5250;

import static dk.jalvilio.tn5250.SessionTest.press;
import static dk.jalvilio.tn5250.SessionTest.row;
import static dk.jalvilio.tn5250.SessionTest.screen;
import static dk.jalvilio.tn5250.SessionTest.type;
import static dk.jalvilio.tn5250.SessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.intermec.aidc.BarcodeReader;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import tn5250host.Host;

/**
 * What the session offers beside typing: key banners, the session menu, clipboard, print, zoom,
 * hotspots, barcodes, options; against the TN5250 host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowMonoPaint.class, ShadowPdfDocument.class, SessionToolsTest.ShadowPrint.class,
		SessionToolsTest.ShadowColorCanvas.class })
public class SessionToolsTest {
	static final Charset EBCDIC = Charset.forName("IBM037");
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<MySessionActivity> session;
	private MySessionActivity a;

	/** The print manager hands the job to the print spooler: here it is kept for the test. */
	@Implements(PrintManager.class)
	public static class ShadowPrint {
		static PrintDocumentAdapter adapter;
		static PrintAttributes attributes;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attr) {
			adapter = a;
			attributes = attr;
			return null;
		}
	}

	/** Robolectric's canvas keeps the paint of each text, not its colour then: this keeps that. */
	@Implements(Canvas.class)
	public static class ShadowColorCanvas extends ShadowLegacyCanvas {
		final ArrayList<Integer> colors = new ArrayList<>();

		@Implementation
		@Override
		protected void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
			colors.add(paint.getColor());
			super.drawText(text, index, count, x, y, paint);
		}
	}

	@Before
	public void setUp() throws Exception {
		myconfig.load_registry(ctx, true);
		myconfig.is_lite2 = !myconfig.check_license(); // as Connect does: no licence key
		host = new Host(0, false, 37);
	}

	@After
	public void tearDown() {
		if (session != null)
			session.pause().stop().destroy();
		host.close();
	}

	private MySessionActivity signed_on() {
		saved_host();
		return start();
	}

	/** A host entry as Configure saves it (with the settings), on the slot Connect sets. */
	private void saved_host() {
		myconfig.param_my_session = 0;
		myconfig.host_list h = myconfig.hostary[0];
		h.name = "stand-in";
		h.ip = "127.0.0.1";
		h.port = "" + host.port();
		myconfig.save_registry(ctx);
	}

	private MySessionActivity start() {
		session = Robolectric.buildActivity(MySessionActivity.class, new Intent(ctx, MySessionActivity.class)).setup();
		a = session.get();
		waitFor(() -> screen(a).contains("Sign On"));
		return a;
	}

	private Host.Input next_input() {
		waitFor(() -> !host.inputs.isEmpty());
		return host.inputs.poll();
	}

	private void cursor(int row, int col) {
		assertEquals(row, a.vt.cursor_y);
		assertEquals(col, a.vt.cursor_x);
	}

	/** Picks an item of the session's options menu by its title. */
	private void menu(String title) {
		Menu m = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().equals(title)) {
				assertTrue(m.performIdentifierAction(m.getItem(i).getItemId(), 0));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ArrayList<String> titles(Menu m) {
		ArrayList<String> t = new ArrayList<>();
		for (int i = 0; i < m.size(); i++)
			t.add(m.getItem(i).getTitle().toString());
		return t;
	}

	private static Button button(ViewGroup banner, String label) {
		ViewGroup keys = (ViewGroup) banner.getChildAt(0);
		for (int i = 0; i < keys.getChildCount(); i++)
			if (((Button) keys.getChildAt(i)).getText().toString().equals(label))
				return (Button) keys.getChildAt(i);
		return null;
	}

	/** A touch on the screen cell at column, row (from 1), as DotView maps view pixels to cells. */
	private MotionEvent touch(int action, int col, int row, int buttons) {
		DotView t = a.terminal;
		float x = (((col - 1) * a.vt.charWidth + a.vt.charWidth / 2) - t.x_offset) / t.zoom_factor;
		float y = (((row - 1) * a.vt.charHeight + a.vt.charHeight / 2) - t.y_offset) / t.zoom_factor + t.extra_y;
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		p.toolType = buttons == 0 ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { p },
				new MotionEvent.PointerCoords[] { c }, 0, buttons, 1, 1, 0, 0, 0, 0);
	}

	private void tap(int col, int row) {
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, col, row, 0));
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, col, row, 0));
	}

	/** A 5250 record from the host (header with opcode, then the data) as tnsocket hands it on. */
	private static String record(int opcode, String data) {
		return "\0\0\u0012\u00a0\0\0\u0004\0\0" + (char) opcode + data;
	}

	private static String ebcdic(String s) {
		return new String(s.getBytes(EBCDIC), Charset.forName("ISO-8859-1"));
	}

	private static String text(int row, int col, String s) {
		return "\u0011" + (char) row + (char) col + ebcdic(s);
	}

	private static final String WTD = "\u0004\u0011\0\u0008"; // write to display, unlock keyboard

	@Test
	public void keyBannerButtonsSendTheirKeys() throws Exception {
		myconfig.param_portrait_keys = true;
		myconfig.param_key2 = true;
		myconfig.change_knap_a(12, false); // "F3" off in banner #1
		signed_on();
		assertEquals(View.VISIBLE, a.bund.getVisibility());
		assertEquals(2, a.bund.getChildCount());
		ViewGroup first = (ViewGroup) a.bund.getChildAt(0);
		assertEquals("next", ((Button) ((ViewGroup) first.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(null, button(first, "F3"));
		assertEquals("F1", ((Button) ((ViewGroup) ((ViewGroup) a.bund.getChildAt(1)).getChildAt(0)).getChildAt(0))
				.getText().toString());

		button(first, "next").performClick();
		cursor(7, 53);
		button(first, "\u2191").performClick();
		cursor(6, 53);
		type(a, "abc");
		button(first, "erase").performClick();
		assertFalse(row(a, 6).contains("ABC"));
		button(first, "F12").performClick();
		assertEquals(0x3c, next_input().aid);
		waitFor(() -> screen(a).contains("AID 3C"));
		button(first, "pgdn").performClick();
		assertEquals(0xf5, next_input().aid);
	}

	@Test
	public void keysItemAndOrientationShowTheBanner() throws Exception {
		signed_on(); // a phone in portrait: no banner without param_portrait_keys
		assertEquals(View.GONE, a.bund.getVisibility());
		RuntimeEnvironment.setQualifiers("+land");
		session.configurationChange(new Configuration(ctx.getResources().getConfiguration()));
		assertTrue(a.is_landscape);
		assertEquals(View.VISIBLE, a.bund.getVisibility());
		assertEquals(1, a.bund.getChildCount());
		menu("Keys");
		assertFalse(a.bund_active);
		assertEquals(View.GONE, a.bund.getVisibility());
		menu("Keys");
		assertEquals(View.VISIBLE, a.bund.getVisibility());
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-land")
	public void lastRowIsDrawnAboveTheKeyBanner() throws Exception {
		signed_on();
		assertEquals(View.VISIBLE, a.bund.getVisibility());
		a.terminal.check_zoom(); // as each drawing of the screen does
		assertTrue(myconfig.husk_height <= a.terminal.getHeight()); // the status line's bottom
		menu("Keys");
		a.terminal.check_zoom();
		assertTrue(myconfig.husk_height <= a.terminal.getHeight());
		assertTrue(myconfig.husk_height > a.terminal.getHeight() - a.vt.charHeight / a.terminal.zoom_factor);
	}

	@Test
	public void menuHasTheEnabledItemsAndAbcTogglesTheKeyboard() throws Exception {
		myconfig.change_menu(2, false); // Zoom
		signed_on();
		assertEquals(Arrays.asList("ABC", "Keys", "Select", "Paste", "Lock", "Next", "Disconnect", "Barcode scanner",
				"Voice input", "Quick guide", "Full screen", "Font size", "Print screen", "Macro"),
				titles(shadowOf(a).getOptionsMenu()));
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		menu("ABC");
		assertTrue(shadowOf(imm).isSoftInputVisible());
		menu("ABC");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void selectCopiesTheMarkedTextAndPasteTypesIt() throws Exception {
		signed_on();
		menu("Select");
		assertTrue(a.mouse_active);
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 18, 6, 0));
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 21, 7, 0));
		assertEquals(6, a.vt.cursor_y); // the touches select, the cursor stays
		assertTrue((a.vram.read(7, 21) & a.vram.MOUSE_REVERSE) != 0);
		assertEquals(0, a.vram.read(7, 22) & a.vram.MOUSE_REVERSE);
		menu("Select");
		assertFalse(a.mouse_active);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("User\nPass", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(0, a.vram.read(7, 20) & a.vram.MOUSE_REVERSE);

		// a new line goes on to the next line's field
		menu("Paste");
		assertTrue(row(a, 6).contains("USER"));
		cursor(7, 57);
		press(a, KeyEvent.KEYCODE_ENTER);
		Host.Input in = next_input();
		assertEquals("USER", in.fields.get(0).text);
		assertEquals("Pass", in.fields.get(1).text);
	}

	@Test
	public void mouseDragSelectsAndRightButtonOpensTheMenu() throws Exception {
		signed_on();
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 37, 1, MotionEvent.BUTTON_PRIMARY));
		assertTrue(a.mouse_active);
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 37, 1, MotionEvent.BUTTON_PRIMARY));
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 43, 1, MotionEvent.BUTTON_PRIMARY));
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 43, 1, 0));
		assertTrue(a.mouse_active); // a drag: the selection stays for the next click
		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10, MotionEvent.BUTTON_PRIMARY));
		assertFalse(a.mouse_active);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Sign On", cm.getPrimaryClip().getItemAt(0).getText().toString());

		a.terminal.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10, MotionEvent.BUTTON_SECONDARY));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(titles(shadowOf(a).getOptionsMenu()), titles(popup.getMenu()));
		MenuItem next = popup.getMenu().getItem(titles(popup.getMenu()).indexOf("Next"));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(next);
		cursor(7, 53);
	}

	@Test
	public void hotspotsAndUrlsOnTheScreenAreTapped() throws Exception {
		signed_on();
		tap(13, 24); // "F12=Cancel"
		assertEquals(0x3c, next_input().aid);
		assertEquals("F12", ShadowToast.getTextOfLatestToast());
		waitFor(() -> screen(a).contains("AID 3C"));

		a.vt.write_5250(record(3, WTD + text(20, 2, " Help at https://example.com/help")));
		tap(20, 20);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/help"), browser.getData());
		tap(50, 20); // past the link: a plain tap moves the cursor
		cursor(20, 50);

		a.vt.write_5250(record(3, WTD + text(21, 2, " Or www.example.org")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
		tap(10, 21);
		assertEquals(Uri.parse("http://www.example.org"), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void hostStartsAProgram() throws Exception {
		signed_on();
		// the host's "start" command (STRPCCMD) on row 1, then Read MDT Fields
		String pco = "\u0011\u0001\u0002\u0080\u00fc\u00d7\u00c3\u00d6" + text(1, 13, "start https://example.com/app");
		a.vt.write_5250(record(3, "\u0004\u0040" + WTD + pco + "\u0004\u0052\0\0"));
		a.st.flush();
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, run.getAction());
		assertEquals(Uri.parse("https://example.com/app"), run.getData());
		assertEquals(0xf1, next_input().aid); // the host hears that it ran
	}

	@Test
	public void pinchZoomTheZoomItemAndFontSize() throws Exception {
		signed_on();
		float z = a.terminal.zoom_factor;
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = 100;
		pc[0].y = 100;
		pc[1].x = 200;
		pc[1].y = 100;
		a.terminal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		a.terminal.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		pc[1].x = 300; // the fingers spread by 100 pixels: the text grows
		a.terminal.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(z - 0.5f, a.terminal.zoom_factor, 0.001);

		menu("Zoom"); // the whole screen shows already: twice as large
		float whole = a.terminal.zoom_factor * 2;
		assertTrue(whole < z);
		menu("Zoom");
		assertEquals(whole, a.terminal.zoom_factor, 0.001);

		menu("Font size");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 10
		assertEquals(10, myconfig.param_fixed_font_size);
		assertTrue(myconfig.param_fixedfont);
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("FONTSIZER", 0));
		assertEquals(1.0f, a.terminal.zoom_factor, 0.001);
	}

	@Test
	public void printScreenGoesToThePrintManager() throws Exception {
		myconfig.print_landscape = true;
		signed_on();
		press(a, KeyEvent.KEYCODE_TAB);
		type(a, "pw");
		menu("Print screen");
		assertFalse(ShadowPrint.attributes.getMediaSize().isPortrait());

		// the spooler lays out and writes the document: one A4 portrait page
		PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		ShadowPrint.adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
				info[0] = i;
			}
		}, new Bundle());
		assertEquals(1, info[0].getPageCount());
		File pdf = File.createTempFile("screen", ".pdf");
		pdf.deleteOnExit();
		boolean[] done = new boolean[1];
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE);
		ShadowPrint.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						done[0] = true;
					}
				});
		assertTrue(done[0]);
		assertFalse(myconfig.print_landscape); // from the page's shape

		// one character per cell; the password's cells in white, the field's underline drawn
		ShadowColorCanvas page = Shadow.extract(ShadowPdfDocument.page_canvas);
		assertEquals(80 * 24, page.getTextHistoryCount());
		assertEquals("S", page.getDrawnTextEvent(36).text); // row 1, column 37
		assertEquals(Color.BLACK, (int) page.colors.get(36));
		assertEquals("p", page.getDrawnTextEvent(6 * 80 + 52).text); // row 7, column 53
		assertEquals(Color.WHITE, (int) page.colors.get(6 * 80 + 52));
		assertTrue(page.getLinePaintHistoryCount() >= 10);
	}

	@Test
	public void barcodeReaderTypesThenFieldExitOrEnter() throws Exception {
		myconfig.param_barcode_tab = true;
		signed_on();
		BarcodeReader.scan("42");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row(a, 6).contains("42"));
		cursor(7, 53);
		myconfig.param_barcode_enter = true; // Enter goes before field exit
		BarcodeReader.scan("x7");
		shadowOf(Looper.getMainLooper()).idle();
		Host.Input in = next_input();
		assertEquals(0xf1, in.aid);
		assertEquals("42", in.fields.get(0).text.trim());
		assertEquals("x7", in.fields.get(1).text);
	}

	@Test
	public void scannerAndSpeechAppsTypeTheirResults() throws Exception {
		myconfig.param_barcode_enter = true;
		signed_on();
		menu("Voice input");
		Intent speech = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		ArrayList<String> said = new ArrayList<>(Arrays.asList("hello", "yellow"));
		shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		assertTrue(row(a, 6).contains("HELLO"));
		assertTrue(host.inputs.isEmpty());

		press(a, KeyEvent.KEYCODE_TAB);
		menu("Barcode scanner");
		Intent scan = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5701234"));
		Host.Input in = next_input(); // with param_barcode_enter
		assertEquals(0xf1, in.aid);
		assertEquals("5701234", in.fields.get(1).text);
	}

	@Test
	public void macroIsSavedThenTyped() throws Exception {
		signed_on();
		menu("Macro");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("qsys");
		click(edit, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("qsys", PreferenceManager.getDefaultSharedPreferences(ctx).getString("macro0", ""));

		menu("Macro");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(row(a, 6).contains("QSYS"));
	}

	@Test
	public void quickGuideNextLockAndDisconnect() throws Exception {
		signed_on();
		menu("Quick guide");
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		WebView web = help.findViewById(R.id.myweb);
		assertEquals("file:///android_asset/helpquick.htm", shadowOf(web).getLastLoadedUrl());
		help.dismiss();

		menu("Next");
		cursor(7, 53);

		menu("Lock");
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lock with key", shadowOf(lock).getTitle().toString());
		((EditText) shadowOf(lock).getView()).setText("key");
		click(lock, AlertDialog.BUTTON_POSITIVE);
		assertTrue(myconfig.is_locked);

		menu("Disconnect");
		assertTrue(a.isFinishing());
		session.pause().stop().destroy();
		session = null;
		waitFor(() -> host.ended_links.get() == 1);
	}

	@Test
	public void backAsksFirstWithConfirmExit() throws Exception {
		signed_on();
		press(a, KeyEvent.KEYCODE_BACK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		press(a, KeyEvent.KEYCODE_BACK);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backLeavesAtOnceWithoutConfirmExit() throws Exception {
		myconfig.param_confirmexit = false;
		signed_on();
		press(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsTakenAtTheStart() throws Exception {
		myconfig.param_autokeyboard = true;
		saved_host();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("FULL", true).commit(); // Settings
		start(); // param_screenon and param_wifilock are on by default
		int flags = a.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
				a.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
		assertTrue(a.wifilock.isHeld());
		menu("Full screen");
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		session.pause().stop().destroy();
		session = null;
		assertFalse(a.wifilock.isHeld());
	}

	@Test
	public void hardwareKeysDoWhatSettingsChose() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SEARCHFUNCTION", "Enter").commit();
		myconfig.param_sound_up = "Ring"; // not a function: the key keeps its own job
		signed_on();
		press(a, KeyEvent.KEYCODE_CAMERA); // "Next field"
		cursor(7, 53);
		press(a, KeyEvent.KEYCODE_DPAD_CENTER); // the trackball: "Enter"
		assertEquals(0xf1, next_input().aid);
		waitFor(() -> screen(a).contains("AID F1"));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		press(a, KeyEvent.KEYCODE_VOLUME_DOWN); // "Page down"
		assertEquals(0xf5, next_input().aid);
		waitFor(() -> screen(a).contains("AID F5"));
		press(a, KeyEvent.KEYCODE_SEARCH);
		assertEquals(0xf1, next_input().aid);
	}

	@Test
	public void bellOnErrorWithParamXerror() throws Exception {
		signed_on();
		press(a, KeyEvent.KEYCODE_DPAD_LEFT); // onto the field's attribute: no input there
		type(a, "x");
		assertTrue(a.vt.getdisp25(a.online).endsWith("X-ERROR"));
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		press(a, KeyEvent.KEYCODE_ESCAPE);
		myconfig.param_xerror = true;
		type(a, "x");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void errorLineComesBackAfterResetOnTheWideScreen() throws Exception {
		myconfig.param_ignorexhelp = false; // XHELP off: the host's error line is shown
		myconfig.hostary[0].size27x132 = true;
		signed_on();
		a.vt.write_5250(record(3, "\u0004\u0021" + ebcdic("CPF1120 User does not exist")));
		assertTrue(row(a, 27).contains("CPF1120"));
		assertTrue(a.vt.getdisp25(a.online).endsWith("X-HELP"));
		press(a, KeyEvent.KEYCODE_ESCAPE);
		assertTrue(row(a, 27).contains("F3=Exit   F12=Cancel"));
		assertEquals(110, row(a, 27).indexOf("27x132")); // the whole row, to its last column
		press(a, KeyEvent.KEYCODE_ENTER);
		assertEquals(0xf1, next_input().aid);
	}

	@Test
	public void readEndsOnFieldsLinkedInACircle() throws Exception {
		signed_on();
		// SOH starting at field 1, then a field whose control word links it back to itself
		a.vt.write_5250(record(3, "\u0004\u0040" + WTD + "\u0001\u0003\0\0\u0001\u0011\u0005\u0014\u001d\u0048\0\u0080\u0001\u0020\0\u0005"));
		assertTrue(a.vt.write_5250(record(3, "\u0004\u0072"))); // read immediate
		assertTrue(a.vt.read().length > 13);
	}

	@Test
	public void restoredScreenKeepsItsFields() throws Exception {
		signed_on();
		assertTrue(a.vt.write_5250(record(4, ""))); // save screen
		StringBuilder saved = new StringBuilder();
		for (byte b : a.vt.read())
			saved.append((char) (b & 0xff));
		saved.setCharAt(9, (char) 5); // restore screen, with what was saved
		a.vt.write_5250(saved.toString());
		press(a, KeyEvent.KEYCODE_TAB);
		cursor(7, 53);
		press(a, KeyEvent.KEYCODE_TAB); // from the last field back to the first
		cursor(6, 53);
	}
}
