/*
 * Holds integer codes for barcode symbologies in two separate numbering schemes, plus a lookup
 * that turns one of those schemes into display names. The int constants carry a type flag in their
 * top four bits and are gathered, in declaration order, into SYMS. The long DEC_SYMBOLOGY
 * constants are a different set, and getString names them by exact comparison. Postal group
 * numbers 1 to 30 sit alongside as plain ints. Every member is static, so no instance and no call
 * order is needed.
 */
package com.honeywell.barcode;

/**
 * Marked final, but the public constructor still allows instances, which carry no state of their
 * own.
 */
public final class Symbology{
    /**
     * As an int, 0x80000000 is Integer.MIN_VALUE, so MENU_TYPE_ARRAY is negative and a signed test
     * such as > 0 will not detect it.
     */
    public static final int MENU_TYPE_ARRAY = 0x80000000;
    public static final int MENU_TYPE_INT 	= 0x10000000;
    public static final int MENU_TYPE_CHAR 	= 0x20000000;
    /**
     * Masking keeps only the top four bits. For UPCA, 0x1A010011 & 0xF0000000 = 0x10000000, which
     * equals MENU_TYPE_INT. Each flag is a single bit, so compare the masked value with == against
     * a flag.
     */
    public static final int MENU_TYPE_MASK	= 0xF0000000;

    /**
     * With MENU_TYPE_MASK applied, every 0x1A... value below reduces to 0x10000000, the
     * MENU_TYPE_INT flag. These values must stay distinct from one another.
     */
    public static final int UPCA				= 0x1A010011;
    public static final int UPCA_2CHAR_ADDENDA	= 0x1A010004;
    public static final int UPCA_5CHAR_ADDENDA	= 0x1A010005;
    public static final int UPCE0				= 0x1A011001;
    public static final int UPCE1				= 0x1A011002;
    public static final int UPCE_EXPAND			= 0x1A011003;
    public static final int UPCE_2CHAR_ADDENDA	= 0x1A011006;
    public static final int UPCE_5CHAR_ADDENDA	= 0x1A011007;
    public static final int EAN8				= 0x1A012001;
    public static final int EAN8_2CHAR_ADDENDA	= 0x1A012003;
    public static final int EAN8_5CHAR_ADDENDA	= 0x1A012004;
    public static final int EAN13				= 0x1A013001;
    public static final int EAN13_2CHAR_ADDENDA	= 0x1A013003;
    public static final int EAN13_5CHAR_ADDENDA	= 0x1A013004;
    public static final int EAN13_ISBN			= 0x1A013007;
    public static final int CODE128				= 0x1A014001;
    public static final int GS1_128				= 0x1A015001;
    public static final int C128_ISBT			= 0x1A014005;
    public static final int CODE39				= 0x1A016001;
    public static final int COUPON_CODE			= 0x1A006001;
    public static final int TRIOPTIC			= 0x1A018001;
    public static final int I25					= 0x1A019001;
    public static final int S25					= 0x1A01A001;
    public static final int IATA25				= 0x1A01B001;
    public static final int M25					= 0x1A01C001;
    public static final int CODE93				= 0x1A01D001;
    public static final int CODE11				= 0x1A01E001;
    public static final int CODABAR				= 0x1A01F001;	// CODABAR is also known as NW7
    public static final int TELEPEN				= 0x1A020001;
    public static final int MSI					= 0x1A021001;	// MSI is also known as Plessey
    public static final int RSS_14				= 0x1A022001;	// RSS-14 is also known as Databar Omnidirectional
    public static final int RSS_LIMITED			= 0x1A022002;
    public static final int RSS_EXPANDED		= 0x1A022003;
    public static final int CODABLOCK_F			= 0x1A023001;
    public static final int PDF417				= 0x1A024001;
    public static final int MICROPDF			= 0x1A025001;
    public static final int COMPOSITE			= 0x1A026001;
    public static final int COMPOSITE_WITH_UPC	= 0x1A026004;
    public static final int AZTEC				= 0x1A027001;
    public static final int MAXICODE			= 0x1A028001;
    public static final int DATAMATRIX			= 0x1A029001;
    /**
     * Unlike its neighbours, this value masks to 0x40000000, which equals none of the three
     * MENU_TYPE flags declared above.
     */
    public static final int DATAMATRIX_RECTANGLE= 0x40010402;
    public static final int QR					= 0x1A02A001;
    public static final int NEC25				= 0x1A02F001;
    public static final int HANXIN				= 0x1A02B001;
    public static final int HK25				= 0x1A02C001;
    public static final int KOREA_POST			= 0x1A100001;
    public static final int OCR					= 0x1A02D001;

