package dk.jalvilio.tn5250;

public class tnvt {
    private byte response_data[];
    public boolean alternate;
    private boolean insert_mode;
    public boolean keyboard_open;
    private boolean cursor_blink_mode;
    public int WIDTH5250; //80 or 132
    public int HEIGHT5250;
    public int cursor_y;
    public int cursor_x;
    private int cursor_ic_y;
    private int cursor_ic_x;
    private int mc_cursor_x;
    private int mc_cursor_y;
    private boolean mc_flag;
    private boolean[] ft_used;
    private int[] ft_address;
    private int[] ft_length;
    private int[] ft_control;
    private int[] ft_control2; //from inbound write
    private int[] ft_format;
    private boolean[] ft_adjusted_flag;
    private boolean[] ft_virgin;
    private int soh_data;
    private int[] display; //(screen x*y)
    private int soh_pointer;
    private int read_waiting;
    private int aidkey;
    private int[] read_buffer;
    private boolean master_mdt;
    private boolean response;
    private boolean message_light;
    private MySessionActivity tn5250_main;

    private void restore_from_host(String screen, int dataIN, int sizeB) {
        int cell = 0;
        String binuncomp = this.do_decompress_simple(screen, dataIN, sizeB + 1 - dataIN);
        int sizeLEFT = binuncomp.length() - 1;
        int proc = dataIN + 1;
        char oldsize = binuncomp.charAt(dataIN);
        if (oldsize != HEIGHT5250) {
            if (oldsize == 0x18 || oldsize == 0x1b) {
                new_screen_size(oldsize);
                if (oldsize == 0x18) alternate = false; else alternate = true;
            }
            else return; // error in size - do nothing
        }
        while (cell < WIDTH5250 * HEIGHT5250 && proc <= sizeLEFT) {
            display[cell] = binuncomp.charAt(proc) * 65536 + binuncomp.charAt(proc + 1);
            if (binuncomp.charAt(proc) != 0) display[cell] |= 0x08000000;
            proc += 2;
            cell += 1;
        }
        if (proc + 6 <= sizeLEFT) {
            insert_mode = this.return_bool((byte) binuncomp.charAt(proc));
            cursor_x = binuncomp.charAt(proc + 1);
            cursor_y = binuncomp.charAt(proc + 2);
            cursor_ic_x = binuncomp.charAt(proc + 3);
            cursor_ic_y = binuncomp.charAt(proc + 4);
            master_mdt = this.return_bool((byte) binuncomp.charAt(proc + 5));
            read_waiting = binuncomp.charAt(proc + 6);
            soh_data = (binuncomp.charAt(proc + 7) * 65536) + (binuncomp.charAt(proc + 8) * 256) + binuncomp.charAt(proc + 9);
            proc += 10;
            int h = 0;
            while (h < 300) {
                ft_virgin[h] = false;
                ft_used[h] = false;
                ft_address[h] = 0;
                ft_control[h] = 0;
                ft_control2[h] = 0;
                ft_format[h] = 0;
                ft_length[h] = 0;
                ft_adjusted_flag[h] = false;
                h += 1;
            }
            h = 1;
            while (h < 300) {
                if (proc + 10 <= binuncomp.length()) { //check if data is there
                    ft_used[h] = true;
                    ft_control[h] = binuncomp.charAt(proc) * 256 + binuncomp.charAt(proc + 1);
                    ft_control2[h] = binuncomp.charAt(proc + 2) * 256 + binuncomp.charAt(proc + 3);
                    ft_format[h] = binuncomp.charAt(proc + 4) * 256 + binuncomp.charAt(proc + 5);
                    ft_length[h] = binuncomp.charAt(proc + 6) * 256 + binuncomp.charAt(proc + 7);
                    ft_address[h] = binuncomp.charAt(proc + 8) * 256 + binuncomp.charAt(proc + 9);
                    proc += 10;
                    h = h + 1;
                }
                else
                    h = 300; //force exit if no data
            }
            this.update_vram();
        }
    }

    private int get_index(int y) {
        return (y - 1) * WIDTH5250;
    }

    private boolean field_in_display(int ft) {
        return ft_address[ft] >= 0 && ft_length[ft] >= 0
                && (long) ft_address[ft] + ft_length[ft] <= display.length;
    }

