package dk.jalvilio.tn5250;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal state held per instance: screen and help buffers, the field format table, cursor and
 * keyboard-lock flags, and the key and AID code sets. The EBCDIC tables are static, so every
 * instance shares them.
 */
public class tnvt {
	private MySessionActivity tn5250_main;
	public Canvas mycanvas;
	// keystrokes typed ahead while the keyboard is locked
	public List<ahead_data> ahead_list = new ArrayList<>();
	/**
	 * Fixed at 133 entries, independent of WIDTH5250 and HEIGHT5250, which can change at run time.
	 */
	private int[] display_help = new int[133];
	private tnvid vram;

    /**
     * Plain holder with public mutable fields and no checks on its values; each element of
     * ahead_list is one of these.
     */
    static class ahead_data {
	    public boolean shift;
	    public int key;
	    public int fkey;
    }

	private byte[] response_data;
	
    public int bmp_width;
    public int real_bmp_width;
    public int bmp_height;
    public int real_bmp_height;
    
	public Paint textPaint;
    public int charWidth;
    public int charHeight;
    public int charAscent;
    public int charDescent;
	
    /**
     * Blank finals: Java requires every constructor to assign each of these exactly once, and they
     * cannot change afterwards. The same holds for every final int below.
     */
    private final int MAX_FORMATS;
    private final int TN_HEADER;
    
	/**
	 * Parallel arrays sharing the ft_ prefix. Keep them the same length, and change, clear or move
	 * a slot in all of them together, or one field's data ends up split across slots.
	 */
	private boolean[] ft_used;
	private int[] ft_address;
	private int[] ft_format;
	private int[] ft_length;
	private int[] ft_control;
	private int[] ft_control2;
	private boolean[] ft_adjusted_flag;
	private boolean[] ft_virgin;
	
	boolean numeric_bug;
	
	private int read_cc1;
	private int read_cc2;
	private int soh_data;
	private int aidkey;
	private boolean prog_error;
	private int prog_error_index;
	public boolean alternate;
	private boolean insert_mode;
	private String lastkey_name;
	public boolean keyboard_open;
	private boolean cursor_blink_mode;
	public boolean keyboard_bug;
	public boolean keyboard_bug_fer;
	private boolean last_adr_1_0;

	/**
	 * Public and mutable, so other classes can change the screen size without going through this
	 * class.
	 */
	public int WIDTH5250;
	public int HEIGHT5250;
	/**
	 * Unlike MAXX5250SIZE, this is not final and can change after construction.
	 */
	private int X5250SIZE;
	
	/**
	 * Public as well; code that writes the cursor from outside should keep it within WIDTH5250 and
	 * HEIGHT5250.
	 */
	public int cursor_y;
	public int cursor_x;
	private int cursor_ic_y;
	private int cursor_ic_x;
	private boolean ic_order_in_frame;
	
	private int mc_cursor_x;
	private int mc_cursor_y;
	private int help_line_pp;
	private boolean mc_flag;
	private int help_buffer_adr;
	
	private int buffer_adr;
	private boolean graphics_mode;
	private int[] display;	
	
	private int datasize;
	
	private int soh_pointer;
	private int read_waiting;
	
	private int[] read_buffer;
	
	private boolean host_invite;
	
	private boolean master_mdt;
	public boolean x_wait;
	public boolean pre_help_state;
	private int error_line_y;
	
	private boolean message_light;
	private boolean response;
	private int[] ebcdic_ascii;
	private int[] ascii_ebcdic;
	
	private byte[] help_line;

	private final int COLOR;
	private final int COLOR_BLUE;
	private final int COLOR_RED;
	private final int COLOR_PINK;
	private final int COLOR_GREEN;
	private final int COLOR_TURQ;
	private final int COLOR_YELLOW;
	private final int COLOR_WHITE;

