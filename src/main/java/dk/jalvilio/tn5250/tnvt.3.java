package dk.jalvilio.tn5250;

import java.util.ArrayList;
import java.util.List;

public class tnvt {

    private MySessionActivity tn5250_main;
    private tnvid vram;
    public List<ahead_data> ahead_list = new ArrayList();
    public int WIDTH5250;
    public int HEIGHT5250;
    private int[] display_help = new int[133];
    private int X5250SIZE;
    private boolean ft_used[];
    private int ft_address[];
    private int ft_control[];
    private int ft_control2[];
    private int ft_format[];
    private int ft_length[];
    private int buffer_adr;
    private int display[];
    private int read_waiting;
    private int read_buffer[];
    private boolean master_mdt;
    public boolean x_wait;
    private int error_line_y;
    private boolean message_light;
    private boolean response;
    private int ebcdic_ascii[];
    private int ascii_ebcdic[];
    public int cursor_x;
    public int cursor_y;
    private int cursor_ic_y;
    private int cursor_ic_x;
    private boolean insert_mode;
    private String lastkey_name;
    private boolean mc_flag;
    private int mc_cursor_x;
    private int mc_cursor_y;
    private boolean prog_error;
    private int soh_data;
    private int aidkey;
    private int read_cc1;
    private int read_cc2;
    public boolean keyboard_open;
    public boolean keyboard_bug;
    public boolean keyboard_bug_fer;
    public boolean beepon;
    public boolean beepon2;
    public boolean pre_help_state;
    private byte response_data[];

    private void new_screen_size(int h) {

        vram.HEIGHT = h;
        HEIGHT5250 = h;
        // 27 rows select the 132-column size; every other height gets 80 columns.
        if (h == 27) {
            WIDTH5250 = 132;
        } else {
            WIDTH5250 = 80;
        }
        vram.WIDTH = WIDTH5250;
        X5250SIZE = WIDTH5250 * HEIGHT5250;

        // Clears the full 27x132 buffer, not just the new size, so no cells of a larger earlier
        // screen remain.
        for (int i = 0; i < (132 * 27); i++) {
            display[i] = 0;
        }
        for (int i = 0; i < 300; i++) {
            ft_used[i] = false;
        }

        // The error line defaults to the last row, and all cursors are 1-based.
        error_line_y = HEIGHT5250;
        cursor_ic_x = 1;
        cursor_ic_y = 1;
        mc_cursor_x = 1;
        mc_cursor_y = 1;
        mc_flag = false;
        cursor_x = 1;
        cursor_y = 1;

        make_bmp_and_font();

        if (!myconfig.param_fixedfont) {
            tn5250_main.terminal.zoom_factor = 8;
        }
    }

    // Parses one table line: two hex digits for the EBCDIC code, a separator,
    // then either two hex digits or a single literal character for the ASCII code.
    public void save_ebcdic(String s) {
        int i, o;
        int l1, l2;

        l1 = s.length();
        if (l1 < 4) {
            return;
        }

        i = to_int(s.charAt(0)) * 16;
        l2 = to_int(s.charAt(1));
        i += l2;

        // Two hex digits are taken only when a fifth char exists and is not a space. "C1 41" and
        // "C1 A" both map 0xC1 to 65.
        if ((l1 > 4) && (s.charAt(4) != ' ')) {
            o = to_int(s.charAt(3)) * 16;
            l2 = to_int(s.charAt(4));
            o += l2;
        } else {
            o = s.charAt(3);
        }

        // Both directions are set, and a later line for the same code overwrites the earlier one.
        ebcdic_ascii[i] = o;
        ascii_ebcdic[o] = i;
    }

    public void reset_ebcdic() {
        // Unmapped codes fall back to space in each set: 32 in ASCII and 0x40 in EBCDIC.
        for (int i = 0; i < 256; i++) {
            ebcdic_ascii[i] = 32;
            ascii_ebcdic[i] = 64;
        }
    }

    public void load_ebcdic_file(String es[]) {
        // reset to defaults and reread all entries; the list ends at a null entry
        reset_ebcdic();

        int i = 0;
        String s;
        while ((s = es[i]) != null) {
            if (s == null) {
                return;
            }
            // Lines of one char or less and lines starting with '#' are skipped.
            if ((s != null) && (s.length() > 1)) {
                if (s.charAt(0) != '#') {
                    save_ebcdic(s);
                }
            }
            i++;
        }

    }