    private void do_roll(boolean dir, int nln, int toplin, int botlin) { // lines are 1-based
        int i = 0;
        if (toplin < botlin) {
            if (!dir) {
                while (i < nln) {
                    int y = toplin;
                    int y1;
                    while (y < botlin) {
                        y1 = y + 1;
                        copyline(y, y1);
                        y = y + 1;
                    }
                    i = i + 1;
                }
            } else {
                while (i < nln) {
                    int y = botlin;
                    int y1;
                    while (y > toplin) {
                        y1 = y - 1;
                        copyline(y, y1);
                        y = y - 1;
                    }
                    i = i + 1;
                }
            }
        }
    }

    private void copyline(int idx1, int idx2) //rows are 1-based, get_index converts them
    {
        int from = get_index(idx1);
        int to = get_index(idx2);
        int x = 0;
        while (x < WIDTH5250) {
            display[from] = display[to];
            x += 1;
            from += 1;
            to += 1;
        }
    }


    private int insert_mdt_field(int sizeB, int ft, boolean emptyfromMUSTbresolved) {
        boolean signed_numeric = (ft_format[ft] & 0x700) == 0x700;
        boolean unsigned_numeric = (ft_format[ft] & 0x700) == 0x300;
        boolean right_adjust = (ft_format[ft] & 0x8000) == 0x8000;
        int output = ft_address[ft];
        int ytmp = output / WIDTH5250;
        int xtmp = output - (WIDTH5250 * ytmp);
        int outctr = ft_length[ft];
        int lastc = output + outctr - 1;
        if (lastc < 0) return sizeB; //empty field
        if (!field_in_display(ft)) return sizeB;
        int slen = display[lastc]; //do not lose signum if any
        if (signed_numeric) {
            outctr -= 1; //last position holds the sign
            while (outctr > 0 && display[output + outctr - 1] == 0) {
                outctr -= 1;
            }
        } else if (ft_control2[ft] == 0) //not overstroke_with_same - do not eliminate spaces into one space
        {
            while (outctr > 0 && display[output + outctr - 1] == 0) {
                outctr -= 1;
            }
        }
        if (output >= 0) // 0 = zacetek
        {
            this.read_buffer[sizeB] = 0x11; //0x11
            this.read_buffer[sizeB + 1] = ytmp + 1;
            this.read_buffer[sizeB + 2] = xtmp + 1;
            sizeB += 3;
            for (int k = 0; k < outctr; k++) {
                if ((display[output] & 0x08000000) == 0x08000000) {
                    this.read_buffer[sizeB] = (byte) ((display[output] & 0x00FF0000) >> 16); //transfer ASCI_0 bit as is to host
                    sizeB += 1;
                } else if (signed_numeric && (k + 1 == outctr)) {
                    if (slen == 96) {
                        this.read_buffer[sizeB] = (byte) (0xd0 | (display[output] & 0x0F));
                    } else {
                        this.read_buffer[sizeB] = (byte) (display[output] & 255);
                    }
                    sizeB += 1;
                } else if (ft_control2[ft] == 0) {
                    if (emptyfromMUSTbresolved || !((display[output] & 255) == 0 || (display[output] & 255) == 0x10 || (display[output] & 255) == 0x11)) { //zaenkat ne dopustim vneska 10 al 11
                        if (!unsigned_numeric) { //alpha
                            this.read_buffer[sizeB] = (byte) (display[output] & 255);
                            sizeB += 1;
                        } else if (!right_adjust || ((display[output] & 0x00FFFF) != to_ebcdic(0x2d))) {
                            if (!right_adjust || (display[output] & 0x00FFFF) != to_ebcdic(0x2b)) { //ne dopustim + kako signum
                                this.read_buffer[sizeB] = (byte) ((display[output] & 255));
                                sizeB += 1;
                            }
                        } else if ((read_buffer[sizeB - 1] & 0xff) >= 0xf0 && (read_buffer[sizeB - 1] & 0xff) <= 0xf9) //numeric and signum
                            read_buffer[sizeB - 1] = (read_buffer[sizeB - 1] & 0x000F) | 0x00D0;
                    } else {
                        this.read_buffer[sizeB] = (byte) (0x40); // SPACE
                        sizeB += 1;
                    }
                } else {
                    this.read_buffer[sizeB] = (byte) (display[output] & 255);
                    sizeB += 1;
                }
                output += 1;
            }
            ft_format[ft] &= 0xffff7fff; //reset it
            ft_format[ft] &= 0xffff3fff; //mor bit tudy - 30xx
        }
        return sizeB;
    }

