/*
 * Holds the terminal screen as a grid of int cells. Each cell packs a character in its low byte, a
 * 3-bit colour at bits 16–18 and display flags at bits 20–29. init must run first because it
 * allocates vram. The methods that write cells set that row's d_status flag, so only changed rows
 * need redrawing. makehotspots tags function-key labels and web addresses with the HOTSPOT bit.
 */
package dk.jalvilio.tn5250;

public class tnvid {
	/**
	 * Mask over the three colour bits; COLOR_BLUE through COLOR_WHITE are the codes 1 to 7 inside
	 * it.
	 */
	public final int COLOR = 0x070000;
	public final int COLOR_BLUE = 0x01 << 16;
	public final int COLOR_RED = 0x02 << 16;
	public final int COLOR_PINK = 0x03 << 16;
	public final int COLOR_GREEN = 0x04 << 16;
	public final int COLOR_TURQ = 0x05 << 16;
	public final int COLOR_YELLOW = 0x06 << 16;
	public final int COLOR_WHITE = 0x07 << 16;

	public final int REVERSE = 0x01 << 20;
	public final int UNDERSCORE = 0x01 << 21;
	public final int BLINK = 0x01 << 22;
	public final int SEPARATOR = 0x01 << 23; // Field outlined
	public final int NONDISPLAY = 0x01 << 24;
	public final int DISPLAY_CURSOR = 0x01 << 25;
	public final int MOUSE_REVERSE = 0x01 << 26;
	public final int SCREEN_ATTR = 0x01 << 27;
	public final int INPUT_AREA = 0x01 << 28; // Text on black background
	public final int HOTSPOT = 0x01 << 29;

	/**
	 * Active screen size; the arrays are sized for VRAM_MAX_Y rows and MAXWIDTH columns, so HEIGHT
	 * must stay at or below 27 and WIDTH at or below 132.
	 */
	public int HEIGHT = 24;
	public int WIDTH = 80;
	private final int MAXWIDTH = 132;
	private int VRAM_MAX_Y = 27;
	/**
	 * Indexed [row][column] starting at 1; row 0 and column 0 are allocated but never filled.
	 */
	public int[][] vram;
	private static final boolean DEBUG = false; // Set to true to enable logging
	// Per-row flag: row changed and must be redrawn
	public boolean[] d_status = new boolean[VRAM_MAX_Y + 1];

	private int[] vram_empty;

	/**
	 * Allocates the grid and fills every usable cell with a space (0x20) carrying no attributes,
	 * then marks all rows dirty.
	 */
	public void init() {
		vram = new int[VRAM_MAX_Y + 1][MAXWIDTH + 1];

		for (int i = 1; i <= VRAM_MAX_Y; i++) {
			for (int j = 1; j <= MAXWIDTH; j++) {
				vram[i][j] = 0x20;
			}
		}
		vram_empty = new int[MAXWIDTH + 1];
		for (int j = 1; j <= MAXWIDTH; j++) {
			vram_empty[j] = 0x20;
		}
		for (int i = 1; i <= VRAM_MAX_Y; i++)
			d_status[i] = true;
	}

	public void clear_screen() {
		for (int i = 1; i <= VRAM_MAX_Y; i++) {
			for (int j = 1; j <= MAXWIDTH; j++) {
				vram[i][j] = 0x20;
			}
		}
		for (int j = 1; j <= MAXWIDTH; j++) {
			vram_empty[j] = 0x20;
		}
		for (int i = 1; i <= VRAM_MAX_Y; i++)
			d_status[i] = true;
	}

