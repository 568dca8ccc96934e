package dk.jalvilio.tn5250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
import org.robolectric.shadows.ShadowToast;

import tn5250host.Host;

/** The 5250 session against the TN5250 host stand-in (stubs/host) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMonoPaint.class)
public class SessionTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<MySessionActivity> session;

	@Before
	public void setUp() {
		myconfig.load_registry(ctx, true);
		myconfig.is_lite2 = false; // fresh statics, as in a re-created process: the session checks the licence
	}

	@After
	public void tearDown() {
		// Null when a test never connected or already ended the session itself.
		if (session != null)
			session.pause().stop().destroy();
		if (host != null)
			host.close();
	}

	/** Connect as the host list does: a saved host entry, its slot in param_my_session, the intent. */
	private MySessionActivity connect(myconfig.host_list h) {
		// The slot and the entry are saved before the activity is built, since the session picks
		// its host through param_my_session.
		myconfig.param_my_session = 0;
		myconfig.hostary[0] = h;
		myconfig.save_registry(ctx);
		session = Robolectric.buildActivity(MySessionActivity.class, new Intent(ctx, MySessionActivity.class)).setup();
		return session.get();
	}

	private myconfig.host_list entry(Host stand_in) {
		// Edits slot 0 in place; port is whatever number the host reports from port().
		myconfig.host_list h = myconfig.hostary[0];
		h.name = "stand-in";
		h.ip = "127.0.0.1";
		h.port = "" + stand_in.port();
		h.devicename = "DSP01";
		return h;
	}

	static void waitFor(BooleanSupplier done) {
		// Allows 15 s of wall-clock time. Each round idles the looper so posted UI updates land,
		// then sleeps 5 ms so the link threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String screen(MySessionActivity a) {
		StringBuilder sb = new StringBuilder();
		// Rows and columns count from 1.
		for (int r = 1; r <= a.vram.HEIGHT; r++) {
			for (int c = 1; c <= a.vram.WIDTH; c++)
				sb.append((char) (a.vram.read(r, c) & 0xffff));
			sb.append('\n');
		}
		return sb.toString();
	}

	static String row(MySessionActivity a, int r) {
		// r counts from 1, as in screen.
		return screen(a).split("\n")[r - 1];
	}

	private MySessionActivity signed_on(myconfig.host_list h) {
		MySessionActivity a = connect(h);
		waitFor(() -> screen(a).contains("Sign On"));
		return a;
	}

	private Host.Input next_input() {
		waitFor(() -> !host.inputs.isEmpty());
		return host.inputs.poll();
	}

	static void type(MySessionActivity a, String text) {
		// Turns the text into the key events a virtual keyboard would send for each character,
		// dispatched through the activity.
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			a.dispatchKeyEvent(e);
	}

	/** A finger's tap on the cell at column, row (from 1), as DotView maps view pixels to cells. */
	static void tap(MySessionActivity a, int col, int row, long time) {
		DotView t = a.terminal;
		// Worked example: column 53 with a charWidth of 10 gives 525, the centre of the cell in
		// terminal pixels. Subtracting x_offset and dividing by zoom_factor undoes pan and zoom,
		// and y also adds extra_y.
		float x = ((col - 1) * a.vt.charWidth + a.vt.charWidth / 2 - t.x_offset) / t.zoom_factor;
		float y = ((row - 1) * a.vt.charHeight + a.vt.charHeight / 2 - t.y_offset) / t.zoom_factor + t.extra_y;
		// Down and up share one timestamp, so the tap has no length; the time argument lets tests
		// space taps apart.
		t.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		t.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void press(MySessionActivity a, int keycode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
	}

	@Test
	public void signOnScreenThenFieldAndEnterReachTheHost() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		assertTrue(a.online);
		assertEquals("IBM-3179-2", host.terminal_type);
		assertEquals("DSP01", host.devname);
		assertTrue(row(a, 6).contains("User . . ."));
		// The cursor starts in the User field at row 6, column 53.
		assertEquals(6, a.vt.cursor_y);
		assertEquals(53, a.vt.cursor_x);

		type(a, "user1");
		press(a, KeyEvent.KEYCODE_ENTER);
		Host.Input in = next_input();
		// Enter goes out as AID 0xF1 with only the one modified field.
		assertEquals(0xf1, in.aid);
		assertEquals(1, in.fields.size());
		assertEquals(6, in.fields.get(0).row);
		assertEquals(53, in.fields.get(0).col);
		// The typed user1 arrives uppercased in code page 037; the host then echoes the field on
		// screen and names the AID on row 3.
		assertArrayEquals("USER1".getBytes("IBM037"), in.fields.get(0).data);
		waitFor(() -> screen(a).contains("Field 6,53: USER1"));
		assertTrue(row(a, 3).contains("AID F1"));
	}

	@Test
	public void ebcdicFfGoesAndComesBackAsADoubledIac() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		// Text committed through the input connection, as a soft keyboard does. 0xFF is also the
		// Telnet IAC byte, so it travels doubled; the host still sees a single 0xFF in the field
		// and the echo shows it.
		a.terminal.onCreateInputConnection(new EditorInfo()).commitText("a\u00a0b", 1); // 037: a0 is ff
		press(a, KeyEvent.KEYCODE_ENTER);
		assertArrayEquals(new byte[] { (byte) 0xc1, (byte) 0xff, (byte) 0xc2 }, next_input().fields.get(0).data);
		waitFor(() -> screen(a).contains("Field 6,53: A\u00a0B"));
	}

	@Test
	public void functionKeyGoesAsItsAid() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		press(a, KeyEvent.KEYCODE_F12);
		// F12 goes as AID 0x3C.
		assertEquals(0x3c, next_input().aid);
		waitFor(() -> screen(a).contains("AID 3C"));
		// shift gives F13..F24
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0, KeyEvent.META_SHIFT_ON));
		// With shift held, the same key gives AID 0xBC.
		assertEquals(0xbc, next_input().aid);
	}

	@Test
	public void namedKeysMoveEditAndReset() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		press(a, KeyEvent.KEYCODE_TAB);
		assertEquals(7, a.vt.cursor_y);
		press(a, KeyEvent.KEYCODE_DPAD_LEFT); // onto the field's attribute: no input there
		assertEquals(52, a.vt.cursor_x);
		type(a, "x");
		// Typing on the attribute cell puts X-ERROR on the status line; Escape clears it, leaving
		// the lite status with cursor row 7, column 52.
		assertTrue(a.vt.getdisp25(a.online).endsWith(" X-ERROR"));
		press(a, KeyEvent.KEYCODE_ESCAPE);
		assertEquals("LITE VERSION 7 52", a.vt.getdisp25(a.online));
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		type(a, "ab");
		press(a, KeyEvent.KEYCODE_NUMPAD_ENTER); // field exit: on to the next field
		assertEquals(6, a.vt.cursor_y);
		assertEquals(53, a.vt.cursor_x);
		press(a, KeyEvent.KEYCODE_ENTER);
		// The field is sent blank-padded to its length: "ab" plus eight blanks, ten characters.
		assertEquals("ab        ", next_input().fields.get(0).text);
	}

	@Test
	public void tapPutsTheCursorAndDoubleTapPressesEnter() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		tap(a, 53, 7, 1000);
		assertEquals(7, a.vt.cursor_y);
		assertEquals(53, a.vt.cursor_x);
		tap(a, 100, 7, 2000); // past the 80 columns: the cursor stays
		assertEquals(53, a.vt.cursor_x);
		tap(a, 53, 6, 3000);
		tap(a, 60, 6, 3300); // again within 450 ms: Enter, on the first tap's cell
		Host.Input in = next_input();
		assertEquals(0xf1, in.aid);
		// The Enter carries the cursor from the first tap, row 6, column 53, not the second tap's
		// column 60.
		assertEquals(6, in.row);
		assertEquals(53, in.col);
	}

	@Test
	public void keysTypedAheadGoOutWhenTheKeyboardOpens() throws Exception {
		// With type-ahead on, keys pressed while the keyboard is locked are kept instead of
		// refused.
		myconfig.param_typeahead = true;
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		press(a, KeyEvent.KEYCODE_ENTER);
		type(a, "next"); // the keyboard is locked until the host answers
		press(a, KeyEvent.KEYCODE_ENTER);
		// While the keys wait, the status line shows X-WAIT.
		assertTrue(a.vt.getdisp25(a.online).contains("X-WAIT(5)"));
		assertEquals(0xf1, next_input().aid);
		Host.Input in = next_input();
		// The kept text went into the row-16 field of the screen the host sent back, and the kept
		// Enter sent it.
		assertEquals(16, in.fields.get(0).row);
		assertEquals("next", in.fields.get(0).text);
	}

	@Test
	public void wideScreenAndCodePage277() throws Exception {
		host = new Host(0, false, 277);
		myconfig.host_list h = entry(host);
		h.size27x132 = true;
		h.codepage = 277;
		MySessionActivity a = signed_on(h);
		// 27x132 selects the wide terminal type and a 132-column, 27-row vram.
		assertEquals("IBM-3477-FC", host.terminal_type);
		assertEquals(132, a.vram.WIDTH);
		assertEquals(27, a.vram.HEIGHT);
		assertEquals(110, row(a, 27).indexOf("27x132"));
		assertTrue(row(a, 4).contains("ÆØÅ"));

		// the soft keyboard's text, then Enter
		a.terminal.onCreateInputConnection(new EditorInfo()).commitText("øl", 1);
		press(a, KeyEvent.KEYCODE_ENTER);
		// The field arrives as code-page 277 bytes, and the echo shows the text uppercased.
		assertArrayEquals(new byte[] { 0x7c, (byte) 0xd3 }, next_input().fields.get(0).data);
		waitFor(() -> screen(a).contains("Field 6,53: ØL"));
	}

	@Test
	public void autoLoginFillsTheSignOnScreen() throws Exception {
		host = new Host(0, false, 37);
		myconfig.host_list h = entry(host);
		h.enable_auto_login = true;
		h.user = "qpgmr";
		h.password = "Secret";
		connect(h);
		// Auto-login submits the sign-on screen with no typing: the user goes uppercased as QPGMR
		// and the password unchanged in the row-7 field.
		Host.Input in = next_input();
		assertEquals(0xf1, in.aid);
		assertEquals("QPGMR", in.fields.get(0).text);
		assertEquals(7, in.fields.get(1).row);
		assertEquals("Secret", in.fields.get(1).text);
	}

	@Test
	public void tlsWithTheHostsCertificate() throws Exception {
		host = new Host(0, true, 37);
		// The JVM-wide default SSLContext is swapped for one that trusts only the host's
		// certificate, and restored in finally so later tests get the old one.
		SSLContext old = SSLContext.getDefault();
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		trust.setCertificateEntry("stand-in", host.certificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(tls);
		try {
			myconfig.current_ssl = "SSL";
			myconfig.host_list h = entry(host);
			h.use_ssl = true;
			MySessionActivity a = signed_on(h);
			// current_ssl starts as "SSL" and is replaced by the negotiated protocol name, which
			// the status line shows before the cursor position 6 53.
			assertTrue(myconfig.current_ssl.startsWith("TLSv1."));
			assertTrue(a.vt.getdisp25(a.online).startsWith("LITE VERSION " + myconfig.current_ssl + " 6 53"));
		} finally {
			SSLContext.setDefault(old);
		}
	}

	@Test
	public void tlsRefusesAnUntrustedCertificate() throws Exception {
		host = new Host(0, true, 37);
		myconfig.host_list h = entry(host);
		h.use_ssl = true;
		MySessionActivity a = connect(h);
		// With the default trust store the host's certificate is rejected; the failure shows as a
		// toast and the session never goes online.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("failed"));
		assertFalse(a.online);
		assertFalse(screen(a).contains("Sign On"));
	}

	@Test
	public void hostClosingTheLinkGivesOffline() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		// Calls the function-key path directly, as the F3 hotspot would; it goes as AID 0x33.
		a.do_function_key(a.vt.KEY_F3, "F3"); // the F3=Exit hotspot: the host signs off
		assertEquals(0x33, next_input().aid);
		waitFor(() -> !a.online);
		assertEquals("OFFLINE ", a.vt.getdisp25(a.online));
	}

	@Test
	public void leavingTheSessionClosesTheLink() throws Exception {
		host = new Host(0, false, 37);
		signed_on(entry(host));
		session.pause().stop().destroy();
		session = null;
		// Destroying the activity closes the link, which the host counts as ended.
		waitFor(() -> host.ended_links.get() == 1);
	}

	@Test
	public void keepaliveSendsNops() throws Exception {
		host = new Host(0, false, 37);
		myconfig.host_list h = entry(host);
		h.keepalive = true;
		signed_on(h);
		assertEquals(0, host.nops.get());
		// Sixty seconds of looper time fires the keep-alive timer; the NOP then has to cross the
		// socket, hence the waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> host.nops.get() == 1);
	}

	@Test
	public void liteSessionEndsAfterFiveMinutes() throws Exception {
		host = new Host(0, false, 37);
		MySessionActivity a = signed_on(entry(host));
		assertTrue(a.vt.getdisp25(a.online).startsWith("LITE VERSION "));
		// After 299 s of looper time there is no dialog yet and the session is still online. One
		// more second reaches 300 s, five minutes, which brings the limit dialog and ends the
		// link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.online);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("5 minutes session limitation"));
		waitFor(() -> host.ended_links.get() == 1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK on the limit dialog finishes the activity.
		assertTrue(a.isFinishing());
	}
}