    private int insert_field(int sizeB, int ft) {
        boolean signed_numeric = (ft_format[ft] & 0x700) == 0x700;
        boolean unsigned_numeric = (ft_format[ft] & 0x700) == 0x300;
        boolean right_adjust = (ft_format[ft] & 0x8000) == 0x8000;
        int output = ft_address[ft];
        int outctr = ft_length[ft];
        if (!field_in_display(ft)) return sizeB;
        if (signed_numeric) outctr--;
        int k = 0;
        while (k < outctr) {
            if ((display[output] & 0x08000000) == 0x08000000) {
                this.read_buffer[sizeB] = (byte) ((display[output] & 0x00FF0000) >> 16);
                sizeB += 1;
            } else if (signed_numeric && (k + 1 == outctr)) {
                if (display[output + 1] == 0x60) {
                    this.read_buffer[sizeB] = (byte) (0xd0 | (display[output] & 0x0F));
                    sizeB += 1;
                } else if ((display[output] & 255) != 0) // delete char
                {
                    this.read_buffer[sizeB] = (byte) (display[output] & 255);
                    sizeB += 1;
                } else {
                    this.read_buffer[sizeB] = (byte) (0x40); // SPACE
                    sizeB += 1;
                }
            } else if ((display[output] & 255) == 0) {
                this.read_buffer[sizeB] = (byte) (0x40); // SPACE
                sizeB = sizeB + 1;
            } else if (!unsigned_numeric) {
                this.read_buffer[sizeB] = (byte) (display[output] & 255);
                sizeB = sizeB + 1;
            } else if (!right_adjust || (0x00FFFF & display[output]) != to_ebcdic(0x2d)) {
                if (!right_adjust || (0x00FFFF & display[output]) != to_ebcdic(0x2b)) { //ne dopustim + kako signum
                    this.read_buffer[sizeB] = (byte) ((display[output] & 255));
                    sizeB = sizeB + 1;
                }
            } else if ((read_buffer[sizeB - 1] & 0xff) >= 240 && (read_buffer[sizeB - 1] & 0xff) <= 249) //numeric and signum
                read_buffer[sizeB - 1] = (read_buffer[sizeB - 1] & 0x000F) | 0x00D0;
            k++;
            output++;
        }
        ft_format[ft] &= 0xffff7fff; //reset it
        ft_format[ft] &= 0xffff3fff; //mor bit tudy - 30xx
        return sizeB;
    }

    private int build_read() {
        int sizeB = 0;
        int ft;
        ft = soh_pointer;
        if (ft == 0) ft = 1; //if invalid pointer take first
        while (ft > 0 && ft < 300 && ft_used[ft]) {
            sizeB = insert_field(sizeB, ft);
            if ((ft_control[ft] & 0x8F00) == 0x8000) {
                if (soh_pointer != 0 && (ft_control[ft] & 0x80FF) == 0x80FF) {
                    ft = 0;
                } else if (soh_pointer != 0 && (ft_control[ft] & 0xFF) != 0) {
                    ft = (ft_control[ft] & 0xFF);
                } else
                    ft++;
            } else
                ft++;
        }
        return sizeB;
    }

    private boolean switch_off(int testkey) {
        switch (testkey) {
            case 0x31:
                return (soh_data & 0x00000001) == 0x00000001;
            case 0x32:
                return (soh_data & 0x00000002) == 0x00000002;
            case 0x33:
                return (soh_data & 0x00000004) == 0x00000004;
            case 0x34:
                return (soh_data & 0x00000008) == 0x00000008;
            case 0x35:
                return (soh_data & 0x00000010) == 0x00000010;
            case 0x36:
                return (soh_data & 0x00000020) == 0x00000020;
            case 0x37:
                return (soh_data & 0x00000040) == 0x00000040;
            case 0x38:
                return (soh_data & 0x00000080) == 0x00000080;
            case 0x39:
                return (soh_data & 0x00000100) == 0x00000100;
            case 0x3a:
                return (soh_data & 0x00000200) == 0x00000200;
            case 0x3b:
                return (soh_data & 0x00000400) == 0x00000400;
            case 0x3c:
                return (soh_data & 0x00000800) == 0x00000800;
            case 0xb1:
                return (soh_data & 0x00001000) == 0x00001000;
            case 0xb2:
                return (soh_data & 0x00002000) == 0x00002000;
            case 0xb3:
                return (soh_data & 0x00004000) == 0x00004000;
            case 0xb4:
                return (soh_data & 0x00008000) == 0x00008000;
            case 0xb5:
                return (soh_data & 0x00010000) == 0x00010000;
            case 0xb6:
                return (soh_data & 0x00020000) == 0x00020000;
            case 0xb7:
                return (soh_data & 0x00040000) == 0x00040000;
            case 0xb8:
                return (soh_data & 0x00080000) == 0x00080000;
            case 0xb9:
                return (soh_data & 0x00100000) == 0x00100000;
            case 0xba:
                return (soh_data & 0x00200000) == 0x00200000;
            case 0xbb:
                return (soh_data & 0x00400000) == 0x00400000;
            case 0xbc:
                return (soh_data & 0x00800000) == 0x00800000;
        }
        return false;
    }