	/**
	 * Scans only the active HEIGHT by WIDTH area. Each row holding a BLINK cell is marked dirty so
	 * it is redrawn, and setting j to 999 ends that row's scan after the first hit.
	 */
	public boolean blink_in_use() {
		boolean found = false;
		for (int i = 1; i <= HEIGHT; i++) {
			for (int j = 1; j <= WIDTH; j++) {
				if ((vram[i][j] & BLINK) == BLINK) {
					d_status[i] = true;
					j = 999;
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Stores the value as given (character plus attribute bits) without a bounds check; y and x
	 * are 1-based.
	 */
	public void rawwrite(int uc, int y, int x) {
		vram[y][x] = uc;
		d_status[y] = true;
	}

	public void scroll_up() {
		for (int i = 1; i < HEIGHT; i++) {
			// Each row takes the contents of the row below it; the bottom row is then cleared to
			// spaces, and every row is marked dirty.
			System.arraycopy(vram[i + 1], 1, vram[i], 1, WIDTH);
			d_status[i] = true;
		}
		// The cleared bottom row holds plain spaces with no attribute bits.
		for (int j = 1; j <= WIDTH; j++)
			vram[HEIGHT][j] = 0x20;
		d_status[HEIGHT] = true;
	}

	/**
	 * Returns the live row array, so writes through it reach vram but do not set d_status.
	 */
	public int[] read_line(int row) {
		return vram[row];
	}

	public int read(int row, int col) {
		return vram[row][col];
	}

	public void makehotspots() {
		for (int row = 1; row <= HEIGHT; row++) {
			// Stops at WIDTH-3 so that reading i+3 stays inside the active width.
			for (int i = 1; i <= (WIDTH - 3); i++) {
				byte ch0, ch1, ch2, ch3, ch4, ch5;
				ch0 = (byte) (vram[row][i] & 0xff); // F
				ch1 = (byte) (vram[row][i + 1] & 0xff); // 0..9
				ch2 = (byte) (vram[row][i + 2] & 0xff); // =
				ch3 = (byte) (vram[row][i + 3] & 0xff); // ignore
				// Fn=
				if (ch0 == 'F') {
					// "F" followed by a digit and "=" (F1=), or by two digits and "=" (F12=),
					// qualifies; for "F12=Cancel" the F, 1 and 2 are marked but the "=" is not.
					if (ch1 >= '0' && ch1 <= '9') {
						if (ch2 == '='
								|| (ch3 == '=' && ch2 >= '0' && ch2 <= '9')) {
							// Bits are set only when missing, so calling this again does not mark
							// already tagged rows dirty.
							if ((vram[row][i] & HOTSPOT) != HOTSPOT) {
								vram[row][i] |= HOTSPOT;
								d_status[row] = true;
							}
							if ((vram[row][i + 1] & HOTSPOT) != HOTSPOT) {
								vram[row][i + 1] |= HOTSPOT;
								d_status[row] = true;
							}
							if (ch2 <= WIDTH && ch2 >= '0' && ch2 <= '9') {
								if ((vram[row][i + 2] & HOTSPOT) != HOTSPOT) {
									vram[row][i + 2] |= HOTSPOT;
									d_status[row] = true;
								}
							}
						}
					}
				}

				// Near the right edge the fifth and sixth characters become 0 and are left out of
				// the lowercase string.
				if (i <= (WIDTH - 4))
					ch4 = (byte) (vram[row][i + 4] & 0xff);
				else
					ch4 = 0;
				if (i <= (WIDTH - 5))
					ch5 = (byte) (vram[row][i + 5] & 0xff);
				else
					ch5 = 0;

				String st = "";
				st += Character.toLowerCase((char) ch0);
				st += Character.toLowerCase((char) ch1);
				st += Character.toLowerCase((char) ch2);
				st += Character.toLowerCase((char) ch3);
				if (ch4 != 0)
					st += Character.toLowerCase((char) ch4);
				if (ch5 != 0)
					st += Character.toLowerCase((char) ch5);

				// A match tags cells from i rightwards until a space, or until column WIDTH-1, the
				// last index the loop reads.
				if (st.startsWith("http:") || st.startsWith("www.")
						|| st.startsWith("https:")) {
					int j = 0;
					while ((i + j) < WIDTH) {
						if ((vram[row][i + j] & 0xff) == 0x20)
							break;
						if ((vram[row][i + j] & HOTSPOT) != HOTSPOT) {
							vram[row][i + j] |= HOTSPOT;
							d_status[row] = true;
						}
						j++;
					}
				}
			}
		}
	}

}