    public int to_ascii(int ebcd) {
        // Masking lets a sign-extended byte index the table.
        return (ebcdic_ascii[ebcd & 0xff]);
    }

    private int to_ebcdic(int asci) {
        // 28 bypasses the table and is passed through unchanged.
        if (asci == 28) {
            return (28);
        }
        return (ascii_ebcdic[asci & 0xff]);
    }

    public boolean has_statusline_data() {
        boolean xw2 = x_wait;
        if (!keyboard_open) {
            xw2 = true;
        }
        if (keyboard_bug_fer) {
            xw2 = true;
        }
        if (keyboard_bug) {
            xw2 = true;
        }
        if (pre_help_state) {
            xw2 = true;
        }
        // A program error always counts, even with the keyboard open and no wait.
        if (prog_error) {
            return (true);
        }
        return (xw2);
    }

    public String getdisp25(boolean connected) {
        String disp25 = "";
        if (!connected) {
            disp25 += "OFFLINE ";
            return (disp25);
        }
        // Beep flags are cleared once their condition ends, so the bell sounds once per X-ERROR or
        // X-HELP occurrence.
        if (beepon) {
            if (!keyboard_bug) {
                beepon = false;
            } // Reset beep state..  
        }
        if (beepon2) {
            if (!pre_help_state) {
                beepon2 = false;
            }
        }

        if (myconfig.hostary[myconfig.param_my_session].use_ssl) {

            disp25 += (String.valueOf(myconfig.current_ssl) + " " + (int) (cursor_y) + " " + (int) (cursor_x));
        } else {
            disp25 += ((int) (cursor_y) + " " + (int) (cursor_x));
        }

        // X-WAIT takes precedence over LOCK, X-FER, X-ERROR and X-HELP. In that branch X-HELP
        // shows without a bell.
        if (!x_wait) {

            if (keyboard_open == false) {

                if (ahead_list.size() > 0) {
                    disp25 += (" LOCK(" + ahead_list.size() + ")");
                } else {
                    disp25 += " LOCK";
                }

            } else {

                if (keyboard_bug_fer == true) {
                    disp25 += " X-FER (f+- required)";
                } else {
                    if (keyboard_bug) {
                        disp25 += " X-ERROR";
                        if (!beepon) {
                            beepon = true;
                            if (myconfig.param_xerror) {
                                tn5250_main.mybell(false);
                            }
                        }
                    } else {
                        if (pre_help_state) {
                            disp25 += " X-HELP";
                            if (!beepon2) {
                                beepon2 = true;
                                if (myconfig.param_xerror) {
                                    tn5250_main.mybell(false);
                                }
                            }
                        }
                    }
                }
            }

        } else {
            if (pre_help_state) {
                disp25 += " X-HELP";
            } else {
                if (ahead_list.size() > 0) {
                    disp25 += (" X-WAIT(" + ahead_list.size() + ")");
                } else {
                    disp25 += " X-WAIT";
                }
            }
        }

        if (insert_mode) {
            disp25 += " INS";
        }
        if (message_light) {
            disp25 += " M";
        }
        if (x_wait) {
            if (lastkey_name != null) {
                // only shown while x-wait is set.
                disp25 += " " + lastkey_name;
            }
        }
        if (prog_error) {
            disp25 += " X-PROG ERROR";
            // Cleared after it is shown, so X-PROG ERROR appears in one status line only.
            prog_error = false;
        }

        if (myconfig.is_lite2) {
            disp25 = "LITE VERSION " + disp25;
        }

        return (disp25);
    }

    // Writes a character, or an attribute followed by a filler cell, at buffer_adr,
    // wrapping at the end of the screen.
    private void save_normal_data(int attrib, int c) {
        // Plain chars 32-63 with no attribute are stored in bits 16-23 with bit 27 set.
        if ((attrib == 0) && ((c >= 32) && (c <= 63))) {
            display[buffer_adr] = (int) ((int) (c) << (int) (16) | (((int) (134217728))));
            buffer_adr = (int) (buffer_adr + 1);
            if (buffer_adr >= X5250SIZE) {
                buffer_adr = 0;
            }
        } else {
            // Either Attrib or Char
            if (attrib > 0) {
                // An attribute uses two cells: attribute<<8 plus c, then a 0xffff filler. At the
                // last cell the filler wraps to cell 0.
                display[buffer_adr] = (int) (((int) (attrib) << (int) (8)) + (c));
                buffer_adr = (int) (buffer_adr + 1);
                if (buffer_adr >= X5250SIZE) {
                    buffer_adr = 0;
                }
                display[buffer_adr] = 0xffff;
                buffer_adr = (int) (buffer_adr + 1);
                if (buffer_adr >= X5250SIZE) {
                    buffer_adr = 0;
                }
            } else {
                display[buffer_adr] = (int) (c);
                buffer_adr = (int) (buffer_adr + 1);
                if (buffer_adr >= X5250SIZE) {
                    buffer_adr = 0;
                }
            }
        }
    }