    public static final int GRID				= 0x1A160001;
    public static final int DOT					= 0x1A161001;

    /*Define  Postal Code Group*/
    public static final int POSTAL_GROUP_1	= 1;
    /**
     * Each postal group value equals its own group number, 1 through 30. They carry no flag bits,
     * so masking any of them with MENU_TYPE_MASK gives 0.
     */
    public static final int POSTAL_GROUP_2	= 2;
    public static final int POSTAL_GROUP_3	= 3;
    public static final int POSTAL_GROUP_4	= 4;
    public static final int POSTAL_GROUP_5	= 5;
    public static final int POSTAL_GROUP_6	= 6;
    public static final int POSTAL_GROUP_7	= 7;
    public static final int POSTAL_GROUP_8	= 8;
    public static final int POSTAL_GROUP_9	= 9;
    public static final int POSTAL_GROUP_10	= 10;
    public static final int POSTAL_GROUP_11	= 11;
    public static final int POSTAL_GROUP_12	= 12;
    public static final int POSTAL_GROUP_13	= 13;
    public static final int POSTAL_GROUP_14	= 14;
    public static final int POSTAL_GROUP_15	= 15;
    public static final int POSTAL_GROUP_16	= 16;
    public static final int POSTAL_GROUP_17	= 17;
    public static final int POSTAL_GROUP_18	= 18;
    public static final int POSTAL_GROUP_19	= 19;
    public static final int POSTAL_GROUP_20	= 20;
    public static final int POSTAL_GROUP_21	= 21;
    public static final int POSTAL_GROUP_22	= 22;
    public static final int POSTAL_GROUP_23	= 23;
    public static final int POSTAL_GROUP_24	= 24;
    public static final int POSTAL_GROUP_25	= 25;
    public static final int POSTAL_GROUP_26	= 26;
    public static final int POSTAL_GROUP_27	= 27;
    public static final int POSTAL_GROUP_28	= 28;
    public static final int POSTAL_GROUP_29	= 29;
    public static final int POSTAL_GROUP_30	= 30;
    