	private final int REVERSE;
	private final int UNDERSCORE;
	private final int BLINK;
	private final int SEPARATOR;
	private final int NONDISPLAY;
	private final int DISPLAY_CURSOR;
	private final int MOUSE_REVERSE;
	private final int SCREEN_ATTR;
	private final int INPUT_AREA;
	
	private final int CMD_ESC;
	private final int CMD_WSF;
	private final int CMD_CLEAR_FORMAT_TABLE;
	private final int CMD_CLEAR_UNIT;
	private final int CMD_CLEAR_UNIT_ALT;
	private final int CMD_SAVE;
	private final int CMD_RESTORE;	
	private final int CMD_QUERY;
	private final int CMD_ROLL;
	private final int CMD_WRITE_ERROR;
	private final int CMD_IC;
	private final int CMD_MC;
	private final int CMD_WTD;
	private final int CMD_TD;
	private final int CMD_RA;
	private final int CMD_SBA;
	private final int CMD_SF;
	private final int CMD_15;
	private final int CMD_1F;
	private final int CMD_03;
	private final int CMD_2BYTE;
	private final int CMD_1BYTE;
	private final int CMD_SOH;
	private final int CMD_READ_NOW;
	private final int CMD_READ_INPUT;
	private final int CMD_READ_MDT;
	private final int CMD_READ_MDT_ALT;
	private final int CMD_READ_NOW_MDT_ALT;
	private final int CMD_READ_SCREEN;
	private final int CMD_GRAPHICS_END;
	private final int CMD_GRAPHICS_BEGIN;
	
	private final int TN_NONE;
	private final int TN_INVITE;
	private final int TN_OUTPUT;
	private final int TN_PUTGET;
	private final int TN_SAVE_SCREEN;
	private final int TN_RESTORE_SCREEN;
	private final int TN_READ_NOW;
	private final int TN_READ_SCREEN;
	private final int TN_CANCEL;
	private final int TN_LIGHT_ON;
	private final int TN_LIGHT_OFF;
	private final int TN_FLAG_ATN;
	private final int TN_FLAG_SRQ;
	private final int TN_FLAG_HELP;
	
	private final int F_MINUS;
	private final int F_PLUS;

	private final int BYPASS;
	private final int DUPENABLE;
	private final int MDT_BIT;
	private final int TYPE_MASK;

	private final int TYPE_ALPHA;
	private final int TYPE_NUMERIC;
	private final int TYPE_KATAKANA;
	
	private final int TYPE_DIGITS;
	
	private final int TYPE_MAGNETIC;
	private final int TYPE_SIGNED;
	
	private final int AUTOENTER;
	private final int FIELDEXIT;
	private final int MONOCASE;
	private final int MANDATORY;
	private final int MANDATORY_FILL;
	private final int RIGHT_ZERO;
	private final int RIGHT_BLANK;
	
	private final int ATTN;
	private final int SYSREQ;
	private int[] att_table;
	
	private final int MAXX5250SIZE;
	
	private final int READ_NONE;
	private final int READ_INPUT;
	private final int READ_MDT;
	private final int READ_MDT_ALT;
	
	/**
	 * Public so that code outside this class can name keys. The AID_ codes below are private and
	 * stay internal.
	 */
	public final int KEY_NEWLINE;
	public final int KEY_INSERT;
	public final int KEY_NEXT;
	public final int KEY_PREVIOUS;
	public final int KEY_LEFTDELETE;
	public final int KEY_ERASEINPUT;
	public final int KEY_DUP;
	public final int KEY_DELETE;
	public final int KEY_BEGIN;
	public final int KEY_END;
	public final int KEY_LAST;
	public final int KEY_FIELDEXITENTER;
	public final int KEY_FIELDEXIT;
	public final int KEY_RESET;
	public final int KEY_FIELD_MINUS;
	public final int KEY_FIELD_PLUS;
	public final int KEY_ATTN;
	public final int KEY_PRINT;
	public final int KEY_SYSREQ;
	public final int KEY_HELP;
	