    private int build_read_mdt(boolean leaveempties) {
        int sizeB = 0;
        int ft;
        ft = soh_pointer;
        if (ft == 0) ft = 1; //if invalid pointer take first
        for (int i = 0; i < 300; i++) {
            if (ft_used[i] && ft_control2[i] == (0x8601)) { //force rebuild for radio buttons of this sequence if one of them is mdt
                boolean do_alloff = false;
                boolean terminator = false;
                for (int group = i; group < 300 && !terminator; group = group + 1) {
                    if (ft_used[group] && (ft_control2[group] & 0x8600) == 0x8600 && (ft_format[group] & 0x800) != 0)
                        do_alloff = true;
                    if (ft_used[group] && ft_control2[group] == 0x8602) terminator = true;
                }
                if (do_alloff) {
                    for (int group = i; group < 300 && do_alloff; group = group + 1) {
                        if (ft_used[group] && (ft_control2[group] & 0x8600) == 0x8600) //radiobutton
                            ft_format[group] |= 0x800; // set to mdt
                        if (ft_used[group] && ft_control2[group] == 0x8602) do_alloff = false; //terminator
                    }
                }
            }
        }
        if (switch_off(aidkey)) return 0;
        int moresafety = 0;
        while (ft > 0 && ft < 300 && ft_used[ft]) {
            if (++moresafety >= 300) break;
            if (!((ft_format[ft] & 0x800) == 0)) //if mdt
            {
                sizeB = insert_mdt_field(sizeB, ft, leaveempties);
            }
            if ((ft_control[ft] & 0x8F00) == 0x8000) {
                if (soh_pointer != 0 && (ft_control[ft] & 0x80FF) == 0x80FF) {
                    ft = 0;
                } else if (soh_pointer != 0 && (ft_control[ft] & 0xFF) != 0) {
                    ft = (ft_control[ft] & 0xFF);
                } else
                    ft++;
            } else
                ft++;
        }
        return sizeB;
    }

    private void do_cc1(int cc1) {
        int old;
        cc1 = cc1 >> 5;
        if (cc1 != 0) keyboard_open = false;
        if (cc1 == 4 || cc1 == 6) {
            int group = 1;
            boolean exit = false;
            while (group < 300 && !exit) {
                if (ft_used[group]) {
                    if ((ft_format[group] & 0x2000) == 0x2000) {
                        ;
                    } else if ((ft_format[group] & 0x800) == 0x800 && field_in_display(group)) {
                        old = ft_address[group];
                        while (old < ft_address[group] + ft_length[group]) {
                            display[old] = 0; //force mdt cleanup now
                            old++;
                        }
                    }
                } else
                    exit = true;
                group = group + 1;
            }
        }
        if (cc1 == 2 || cc1 == 5 || cc1 == 6) {
            master_mdt = false;
            int group = 1;
            boolean exit = false;
            while (group < 300 && !exit) {
                if (ft_used[group]) {
                    if ((ft_format[group] & 0x2000) == 0x2000) {
                        ;
                    } else {
                        ft_format[group] &= 0xfffff7ff;
                    }
                } else
                    exit = true;
                group = group + 1;
            }
        } //fft is always 1
        if (cc1 == 3 || cc1 == 7) {
            master_mdt = false;
            int group = 1;
            boolean exit = false;
            while (group < 300 && !exit) {
                if (ft_used[group]) {
                    ft_format[group] &= 0xfffff7ff;
                } else
                    exit = true;
                group = group + 1;
            }
        } //fft is always 1
        if (cc1 == 5 || cc1 == 7) {
            int group = 1;
            boolean exit = false;
            while (group < 300 && !exit) {
                if (ft_used[group]) {
                    if ((ft_format[group] & 0x2000) == 0x2000) {
                        ;
                    } else if (field_in_display(group)) {
                        old = ft_address[group];
                        while (old < ft_address[group] + ft_length[group]) {
                            display[old] = 0; //force mdt cleanup now
                            old++;
                        }
                    }
                } else
                    exit = true;
                group = group + 1;
            }
        }
    }