    /**
     * Define Decoder Engine
     */
    public static final long DEC_SYMBOLOGY_CODE39		= 0x00000020;
    /**
     * These are long fields written with int literals. Most are a single bit, but several are a
     * base bit plus a small offset, so treat them as whole identifiers to compare, not as flags to
     * OR together.
     */
    public static final long DEC_SYMBOLOGY_UPC			= 0x00000004;
    /**
     * The UPC supplement codes are DEC_SYMBOLOGY_UPC plus 1 and plus 2 (0x5 and 0x6). Both still
     * contain the 0x4 bit, so a bitwise test against UPC also matches them.
     */
    public static final long DEC_SYMBOLOGY_UPC_2_CHAR_SUPP =0x00000005;
    public static final long DEC_SYMBOLOGY_UPC_5_CHAR_SUPP =0x00000006;
    public static final long DEC_SYMBOLOGY_MAXICODE		= 0x00000800;
    public static final long DEC_SYMBOLOGY_PDF			= 0x00001000;
    public static final long DEC_SYMBOLOGY_DATAMATRIX	= 0x00000100;
    public static final long DEC_SYMBOLOGY_QRCODE       = 0x00004000;
    /**
     * RSS is the base value 0x8000, and the variants below add 1, 2, 4, 8 or 16 to it. For
     * example, RSS_14 is 0x8000 + 8 = 0x8008.
     */
    public static final long DEC_SYMBOLOGY_RSS			= 0x00008000;
    public static final long DEC_SYMBOLOGY_CODE93		= 0x00040000;
    public static final long DEC_SYMBOLOGY_CODABAR		= 0x00000040;
    public static final long DEC_SYMBOLOGY_AZTEC_CODE	= 0x00080000;
    public static final long DEC_SYMBOLOGY_S25			= 0x00400000;
    public static final long DEC_SYMBOLOGY_CODE11		= 0x10000000;
    public static final long DEC_SYMBOLOGY_MSI			= 0x00800000;
    /**
     * The literal is an int, so widening sign-extends it and this long holds -2147483648, not
     * 2147483648.
     */
    public static final long DEC_SYMBOLOGY_USPS_4_STATE	= 0x80000000;
    public static final long DEC_SYMBOLOGY_UPU_4_STATE	= 0x08000000;
    /**
     * getString gives this value the same name as the plain RSS base value.
     */
    public static final long DEC_SYMBOLOGY_RSS_14		= 0x00008000 + 8;
    public static final long DEC_SYMBOLOGY_RSS_EXP		= 0x00008000 + 1;
    public static final long DEC_SYMBOLOGY_RSS_EXP_ST	= 0x00008000 + 2;
    public static final long DEC_SYMBOLOGY_RSS_14_ST	= 0x00008000 + 16;
    public static final long DEC_SYMBOLOGY_RSS_14_LIM	= 0x00008000 + 4;
    public static final long DEC_SYMBOLOGY_POSTNET		= 0x00002000;
    public static final long DEC_SYMBOLOGY_PLANETCODE	= 0x00000080;
    public static final long DEC_SYMBOLOGY_AUS_POST		= 0x00000008;
    public static final long DEC_SYMBOLOGY_JAPAN_POST	= 0x00020000;
    /**
     * KIX is ROYAL_MAIL (0x200000) plus 1, so the two differ only in the lowest bit.
     */
    public static final long DEC_SYMBOLOGY_KIX			= 0x00200001;
    public static final long DEC_SYMBOLOGY_ROYAL_MAIL      = 0x00200000;
    public static final long DEC_SYMBOLOGY_CODE128      = 0x00000010;
    /**
     * This is CODE128 plus 1 (0x10 + 1 = 0x11). CODABLOCK_A follows the same pattern as CODE39
     * plus 1 (0x20 + 1 = 0x21).
     */
    public static final long DEC_SYMBOLOGY_CODABLOCK_F  = 0x00000011;
    public static final long DEC_SYMBOLOGY_I25          = 0x00000200;
    /**
     * This shares its value with DEC_SYMBOLOGY_S25, so the two names are interchangeable, and
     * getString returns the two-bar name for either one.
     */
    public static final long DEC_SYMBOLOGY_S25_2BAR     = 0x00400000;
    public static final long DEC_SYMBOLOGY_PHARMACODE   = 0x04000000;
    /**
     * This is S25 plus 1 (0x400000 + 1), so it differs from the two-bar variant only in bit 0.
     */
    public static final long DEC_SYMBOLOGY_S25_3BAR     = 0x00400001;
    public static final long DEC_SYMBOLOGY_CODABLOCK_A  = 0x00000021;
    public static final long DEC_SYMBOLOGY_GO_CODE      = 0x01000000;