    private void do_read(int type) {

        int i, i2;

        tn5250_main.disp25 = true;
        aidkey = type;
        // Types 246, 2 and 4 return before the keyboard is locked and before the pending cc1/cc2
        // are applied.
        if (type == 246) {
            make_tnheader(3, 3, 0);
            response_data[10] = (byte) cursor_y;
            response_data[11] = (byte) cursor_x;
            response_data[12] = (byte) type;
            return;
        }
        if (type == 2) {
            make_tnheader(0, 0, 0x40);
            return;
        }
        if (type == 4) {
            make_tnheader(0, 0, 0x04);
            return;
        }

        if (type == 243) // help key
        {
            if (pre_help_state) {
                make_tnheader(2, 3, 0x01);

                // The error code comes from the low nibble of cells 2-5 of the error line, packed
                // two per byte: nibbles 0,0,1,2 give 0x00 0x12.
                i = display[cursor_to_adr(2, this.error_line_y)] & 0xf;
                i2 = display[cursor_to_adr(3, this.error_line_y)] & 0xf;
                response_data[10] = (byte) ((i << 4) + i2);

                i = display[cursor_to_adr(4, this.error_line_y)] & 0xf;
                i2 = display[cursor_to_adr(5, this.error_line_y)] & 0xf;
                response_data[11] = (byte) ((i << 4) + i2);

                // Cell 1 of the error line gets bits 12-19 cleared and 0x220000 set before the row
                // is restored.
                display[cursor_to_adr(1, this.error_line_y)] = (int) (display[cursor_to_adr(1, this.error_line_y)] & ~0xff000);
                display[cursor_to_adr(1, this.error_line_y)] = (int) (display[cursor_to_adr(1, this.error_line_y)] | 0x220000);
                this.update_vram();

                pre_help_state = false;

                // restore screen from error line.
                if ((this.error_line_y > 0) && (this.error_line_y <= HEIGHT5250)) {
                    // The row is restored only when the error line lies on the screen.
                    for (i = 0; i < 132; i++) {
                        display[(int) ((this.error_line_y - 1) * WIDTH5250 + i)] = display_help[i];
                    }

                }
                this.update_vram();

                return;
            } else {

                make_tnheader(3, 3, 0x00);
                response_data[10] = (byte) cursor_y;
                response_data[11] = (byte) cursor_x;
                response_data[12] = (byte) 0xf3;

                return;

            }
        }

        // Every aid type that reaches this point locks the keyboard.
        keyboard_open = false;

        switch (read_waiting) {
            case 0: // read
            case 2: // read modod mdt
                if (check_input(type) == true) {
                    i = build_read_mdt(false);
                    // The payload is cursor row, cursor column and aid byte at 10-12, followed by
                    // the field data from 13. The length passed includes those 3 bytes.
                    make_tnheader(i + 3, 3, 0); // type is 0, flags is 0
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                    for (i2 = 0; i2 < i; i2++) {
                        response_data[i2 + 13] = (byte) read_buffer[i2];
                    }

                }
                break;
            case 1: // read immediate
                // 243 and 246 have already returned above, so here only 189 and 248 are sent
                // without field data.
                if ((master_mdt) && (type != 189) && (type != 243) && (type != 246) && (type != 248)) {
                    i = build_read();
                    make_tnheader(i + 3, 3, 0); // type is 0, flags is 0
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                    for (i2 = 0; i2 < i; i2++) {
                        response_data[i2 + 13] = (byte) read_buffer[i2];
                    }
                } else {
                    make_tnheader(3, 3, 0);
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                }
                break;
            case 3: // read mdt op codes
                if (check_input(type) == true) {
                    i = build_read_mdt(true);
                    make_tnheader(i + 3, 3, 0); // type is 0, flags is 0
                    response_data[10] = (byte) cursor_y;
                    response_data[11] = (byte) cursor_x;
                    response_data[12] = (byte) type;
                    for (i2 = 0; i2 < i; i2++) {
                        response_data[i2 + 13] = (byte) read_buffer[i2];
                    }
                }
                break;
        }
        // reset cc1/cc2

        do_cc1(this.read_cc1);
        do_cc2(this.read_cc2);
        this.read_cc1 = 0;
        this.read_cc2 = 0;
    }