    private void do_cc2(int cc2) {
        if ((cc2 & 0x000008) == 0x000008) {
            keyboard_open = true;
            if (mc_flag) {
                cursor_x = mc_cursor_x;
                cursor_y = mc_cursor_y;
            } else if (cursor_ic_x + cursor_ic_y != 2) {//do not place cursor
                cursor_x = cursor_ic_x;
                cursor_y = cursor_ic_y;
            }
        }
        if ((cc2 & 0x000004) == 0x000004) //audible alert simple tone
        {
            tn5250_main.mybell(false);
        }
        if ((cc2 & 0x000020) == 0x000020) cursor_blink_mode = false;
        else if ((cc2 & 0x000010) == 0x000010) cursor_blink_mode = true;
        if ((cc2 & 0x000002) == 0x000002) message_light = false;
        if ((cc2 & 0x000001) == 0x000001) message_light = true;
        check_new_cursor();
    }


    private void make_tnheader(int size, int ch0, int ch9) {
        response_data = new byte[10 + size];
        response_data[0] = (byte) ((0x0000FF00 & (10 + size)) >> 8);
        response_data[1] = (byte) ((0x000000FF & (10 + size)));
        response_data[2] = (byte) 0x12; //tn header
        response_data[3] = (byte) 0xA0; // A0
        response_data[4] = (byte) 0x00; //offset flag
        response_data[5] = (byte) 0x00; //
        response_data[6] = (byte) 0x04; //
        response_data[7] = (byte) ch9;
        response_data[8] = (byte) 0x00; //
        response_data[9] = (byte) ch0;
        response = true;
    }

    private int build_query() {
        for (int j = 0; j < 3564; j++) read_buffer[j] = 0;
        int sizeB = 0;
        read_buffer[sizeB++] = 0; //2 bytes flags
        read_buffer[sizeB++] = 0;
        read_buffer[sizeB++] = 0x88; // AID query
        read_buffer[sizeB++] = 0; //reply
        read_buffer[sizeB++] = (byte) 0x3A; // length 3A
        read_buffer[sizeB++] = 0xd9; // 0xd9
        read_buffer[sizeB++] = (byte) 0x70; // query reply to addressable
        read_buffer[sizeB++] = 0x80;
        read_buffer[sizeB++] = 6; //  character set
        read_buffer[sizeB++] = 0;
        read_buffer[sizeB++] = 1; //
        read_buffer[sizeB++] = 0; //
        read_buffer[sizeB++] = 0; //
        sizeB = sizeB + 16; // 29
        read_buffer[sizeB] = 1;
        sizeB = sizeB + 1; //30
        String tn_emulation;
        if (myconfig.hostary[myconfig.param_my_session].size27x132)
        {
            tn_emulation = "IBM-3477-FC";
        }
        else
        {
            tn_emulation = "IBM-3179-2";
        }
        int emulwide = 0;
        while (emulwide < 7) {
            if (tn_emulation.length() - 4 > emulwide) {
                read_buffer[sizeB + emulwide] = (byte) to_ebcdic(tn_emulation.charAt(emulwide + 4));
                emulwide = emulwide + 1;
            } else
                emulwide = 7;
        }
        sizeB = sizeB + 7; //37
        read_buffer[sizeB] = 0x02; // maximum one structured fields
        sizeB++;
        read_buffer[sizeB] = 0x00;
        sizeB++;
        read_buffer[sizeB] = 0x00; // Reserved (0x00)
        sizeB++;
        read_buffer[sizeB] = 0x01; // Code page
        sizeB++;
        read_buffer[sizeB] = 0x01; // Font height
        sizeB++;
        read_buffer[sizeB] = 0x01; // Font width
        sizeB++;
        read_buffer[sizeB] = 0x01; // Font class
        sizeB++;
        read_buffer[sizeB] = 0x01; // KBD language
        sizeB++;
        read_buffer[sizeB] = 0x00; // alignment
        sizeB++;
        read_buffer[sizeB] = 0x00; // X   Screen Flags
        sizeB++;
        read_buffer[sizeB] = 0x00; // X   character set
        sizeB++;
        read_buffer[sizeB] = 0x00; // Horizontal Resolution
        sizeB++;
        read_buffer[sizeB] = 0x63; // DataStreamProfile
        sizeB++;
        read_buffer[sizeB] = 0x31; // License Id
        sizeB++;
        sizeB++;
        read_buffer[sizeB] = 0x00; // X  Software Package Identifier
        sizeB++;
        read_buffer[sizeB] = 0x00; //fill to 4 bytes
        return 61; // reply length
    }
}