    /**
     * Matches the exact value only, so a combination of values gives "Undefined". So do listed
     * constants with no branch here, such as DEC_SYMBOLOGY_GO_CODE and the UPC supplement values.
     * Each call returns a new String, so compare results with equals, not ==.
     */
    public static String getString(long nSym ) {
        // Every value compared in this chain is distinct, so the first match wins and branch order
        // does not change any result. For example, 0x8008 falls through to the RSS branch and
        // returns "RSS-14".
        if (nSym == DEC_SYMBOLOGY_AUS_POST ) {
            return new String( "Australia Post" );
        } else if (nSym == DEC_SYMBOLOGY_AZTEC_CODE ) {
            return new String( "Aztec Code" );
        } else if (nSym == DEC_SYMBOLOGY_CODABAR ) {
            return new String( "Codabar" );
        } else if (nSym == DEC_SYMBOLOGY_CODABLOCK_A ) {
            return new String( "Codablock A" );
        } else if (nSym == DEC_SYMBOLOGY_CODABLOCK_F ) {
            return new String( "Codablock F" );
        } else if (nSym == DEC_SYMBOLOGY_CODE11 ) {
            return new String( "Code 11" );
        } else if (nSym == DEC_SYMBOLOGY_CODE128 ) {
            return new String( "Code 128" );
        } else if (nSym == DEC_SYMBOLOGY_CODE39 ) {
            return new String( "Code 39" );
        } else if (nSym == DEC_SYMBOLOGY_CODE93 ) {
            return new String( "Code 93" );
        } else if (nSym == DEC_SYMBOLOGY_DATAMATRIX ) {
            return new String( "Data Matrix" );
        } else if (nSym == DEC_SYMBOLOGY_I25 ) {
            return new String( "Interleaved 2 of 5" );
        } else if (nSym == DEC_SYMBOLOGY_JAPAN_POST ) {
            return new String( "Japan Post" );
        } else if (nSym == DEC_SYMBOLOGY_KIX ) {
            return new String( "KIX Code" );
        } else if (nSym == DEC_SYMBOLOGY_MAXICODE ) {
            return new String( "MaxiCode" );
        } else if (nSym == DEC_SYMBOLOGY_MSI ) {
            return new String( "MSI Plessey" );
        } else if (nSym == DEC_SYMBOLOGY_PDF ) {
            return new String( "PDF417" );
        } else if (nSym == DEC_SYMBOLOGY_PHARMACODE ) {
            return new String( "Pharmacode" );
        } else if (nSym == DEC_SYMBOLOGY_PLANETCODE ) {
            return new String( "Planet" );
        } else if (nSym == DEC_SYMBOLOGY_POSTNET ) {
            return new String( "Postnet" );
        } else if (nSym == DEC_SYMBOLOGY_QRCODE ) {
            return new String( "QR code" );
        } else if (nSym == DEC_SYMBOLOGY_ROYAL_MAIL ) {
            return new String( "Royal Mail 4 State Customer Code(British Post)" );
        } else if (nSym == DEC_SYMBOLOGY_RSS || nSym == DEC_SYMBOLOGY_RSS_14 ) {
            return new String( "RSS-14" );
        } else if (nSym == DEC_SYMBOLOGY_RSS_14_ST ) {
            return new String( "RSS-14 Stacked" );
        } else if (nSym == DEC_SYMBOLOGY_RSS_EXP ) {
            return new String( "RSS Expanded" );
        } else if (nSym == DEC_SYMBOLOGY_RSS_EXP_ST ) {
            return new String( "RSS Expanded Stacked" );
        } else if (nSym == DEC_SYMBOLOGY_RSS_14_LIM ) {
            return new String( "RSS Limited" );
        } else if (nSym == DEC_SYMBOLOGY_S25 ) {
            return new String( "Straight 2 of 5(with two bar start/stop codes)" );
        } else if (nSym == DEC_SYMBOLOGY_S25_3BAR ) {
            return new String( "Straight 2 of 5(with three bar start/stop codes)" );
        } else if (nSym == DEC_SYMBOLOGY_UPC ) {
            return new String( "UPC/EAN/JAN" );
        } else if (nSym == DEC_SYMBOLOGY_USPS_4_STATE ) {
            return new String( "USPS 4 State" );
        } else if (nSym == DEC_SYMBOLOGY_UPU_4_STATE ) {
            return new String( "UPU" );
        }

        // Reached for 0, for any unlisted value, and for any combination of values. For example,
        // CODE39 | CODE128 = 0x30 returns "Undefined".
        return new String( "Undefined" );
    }

    /**
     * Lists the 50 int symbology constants above in declaration order, without the MENU_TYPE
     * flags, postal groups or DEC_SYMBOLOGY longs. A new int symbology field does not appear here
     * unless it is added to this literal.
     */
    public static final int[] SYMS = {
            UPCA, UPCA_2CHAR_ADDENDA, UPCA_5CHAR_ADDENDA,
            UPCE0, UPCE1, UPCE_EXPAND, UPCE_2CHAR_ADDENDA, UPCE_5CHAR_ADDENDA,
            EAN8, EAN8_2CHAR_ADDENDA, EAN8_5CHAR_ADDENDA,
            EAN13, EAN13_2CHAR_ADDENDA, EAN13_5CHAR_ADDENDA, EAN13_ISBN,
            CODE128, GS1_128, C128_ISBT,
            CODE39,
            COUPON_CODE,
            TRIOPTIC,
            I25,
            S25,
            IATA25,
            M25,
            CODE93,
            CODE11,
            CODABAR,
            TELEPEN,
            MSI,
            RSS_14, RSS_LIMITED, RSS_EXPANDED,
            CODABLOCK_F,
            PDF417,
            MICROPDF,
            COMPOSITE, COMPOSITE_WITH_UPC,
            AZTEC,
            MAXICODE,
            DATAMATRIX,
            DATAMATRIX_RECTANGLE,
            QR,
            NEC25,
            HANXIN,
            HK25,
            KOREA_POST,	// Korea Post
            OCR,
            GRID,
            DOT
    };

    /**
     * The class has only static members, so an instance created here carries nothing.
     */
    public Symbology() {

    }
}
