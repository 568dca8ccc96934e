package dk.jalvilio.tn5250;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The telnet connection of a 5250 session (MySessionActivity.st): TCP, or TLS with use_ssl, to the
 * host's ip and port, and the negotiation of RFC 1205 / RFC 4777 (TERMINAL-TYPE, BINARY,
 * END-OF-RECORD, NEW-ENVIRON with DEVNAME). It reads on its own thread and writes on another; each
 * record up to IAC EOR goes to the session's main thread, where tnvt.write_5250 takes it, and what
 * tnvt.read() then returns is sent back with IAC doubled and IAC EOR appended.
 */
public class tnsocket implements Runnable {
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	static final int EOR = 239, NOP = 241;
	static final int OPT_BINARY = 0, OPT_TTYPE = 24, OPT_EOR = 25, OPT_NEW_ENVIRON = 39;
	static final int IS = 0, SEND = 1;
	static final long KEEPALIVE_MILLIS = 60 * 1000;

	/** Set once END-OF-RECORD is agreed: the host sends 5250 records instead of plain text. */
	public volatile boolean eor_mode = false;

	private final MySessionActivity main;
	private final myconfig.host_list host;
	private final LinkedBlockingQueue<byte[]> outq = new LinkedBlockingQueue<>();
	/**
	 * write_loop compares by identity, so only this object, queued by shut, ends the writer.
	 */
	private static final byte[] END = new byte[0];
	private volatile Socket socket;
	private volatile boolean closing = false;
	/**
	 * Touched only on the main thread; auto-login happens at most once per tnsocket.
	 */
	private boolean login_done = false;

	public tnsocket(MySessionActivity main, myconfig.host_list host) {
		this.main = main;
		this.host = host;
	}

	public void start() {
		new Thread(this, "tn5250 link").start();
	}

	/** Leaving the session: ends the link, and nothing more from the host is shown. */
	public void close() {
		closing = true;
		shut();
	}

	private void shut() {
		outq.add(END);
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void run() {
		try {
			Socket s = new Socket();
			// Published before connect so that a close() during connect closes this socket;
			// closing is checked for a close that came earlier.
			socket = s;
			if (closing)
				return;
			// Waits at most 15 s for the connection. A port that is not a number throws here and
			// is reported like any failed connection.
			s.connect(new InetSocketAddress(host.ip.trim(), Integer.parseInt(host.port.trim())), 15000);
			s.setTcpNoDelay(true);
			s.setKeepAlive(host.keepalive);
			if (host.use_ssl) {
				SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
						.createSocket(s, host.ip.trim(), s.getPort(), true);
				socket = ssl;
				if (closing)
					ssl.close();
				ssl.startHandshake();
				myconfig.current_ssl = ssl.getSession().getProtocol();
				s = ssl;
			}
			final OutputStream out = s.getOutputStream();
			// The writer has its own thread, so callers of send only queue and never block on the
			// socket.
			new Thread(() -> write_loop(out), "tn5250 write").start();
			// online is set only once connect and any handshake have succeeded.
			main.handler.post(() -> {
				main.online = true;
				main.disp25 = true;
				if (host.keepalive)
					main.handler.postDelayed(keepalive, KEEPALIVE_MILLIS);
			});
			read_loop(new BufferedInputStream(s.getInputStream()));
		} catch (Exception e) {
			Log.e("tnsocket", "link " + host.ip + ":" + host.port + " " + e);
			// A close the user asked for gets no failure toast.
			if (!closing) {
				final String why = "Connection to " + host.ip + ":" + host.port + " failed: " + e.getMessage();
				main.handler.post(() -> main.do_a_toast(why, 0, 0));
			}
		} finally {
			// However reading ended, this stops the writer and closes the socket.
			shut();
			main.handler.post(() -> {
				main.online = false;
				main.disp25 = true;
				main.handler.removeCallbacks(keepalive);
				main.terminal.rewrite_screen();
			});
		}
	}

	private void read_loop(InputStream in) throws IOException {
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		for (;;) {
			int b = in.read();
			if (b < 0)
				return;
			if (b == IAC) {
				int c = in.read();
				if (c < 0)
					return;
				if (c == IAC) {
					rec.write(IAC);
				} else if (c == EOR) {
					deliver(rec, true);
				} else if (c == DO || c == DONT || c == WILL || c == WONT) {
					// The option byte may be -1 at end of stream; negotiate ignores it.
					negotiate(c, in.read());
				} else if (c == SB) {
					subnegotiation(in);
				}
				// NOP, GA and the other commands carry nothing for the terminal
			} else {
				rec.write(b);
			}
			// without END-OF-RECORD the host talks plain text (NVT)
			if (!eor_mode && rec.size() > 0 && in.available() == 0)
				deliver(rec, false);
		}
	}

	private void deliver(ByteArrayOutputStream rec, final boolean record) {
		// ISO-8859-1 maps every byte 0-255 to one char, so the 5250 bytes pass through String
		// unchanged.
		final String data = new String(rec.toByteArray(), StandardCharsets.ISO_8859_1);
		rec.reset();
		main.handler.post(() -> {
			// Data read just before close() is dropped here on the main thread.
			if (closing)
				return;
			if (record)
				on_record(data);
			else
				main.vt.write(data);
		});
	}

	/** Main thread: one 5250 record from the host. */
	private void on_record(String data) {
		main.vt.write_5250(data);
		// Sends any reply the record left in tnvt before autologin adds its own.
		flush();
		if (host.enable_auto_login && !login_done && main.vt.keyboard_open) {
			// the first screen that takes input is the sign-on screen
			login_done = true;
			main.vt.autologin(host.user, host.password);
			flush();
		}
		main.terminal.rewrite_screen();
	}

	/** Main thread: sends what tnvt has for the host, if anything. */
	public void flush() {
		byte[] r = main.vt.read();
		if (r.length == 0)
			return;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte b : r) {
			o.write(b);
			// Data 255 is sent as IAC IAC. Bytes 01 FF 02 go out as 01 FF FF 02, then FF EF in EOR
			// mode.
			if ((b & 0xff) == IAC)
				o.write(IAC);
		}
		if (eor_mode) {
			o.write(IAC);
			o.write(EOR);
		}
		send(o.toByteArray());
	}

