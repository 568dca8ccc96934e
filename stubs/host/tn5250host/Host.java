/*
 * Stand-in for an IBM i (AS/400) host: a small TN5250 server (RFC 1205 / RFC 4777) written for
 * this project's tests and for trying the program by hand. It is not part of the program.
 *
 * It listens on 127.0.0.1 only, at the port given as first argument or by -Dtn5250host.port
 * (0: any free port). "--tls" serves TLS with a self-signed key that the JDK's keytool makes at
 * start; "--codepage N" (or -Dtn5250host.codepage) picks the EBCDIC code page (default 37).
 *
 * For each connection it negotiates NEW-ENVIRON (asking for DEVNAME), TERMINAL-TYPE,
 * END-OF-RECORD and BINARY, queries the device with a 5250 Query, sends a sign-on screen (Write
 * To Display with Start Of Header and Start Of Field orders, then Read MDT Fields), and answers
 * each input record with a screen that echoes its AID and the fields it got. F3 (Exit) signs off
 * and closes the link. An IBM-3477-FC terminal gets 27x132 screens (Clear Unit Alternate).
 *
 *   mvn -q test-compile && java -cp target/test-classes tn5250host.Host 2323
 */
package tn5250host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Host implements Closeable {
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240,
			EOR = 239, NOP = 241;
	static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25, NEW_ENVIRON = 39;
	static final int IS = 0, SEND = 1, VAR = 0, VALUE = 1, ESC = 2, USERVAR = 3;
	static final int AID_F3 = 0x33, AID_QUERY = 0x88;

	/** One field of an input record: where it starts and its bytes as sent (EBCDIC). */
	public static final class Field {
		public final int row, col;
		public final byte[] data;
		public final String text;

		Field(int row, int col, byte[] data, Charset cs) {
			this.row = row;
			this.col = col;
			this.data = data;
			this.text = new String(data, cs);
		}
	}

	/** One input record from the terminal: cursor, AID and fields. */
	public static final class Input {
		public final int row, col, aid;
		public final List<Field> fields = new ArrayList<>();

		Input(int row, int col, int aid) {
			this.row = row;
			this.col = col;
			this.aid = aid;
		}
	}

	private final ServerSocket server;
	private final Charset ebcdic;
	private X509Certificate cert;
	private final List<Socket> links = new CopyOnWriteArrayList<>();
	/** What the terminals sent, in order (query replies left out). */
	public final BlockingQueue<Input> inputs = new LinkedBlockingQueue<>();
	public volatile String terminal_type, devname;
	public final AtomicInteger nops = new AtomicInteger(), ended_links = new AtomicInteger();

	public Host(int port, boolean tls, int codepage) throws Exception {
		ebcdic = Charset.forName(String.format("IBM%03d", codepage));
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		if (tls) {
			server = tls_context().getServerSocketFactory().createServerSocket(port, 50, lo);
		} else {
			server = new ServerSocket(port, 50, lo);
		}
		Thread t = new Thread(this::accept, "tn5250host-accept");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The self-signed certificate served with --tls (null without). */
	public X509Certificate certificate() {
		return cert;
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket s : links)
			drop(s);
	}

	private SSLContext tls_context() throws Exception {
		Path dir = Files.createTempDirectory("tn5250host");
		Path ks = dir.resolve("host.p12");
		char[] pw = "tn5250host".toCharArray();
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", "host", "-keyalg", "EC", "-groupname", "secp256r1",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", new String(pw))
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
			KeyStore k = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(ks)) {
				k.load(in, pw);
			}
			cert = (X509Certificate) k.getCertificate("host");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(k, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} finally {
			Files.deleteIfExists(ks);
			Files.deleteIfExists(dir);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				links.add(s);
				Thread t = new Thread(new Link(s), "tn5250host-link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void drop(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** One terminal connection. */
	private class Link implements Runnable {
		final Socket s;
		OutputStream out;
		boolean wide, will_eor, do_eor, will_bin, do_bin, queried;

		Link(Socket s) {
			this.s = s;
		}

		@Override
		public void run() {
			try {
				InputStream in = new BufferedInputStream(s.getInputStream());
				out = s.getOutputStream();
				send_raw(IAC, DO, NEW_ENVIRON);
				ByteArrayOutputStream rec = new ByteArrayOutputStream();
				while (!s.isClosed()) {
					int b = in.read();
					if (b < 0)
						break;
					if (b != IAC) {
						rec.write(b);
						continue;
					}
					int c = in.read();
					if (c == IAC) {
						rec.write(IAC);
					} else if (c == EOR) {
						record(rec.toByteArray());
						rec.reset();
					} else if (c == NOP) {
						nops.incrementAndGet();
					} else if (c == DO || c == DONT || c == WILL || c == WONT) {
						option(c, in.read());
					} else if (c == SB) {
						subnegotiation(in);
					} else if (c < 0) {
						break;
					}
				}
			} catch (IOException e) {
				// the link ended
			} finally {
				drop(s);
				links.remove(s);
				ended_links.incrementAndGet();
			}
		}

		void option(int verb, int opt) throws IOException {
			if (opt == NEW_ENVIRON && verb == WILL)
				send_raw(IAC, SB, NEW_ENVIRON, SEND, USERVAR, 'D', 'E', 'V', 'N', 'A', 'M', 'E', IAC, SE);
			else if (opt == NEW_ENVIRON && verb == WONT)
				send_raw(IAC, DO, TTYPE);
			else if (opt == TTYPE && verb == WILL)
				send_raw(IAC, SB, TTYPE, SEND, IAC, SE);
			else if (opt == TTYPE && verb == WONT)
				drop(s); // a 5250 host needs the terminal type
			else if (opt == OPT_EOR) {
				will_eor |= verb == WILL;
				do_eor |= verb == DO;
			} else if (opt == BINARY) {
				will_bin |= verb == WILL;
				do_bin |= verb == DO;
			}
			if (!queried && will_eor && do_eor && will_bin && do_bin) {
				queried = true;
				// 5250 Query: Write Structured Field, class D9, type 70
				send_record(new byte[] { 4, (byte) 0xf3, 0, 5, (byte) 0xd9, 0x70, 0 });
			}
		}

		void subnegotiation(InputStream in) throws IOException {
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			for (;;) {
				int b = in.read();
				if (b < 0)
					throw new IOException("end in subnegotiation");
				if (b == IAC) {
					b = in.read();
					if (b == SE)
						break;
				}
				sb.write(b);
			}
			byte[] d = sb.toByteArray();
			if (d.length < 2 || d[1] != IS)
				return;
			if (d[0] == NEW_ENVIRON) {
				// VAR/USERVAR name VALUE value ...
				String name = null;
				StringBuilder cur = new StringBuilder();
				int kind = -1;
				for (int i = 2; i <= d.length; i++) {
					int b = i < d.length ? d[i] & 0xff : VAR;
					if (b == ESC && i + 1 < d.length) {
						cur.append((char) (d[++i] & 0xff));
					} else if (b == VAR || b == USERVAR || b == VALUE) {
						if (kind == VALUE && "DEVNAME".equals(name))
							devname = cur.toString();
						if (kind == VAR || kind == USERVAR)
							name = cur.toString();
						kind = b;
						cur.setLength(0);
					} else {
						cur.append((char) b);
					}
				}
				send_raw(IAC, DO, TTYPE);
			} else if (d[0] == TTYPE) {
				terminal_type = new String(d, 2, d.length - 2, StandardCharsets.US_ASCII);
				// Only IBM-3477-FC gets 27x132 here; a real IBM i host also serves other wide
				// types, such as IBM-3477-FG, at 27x132.
				wide = terminal_type.equals("IBM-3477-FC");
				send_raw(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
			}
		}

		void record(byte[] r) throws IOException {
			if (r.length < 10)
				return;
			Input in = r.length >= 13 ? new Input(r[10] & 0xff, r[11] & 0xff, r[12] & 0xff) : new Input(0, 0, 0);
			if (in.aid == AID_QUERY) {
				// Any query reply gets the sign-on screen; the device data in it is not read,
				// unlike on a real host.
				send_record(sign_on());
				return;
			}
			for (int i = 13; i < r.length;) {
				if (r[i] != 0x11 || i + 2 >= r.length) {
					i++;
					continue;
				}
				int start = i + 3, end = start;
				while (end < r.length && r[end] != 0x11)
					end++;
				byte[] data = new byte[end - start];
				System.arraycopy(r, start, data, 0, data.length);
				in.fields.add(new Field(r[i + 1] & 0xff, r[i + 2] & 0xff, data, ebcdic));
				i = end;
			}
			inputs.add(in);
			// Every input but F3 gets the echo screen; no user or password is checked, unlike a
			// real IBM i sign-on.
			if (in.aid == AID_F3)
				drop(s); // Exit: sign off, the link ends
			else if (r.length >= 13)
				send_record(echo(in));
		}

		byte[] sign_on() {
			Screen sc = new Screen(wide);
			sc.text(1, 36, 0x22, "Sign On");
			sc.text(3, 17, 0x20, "Code page  . . . . . . . . . . :   " + ebcdic.name());
			if (ebcdic.newEncoder().canEncode("ÆØÅ"))
				sc.text(4, 17, 0x20, "National . . . . . . . . . . . :   ÆØÅ");
			sc.text(6, 17, 0x20, "User . . . . . . . . . . . . . .");
			sc.field(6, 52, 0x20, 0x24, 10);
			sc.text(7, 17, 0x20, "Password . . . . . . . . . . . .");
			sc.field(7, 52, 0x00, 0x27, 10);
			return sc.done();
		}

		byte[] echo(Input in) {
			Screen sc = new Screen(wide);
			sc.text(1, 36, 0x22, "Echo");
			sc.text(3, 2, 0x20, String.format("AID %02X cursor %d,%d", in.aid, in.row, in.col));
			int row = 4;
			for (Field f : in.fields)
				if (row < 15)
					sc.text(row++, 2, 0x20, "Field " + f.row + "," + f.col + ": " + f.text.replace('\0', ' '));
			sc.text(16, 2, 0x20, "Input  . . . . .");
			sc.field(16, 20, 0x00, 0x24, 20);
			return sc.done();
		}

		/** A 5250 record: Clear Unit, Write To Display with the given orders, Read MDT Fields. */
		class Screen {
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final int rows;

			Screen(boolean wide) {
				rows = wide ? 27 : 24;
				b.write(4);
				b.write(wide ? 0x20 : 0x40); // Clear Unit (Alternate for 27x132)
				b.write(4);
				b.write(0x11); // Write To Display, CC1 0, CC2 unlock keyboard
				b.write(0);
				b.write(0x08);
				b.writeBytes(new byte[] { 1, 7, 0, 0, 0, (byte) rows, 0, 0, 0 }); // Start Of Header
			}

			void sba(int row, int col) {
				b.writeBytes(new byte[] { 0x11, (byte) row, (byte) col });
			}

			void text(int row, int col, int attr, String s) {
				sba(row, col);
				b.write(attr);
				b.writeBytes(s.getBytes(ebcdic));
				b.write(0x20);
			}

			/** Start Of Field at row,col (its attribute cell); the field follows it. */
			void field(int row, int col, int ffw2, int attr, int len) {
				sba(row, col);
				b.writeBytes(new byte[] { 0x1d, 0x40, (byte) ffw2, (byte) attr, (byte) (len >> 8), (byte) len });
			}

			byte[] done() {
				text(rows, 2, 0x20, "F3=Exit   F12=Cancel");
				if (wide)
					text(27, 110, 0x22, "27x132");
				b.writeBytes(new byte[] { 4, 0x52, 0, 0 }); // Read MDT Fields
				return b.toByteArray();
			}
		}

		/** Sends 5250 data after the record header (Put/Get), IACs doubled, IAC EOR at the end. */
		void send_record(byte[] data) throws IOException {
			int len = data.length + 10;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] head = { (byte) (len >> 8), (byte) len, 0x12, (byte) 0xa0, 0, 0, 4, 0, 0, 3 };
			for (byte[] part : new byte[][] { head, data })
				for (byte x : part) {
					o.write(x);
					if ((x & 0xff) == IAC)
						o.write(IAC);
				}
			o.write(IAC);
			o.write(EOR);
			write(o.toByteArray());
		}

		void send_raw(int... v) throws IOException {
			byte[] d = new byte[v.length];
			for (int i = 0; i < v.length; i++)
				d[i] = (byte) v[i];
			write(d);
		}

		synchronized void write(byte[] d) throws IOException {
			out.write(d);
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("tn5250host.port", 0);
		int codepage = Integer.getInteger("tn5250host.codepage", 37);
		boolean tls = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--tls"))
				tls = true;
			else if (args[i].equals("--codepage"))
				codepage = Integer.parseInt(args[++i]);
			else
				port = Integer.parseInt(args[i]);
		}
		Host h = new Host(port, tls, codepage);
		System.out.println("TN5250 host stand-in on 127.0.0.1:" + h.port() + (tls ? " (TLS)" : ""));
		Thread.currentThread().join();
	}
}