    private void make_response(byte p1, byte p2) {

        // A 10-byte record with no data. Bytes 0-1 hold the length, 2-3 the 0x12A0 record type, 6
        // the variable header length 4, 7 the first flag byte and 9 the opcode.
        response_data = new byte[10];
        response_data[0] = 0;
        response_data[1] = 10;
        response_data[2] = 0x12;
        response_data[3] = (byte) 0xa0;
        response_data[4] = 0;
        response_data[5] = 0;
        response_data[6] = 0x04;
        response_data[7] = p1;
        response_data[8] = 0;
        response_data[9] = p2;

        response = true;
    }

    private void save_to_host() {
        int i, ii, j;
        int total_len;
        byte zz[];
        // calucate normal size of data stream
        // in uncompressed format
        int tlen = ((WIDTH5250 * HEIGHT5250) * 2) + 23; // data;

        // Only slots 1..299 are counted; slot 0 never is.
        int nof_changes = 0;
        for (int myx = 1; myx < 300; myx++) {
            if (ft_used[myx]) {
                nof_changes++;
            }
        }

        // The size so far is 13 header bytes, 2 per cell and 10 state bytes. 24x80 gives 3840 + 23
        // = 3863 and 27x132 gives 7151, which fits the two length bytes. Each used field adds 10
        // bytes.
        tlen += nof_changes * 10;
        response_data = new byte[tlen];

        response_data[0] = (byte) ((tlen & 0xff00) >> 8);  // length of data..
        response_data[1] = (byte) (tlen & 0xff);
        response_data[2] = (byte) 0x12;
        response_data[3] = (byte) 0xa0;
        response_data[4] = (byte) 0;
        response_data[5] = (byte) 0;
        response_data[6] = (byte) 0x04;
        response_data[7] = (byte) 0;
        response_data[8] = (byte) 0;
        response_data[9] = (byte) 0x04;
        response_data[10] = (byte) (0x04);
        response_data[11] = (byte) (0x12);
        response_data[12] = (byte) (HEIGHT5250);
        i = 13;

        for (int i2 = 0; i2 < (WIDTH5250 * HEIGHT5250); i2++) {
            ii = display[i2];

            // Only bits 16-23 and 0-7 of each cell are saved.
            response_data[i++] = (byte) ((ii & 0xff0000) >> 16);
            response_data[i++] = (byte) (ii & 0xff);
        }

        // terminal state after the screen cells
        response_data[i++] = return_byte(insert_mode);
        response_data[i++] = (byte) cursor_x;
        response_data[i++] = (byte) cursor_y;
        response_data[i++] = (byte) cursor_ic_x;
        response_data[i++] = (byte) cursor_ic_y;
        response_data[i++] = return_byte(master_mdt);
        response_data[i++] = (byte) read_waiting;

        // soh data as 3 bytes
        response_data[i++] = (byte) ((this.soh_data >> 16) & 0xff);
        response_data[i++] = (byte) ((this.soh_data >> 8) & 0xff);
        response_data[i++] = (byte) ((this.soh_data) & 0xff);

        // save field table for this screen.

        for (int f = 1; f <= nof_changes; f++) {

            // Fields are written as slots 1..nof_changes, so they match the count only while the
            // used slots run contiguously from 1. Each field is five big-endian 16-bit values.
            response_data[i++] = (byte) ((this.ft_control[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_control[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_control2[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_control2[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_format[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_format[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_length[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_length[f] & 0xff);
            response_data[i++] = (byte) ((this.ft_address[f] & 0xff00) >> 8);
            response_data[i++] = (byte) (this.ft_address[f] & 0xff);

        }

        this.response = true;
        // the actual compression here.
        j = 12;
        // The first 12 bytes stay uncompressed, so the length and record header remain readable.
        // Compression starts at the screen-height byte, which receives the compressed flag.
        i = tlen - 12;
        total_len = 12 + do_compress_simple(j, i);

        // The length is rewritten with the compressed size, and the data is then copied into an
        // array of exactly that length.
        response_data[0] = (byte) ((total_len & 0xff00) >> 8);
        response_data[1] = (byte) (total_len & 0xff);

        zz = new byte[total_len];
        for (i = 0; i < total_len; i++) {
            zz[i] = response_data[i];
        }
        response_data = zz;
    }

    // Run-length compresses response_data in place from offset p over s bytes;
    // returns the new length, or s if compressing gains nothing.
    int do_compress_simple(int p, int s) {

        int i, i2;
        int cnt;
        byte output[] = new byte[s + 10];;

        i = 0;
        i2 = 0;
        while (i < s) {
            // A byte equal to its successor starts a run. Runs are capped at 63 so that the count
            // fits in the low six bits of the marker byte.
            if ((i < (s - 1)) && (response_data[p + i] == response_data[p + i + 1])) {
                cnt = 2;

                while (((i + cnt) < s) && (response_data[p + i] == response_data[p + i + cnt]) && (cnt < 63)) {
                    cnt++;
                }
                // The marker is 192 plus the count, so five 0x40 bytes become 0xC5 0x40.
                output[i2] = (byte) (cnt + 192); // hi bits
                i2++;
                // Output longer than the input gains nothing. response_data is untouched until the
                // copy below, so returning s leaves the data as it was.
                if (i2 > s) {
                    return (s);
                }
                output[i2] = response_data[p + i];
                i2++;
                if (i2 > s) {
                    return (s);
                }
                // Skips the rest of the run; the i++ below moves past its last byte.
                i += cnt - 1;
            } else {
                // A literal with both top bits set would read as a marker, so it is sent as a run
                // of one: 0xD0 becomes 0xC1 0xD0.
                if ((response_data[p + i] & 192) == 192) {
                    output[i2++] = (byte) 0xc1; // on 2 bytes..
                }
                if (i2 > s) {
                    return (s);
                }
                output[i2++] = response_data[p + i];
                if (i2 > s) {
                    return (s);
                }
            }
            i++;
        }
        if (i2 < s) {
            // high bit on the first byte marks compressed data
            for (i = 0; i < i2; i++) {
                response_data[p + i] = output[i];
            }
            // The decompressor masks this flag off again with 0x7f when the top two bits are not
            // both set.
            if ((response_data[p] & 0xc0) == 0) {
                response_data[p] = (byte) (response_data[p] | 0x80);
            }
            return (i2);
        } else {
            return (s);
        }
    }

    // Expands run-length compressed data starting at offset of
    String do_decompress_simple(String data, int of, int len) {
        int i, i2, cnt;
        char c;
        // Expansion is capped at 0xf000 bytes, and anything beyond that is dropped.
        byte output[] = new byte[0xf000];

        i = of;
        i2 = 0;
        // Input without the high bit on the first byte is returned as is.
        if ((data.charAt(of) & 0x80) == 0) {
            return (data);
        }
        while ((i2 < len) && ((i2 + of) < data.length())) {
            // The first byte carries the 0x80 flag unless it is itself a marker, and the flag is
            // masked off before decoding.
            if ((i2 == 0) && (((data.charAt(of) & 0xc0) != 0xc0))) {
                c = data.charAt(i2 + of);
                c = (char) (c & 0x7f);
            } else {
                c = data.charAt(i2 + of);
            }
            // Only the low eight bits of each char count; the cast and the +256 give the unsigned
            // value 0..255.
            cnt = (byte) c;
            if (cnt < 0) {
                cnt += 256;
            }
            if (cnt >= 192) // cnt between 192 and 255 unsigned = compressed
            {
                cnt -= 192;
                // A marker as the last char has no byte to repeat, so decoding stops there.
                if ((i2 + 1 + of) >= data.length()) {
                    break;
                }
                c = data.charAt(i2 + 1 + of);
                i2++;
                while ((cnt-- > 0) && (i < output.length)) {
                    output[i] = (byte) c;
                    i++;
                }
            } else {
                if (i < output.length) {
                    output[i] = (byte) c;
                    i++;
                }
            }
            i2++;
        }
        int olen = Math.min(i + of, output.length);
        char out2[] = new char[olen];
        for (i2 = 0; i2 < olen; i2++) {
            out2[i2] = (char) (output[i2] & 0xff);
        }
        return (new String(out2));
    }
}