	public final int KEY_F1;
	public final int KEY_F2;
	public final int KEY_F3;
	public final int KEY_F4;
	public final int KEY_F5;
	public final int KEY_F6;
	public final int KEY_F7;
	public final int KEY_F8;
	public final int KEY_F9;
	public final int KEY_F10;
	public final int KEY_F11;
	public final int KEY_F12;
	
	public final int KEY_F13;
	public final int KEY_F14;
	public final int KEY_F15;
	public final int KEY_F16;
	public final int KEY_F17;
	public final int KEY_F18;
	public final int KEY_F19;
	public final int KEY_F20;
	
	public final int KEY_F21;
	public final int KEY_F22;
	public final int KEY_F23;
	public final int KEY_F24;
	
	public final int KEY_ENTER;
	public final int KEY_CLEAR;
	public final int KEY_RECORD;
	public final int KEY_PGUP;
	public final int KEY_PGDN;
	
	private final int AID_PF1;
	private final int AID_PF2;
	private final int AID_PF3;
	private final int AID_PF4;
	private final int AID_PF5;
	private final int AID_PF6;
	private final int AID_PF7;
	private final int AID_PF8;
	private final int AID_PF9;
	private final int AID_PF10;
	private final int AID_PF11;
	private final int AID_PF12;
	
	private final int AID_PF13;
	private final int AID_PF14;
	private final int AID_PF15;
	private final int AID_PF16;
	private final int AID_PF17;
	private final int AID_PF18;
	private final int AID_PF19;
	private final int AID_PF20;
	private final int AID_PF21;
	private final int AID_PF22;
	private final int AID_PF23;
	private final int AID_PF24;
	
	private final int AID_CLEAR;
	private final int AID_HELP;
	private final int AID_PRINT;