	private void send(byte[] data) {
		// Once closing, nothing more is queued behind END.
		if (!closing)
			outq.add(data);
	}

	private void send(int... v) {
		byte[] d = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			d[i] = (byte) v[i];
		send(d);
	}

	private void write_loop(OutputStream out) {
		try {
			for (;;) {
				byte[] d = outq.take();
				if (d == END)
					return;
				out.write(d);
				out.flush();
			}
		} catch (Exception e) {
			// Closing the socket on a write failure also ends the blocked read in read_loop.
			shut();
		}
	}

	private final Runnable keepalive = new Runnable() {
		@Override
		public void run() {
			if (closing)
				return;
			// Every 60 s the host gets IAC NOP, which carries no data.
			send(IAC, NOP);
			main.handler.postDelayed(this, KEEPALIVE_MILLIS);
		}
	};

	private void negotiate(int verb, int opt) {
		if (opt < 0)
			return;
		if (verb == DO) {
			// Agrees to the four options RFC 4777 uses and refuses any other with WONT. DO EOR
			// alone switches to record mode.
			if (opt == OPT_TTYPE || opt == OPT_NEW_ENVIRON || opt == OPT_BINARY || opt == OPT_EOR) {
				if (opt == OPT_EOR)
					eor_mode = true;
				send(IAC, WILL, opt);
			} else {
				send(IAC, WONT, opt);
			}
		} else if (verb == WILL) {
			if (opt == OPT_BINARY || opt == OPT_EOR) {
				if (opt == OPT_EOR)
					eor_mode = true;
				send(IAC, DO, opt);
			} else {
				send(IAC, DONT, opt);
			}
		}
	}

	private void subnegotiation(InputStream in) throws IOException {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		for (;;) {
			int b = in.read();
			if (b < 0)
				throw new IOException("link ended in a subnegotiation");
			if (b == IAC) {
				b = in.read();
				// IAC SE ends the block; after IAC any other byte, IAC included, is kept as data.
				if (b == SE)
					break;
			}
			sb.write(b);
		}
		byte[] d = sb.toByteArray();
		// Only SEND requests are answered: d[0] is the option, d[1] SEND. 24 1 gets IAC SB 24 0
		// "IBM-3179-2" IAC SE.
		if (d.length < 2 || d[1] != SEND)
			return;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(IAC);
		o.write(SB);
		o.write(d[0]);
		o.write(IS);
		if (d[0] == OPT_TTYPE) {
			String type = host.size27x132 ? "IBM-3477-FC" : "IBM-3179-2";
			byte[] t = type.getBytes(StandardCharsets.US_ASCII);
			o.write(t, 0, t.length);
		} else if (d[0] == OPT_NEW_ENVIRON) {
			// With no device name, the NEW-ENVIRON reply carries no variable.
			if (host.devicename != null && host.devicename.trim().length() > 0) {
				byte[] v = ("\003DEVNAME\001" + host.devicename.trim()).getBytes(StandardCharsets.US_ASCII);
				o.write(v, 0, v.length); // USERVAR "DEVNAME" VALUE name
			}
		} else {
			return;
		}
		o.write(IAC);
		o.write(SE);
		send(o.toByteArray());
	}
}