	// EBCDIC code page tables: each entry is the EBCDIC byte in hex, then the
	// character as hex or as a literal; the list ends with null
	public static String[] ebcdic_277 = {
			"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 7d", "48 e7", "49 f1", "4a 23", "4b 2e", "4c 3c",
			"4d 28", "4e 2b", "4f 21", "50 26", "51 e9", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 80", "5b c5", "5c 2a",
			"5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 24", "68 c7", "69 d1", "6a f8", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 a6", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc", "79 60", "7a 3a", "7b c6", "7c d8",
			"7d 27", "7e 3d", "7f 22", "40 20", "80 @ ", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
			"8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ", "98 q ", "99 r ", "9a aa", "9b ba",
			"9c 7b", "9d b8", "9e 5b", "9f 5d", "a0 b5", "a1 fc", "a2 s ", "a3 t ", "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf",
			"ac d0", "ad dd", "ae fe", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
			"bc af", "bd a8", "be b4", "bf d7", "c0 e6", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ", "c8 H ", "c9 I ", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 e5", "d1 J ", "d2 K ", "d3 L ", "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb",
			"dc 7e", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
			"ec d6", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ", "f8 8 ", "f9 9 ", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	/**
	 * Every entry in these tables is exactly five characters: two hex digits for the EBCDIC byte,
	 * a space, then either two hex digits or one literal character padded with a space. Entries
	 * are not sorted (40 comes after 7f), so a lookup must not use the array position as the byte
	 * value. Several bytes share one target (00, 01, 40 and 41 all give 20), so a lookup from
	 * character back to EBCDIC finds more than one candidate. This table writes every target in
	 * hex.
	 */
	public static String[] ebcdic_274 = {
			"00 20", "01 20", "1c 2a", "1e 3b", "41 20", "42 e2", "43 e4", "44 e0", "45 e1", "46 e3", "47 e5", "48 e7",
			"49 f1", "4a 5b", "4b 2e", "4c 3c", "4d 28", "4e 2b", "4f 21", "50 26", "51 e9", "52 ea", "53 eb", "54 e8",
			"55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 5d", "5b 24", "5c 2a", "5d 29", "5e 3b", "5f 5e", "60 2d",
			"61 2f", "62 c2", "63 c4", "64 c0", "65 c1", "66 c3", "67 c5", "68 c7", "69 d1", "6a a6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 c9", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc",
			"79 60", "7a 3a", "7b 23", "7c 40", "7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 61", "82 62", "83 63",
			"84 64", "85 65", "86 66", "87 67", "88 68", "89 69", "8a ab", "8b bb", "8c f0", "8d fd", "8e de", "8f b1",
			"90 b0", "91 6a", "92 6b", "93 6c", "94 6d", "95 6e", "96 6f", "97 70", "98 71", "99 72", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 80", "a0 b5", "a1 7e", "a2 73", "a3 74", "a4 75", "a5 76", "a6 77", "a7 78",
			"a8 79", "a9 7a", "aa a1", "ab bf", "ac d0", "ad dd", "ae fe", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7",
			"b4 d7", "b5 a7", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c", "bc af", "bd a8", "be b4", "bf a9",
			"c0 7b", "c1 41", "c2 42", "c3 43", "c4 44", "c5 45", "c6 46", "c7 47", "c8 48", "c9 49", "ca ad", "cb f4",
			"cc f6", "cd f2", "ce f3", "cf f5", "d0 7d", "d1 4a", "d2 4b", "d3 4c", "d4 4d", "d5 4e", "d6 4f", "d7 50",
			"d8 51", "d9 52", "da b9", "db fb", "dc fc", "dd f9", "de fa", "df ff", "e0 5c", "e1 f7", "e2 53", "e3 54",
			"e4 55", "e5 56", "e6 57", "e7 58", "e8 59", "e9 5a", "ea b2", "eb d4", "ec d6", "ed d2", "ee d3", "ef d5",
			"f0 30", "f1 31", "f2 32", "f3 33", "f4 34", "f5 35", "f6 36", "f7 37", "f8 38", "f9 39", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };

	/**
	 * Mixes hex and literal targets. The escaped quote in the 7f entry is one character once
	 * compiled, so that entry still keeps the five-character layout. 1c and 5c both give the
	 * literal asterisk, so the reverse direction again has duplicates.
	 */
	public static String[] ebcdic_870 = {
			"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 e4", "44 fe", "45 e1", "46 e3", "47 e8", "48 e7", "49 e6", "4a [ ", "4b 2e", "4c < ", 
			"4d ( ", "4e + ", "4f ! ", "50 & ", "51 e9", "52 ea", "53 eb", "54 f9", "55 ed", "56 ee", "57 be", "58 e5", "59 df", "5a ] ", "5b $ ", "5c * ", 
			"5d ) ", "5e ; ", "5f 5e", "60 - ", "61 / ", "62 c2", "63 c4", "64 93", "65 c1", "66 c3", "67 c8", "68 c7", "69 c6", "6a a6", "6b 2c", "6c % ", 
			"6d _ ", "6e > ", "6f ? ", "70 a1", "71 c9", "72 ca", "73 cb", "74 d9", "75 cd", "76 ce", "77 bc", "78 c5", "79 60", "7a : ", "7b # ", "7c @ ", 
			"7d ' ", "7e = ", "7f \" ", "40 20", "80 a2", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a 9c", "8b f2",
			"8c f0", "8d fd", "8e f8", "8f ba", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ", "98 q ", "99 r ", "9a b3", "9b f1",
			"9c 9a", "9d b8", "9e b2", "9f 80", "a0 b9", "a1 7e", "a2 s ", "a3 t ", "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa 8c", "ab d2",
			"ac d0", "ad dd", "ae d8", "af aa", "b0 ff", "b1 a5", "b2 bf", "b3 de", "b4 af", "b5 a7", "b6 9e", "b7 9f", "b8 8e", "b9 8f", "ba a3", "bb d1",
			"bc 8a", "bd a8", "be b4", "bf d7", "c0 7b", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ", "c8 H ", "c9 I ", "ca ad", "cb f4",
			"cc f6", "cd e0", "ce f3", "cf f5", "d0 7d", "d1 J ", "d2 K ", "d3 L ", "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da cc", "db fb",
			"dc fc", "dd 9d", "de fa", "df ec", "e0 5c", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea ef", "eb d4",
			"ec d6", "ed c0", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ", "f8 8 ", "f9 9 ", "fa cf", "fb db",
			"fc dc", "fd 8d", "fe da", "ff a0", null };

	/**
	 * Same five-character layout, null end and unsorted order as the tables above. Any new table
	 * must follow this layout too.
	 */
	public static String[] ebcdic_278 = {
			"00 20", "01 20", "1c * ", "1e ; ", "41 20", "42 e2", "43 7b", "44 e0", "45 e1", "46 e3", "47 7d", "48 e7", "49 f1", "4a a7", "4b 2e", "4c 3c",
			"4d 28", "4e 2b", "4f 21", "50 26", "51 60", "52 ea", "53 eb", "54 e8", "55 ed", "56 ee", "57 ef", "58 ec", "59 df", "5a 80", "5b c5", "5c 2a",
			"5d 29", "5e 3b", "5f 5e", "60 2d", "61 2f", "62 c2", "63 23", "64 c0", "65 c1", "66 c3", "67 24", "68 c7", "69 d1", "6a f6", "6b 2c", "6c 25",
			"6d 5f", "6e 3e", "6f 3f", "70 f8", "71 5c", "72 ca", "73 cb", "74 c8", "75 cd", "76 ce", "77 cf", "78 cc", "79 e9", "7a 3a", "7b c4", "7c d6",
			"7d 27", "7e 3d", "7f 22", "40 20", "80 d8", "81 a ", "82 b ", "83 c ", "84 d ", "85 e ", "86 f ", "87 g ", "88 h ", "89 i ", "8a ab", "8b bb",
			"8c f0", "8d fd", "8e de", "8f b1", "90 b0", "91 j ", "92 k ", "93 l ", "94 m ", "95 n ", "96 o ", "97 p ", "98 q ", "99 r ", "9a aa", "9b ba",
			"9c e6", "9d b8", "9e c6", "9f 5d", "a0 b5", "a1 fc", "a2 s ", "a3 t ", "a4 u ", "a5 v ", "a6 w ", "a7 x ", "a8 y ", "a9 z ", "aa a1", "ab bf",
			"ac d0", "ad dd", "ae fe", "af ae", "b0 a2", "b1 a3", "b2 a5", "b3 b7", "b4 a9", "b5 5b", "b6 b6", "b7 bc", "b8 bd", "b9 be", "ba ac", "bb 7c",
			"bc af", "bd a8", "be b4", "bf d7", "c0 e4", "c1 A ", "c2 B ", "c3 C ", "c4 D ", "c5 E ", "c6 F ", "c7 G ", "c8 H ", "c9 I ", "ca ad", "cb f4",
			"cc a6", "cd f2", "ce f3", "cf f5", "d0 e5", "d1 J ", "d2 K ", "d3 L ", "d4 M ", "d5 N ", "d6 O ", "d7 P ", "d8 Q ", "d9 R ", "da b9", "db fb",
			"dc 7e", "dd f9", "de fa", "df ff", "e0 c9", "e1 f7", "e2 S ", "e3 T ", "e4 U ", "e5 V ", "e6 W ", "e7 X ", "e8 Y ", "e9 Z ", "ea b2", "eb d4",
			"ec 40", "ed d2", "ee d3", "ef d5", "f0 0 ", "f1 1 ", "f2 2 ", "f3 3 ", "f4 4 ", "f5 5 ", "f6 6 ", "f7 7 ", "f8 8 ", "f9 9 ", "fa b3", "fb db",
			"fc dc", "fd d9", "fe da", "ff a0", null };	
}
