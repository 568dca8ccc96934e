/*
 * Declares long bit masks for extended symbologies, and getString turns a single mask into a
 * display name by exact match. Each bit is built with (long)1<<n, so even a high bit stays
 * positive, with no int sign extension. Two naming sets share values: many DEC_SYMBOLOGY_EX names
 * are aliases of SYMBOLOGY_ID_EX ones.
 */
package com.honeywell.barcode;

/**
 * class contains decode engine extended symbology ID used to config decoder
 */
public final class SymbologyIdEx {

    /**
     * Zero means no bit is set, and getString has no branch for it, so it returns "Undefined".
     */
    public static final long SYMBOLOGY_ID_EX_UNKNOWN 		   = 0;
    /**
     * Bits 5, 7 to 11, 13 and 21 are not assigned by any constant here.
     */
    public static final long SYMBOLOGY_ID_EX_M25			   = ((long)1<<0);
    public static final long SYMBOLOGY_ID_EX_TELEPEN		   = ((long)1<<1);
    public static final long SYMBOLOGY_ID_EX_NEC25			   = ((long)1<<2);
    public static final long SYMBOLOGY_ID_EX_TRIOPTIC		   = ((long)1<<3);
    public static final long SYMBOLOGY_ID_EX_OCR			   = ((long)1<<4);
    public static final long SYMBOLOGY_ID_EX_HK25			   = ((long)1<<6);
    public static final long SYMBOLOGY_ID_EX_INFOMAIL		   = ((long)1<<12);
    public static final long SYMBOLOGY_ID_EX_KOREA_POST		   = ((long)1<<14);
    public static final long SYMBOLOGY_ID_EX_HAN_XIN_CODE	   = ((long)1<<15);
    public static final long SYMBOLOGY_ID_EX_CANADIAN_POST	   = ((long)1<<16);
    /**
     * This has the same bit as SYMBOLOGY_ID_EX_CANADIAN_POST, so getString returns "Canadian Post"
     * for it.
     */
    public static final long DEC_SYMBOLOGY_EX_CANADIAN_POST 	= ((long)1<<16);
    /**
     * CODE16K and LABELCODE both use bit 17, so a set bit 17 cannot tell them apart, and getString
     * names neither.
     */
    public static final long DEC_SYMBOLOGY_EX_CODE16K 	        = ((long)1<<17);
    public static final long DEC_SYMBOLOGY_EX_SWEEDISH_POST 	= ((long)1<<18);
    public static final long DEC_SYMBOLOGY_EX_BRAZIL_POST 	 	= ((long)1<<20);
    public static final long DEC_SYMBOLOGY_EX_RM_MAILMARK 	 	= ((long)1<<19);
    public static final long DEC_SYMBOLOGY_EX_M25		 	 	= SYMBOLOGY_ID_EX_M25;
    public static final long DEC_SYMBOLOGY_EX_TELEPEN 	 	    = SYMBOLOGY_ID_EX_TELEPEN;
    public static final long DEC_SYMBOLOGY_EX_TRIOPTIC  	    = SYMBOLOGY_ID_EX_TRIOPTIC;
    public static final long DEC_SYMBOLOGY_EX_NEC25	     	= SYMBOLOGY_ID_EX_NEC25;
    public static final long DEC_SYMBOLOGY_EX_HK25 	 	 	= SYMBOLOGY_ID_EX_HK25;
    public static final long DEC_SYMBOLOGY_EX_OCR 	 	 	= SYMBOLOGY_ID_EX_OCR;
    public static final long DEC_SYMBOLOGY_EX_INFOMAIL  	    = SYMBOLOGY_ID_EX_INFOMAIL;
    public static final long DEC_SYMBOLOGY_EX_KOREA_POST 	 	= SYMBOLOGY_ID_EX_KOREA_POST;
    public static final long DEC_SYMBOLOGY_EX_LABELCODE	    = ((long)1<<17);
    public static final long DEC_SYMBOLOGY_EX_GRID_MATRIX       = ((long)1<<22);
    public static final long DEC_SYMBOLOGY_EX_DOTCODE           = ((long)1<<23);
    public static final long DEC_SYMBOLOGY_EX_HAN_XIN_CODE 	 	= SYMBOLOGY_ID_EX_HAN_XIN_CODE;
    /**
     * Uses exact comparison only. A mask with two bits, such as OCR | HK25 = 0x10 | 0x40 = 0x50,
     * returns "Undefined", as do bits 17 to 20, which have no branch.
     */
    public static String getString(long nSym ) {
        if ( nSym == SYMBOLOGY_ID_EX_HAN_XIN_CODE ) {
            return new String( "Han Xin Code" );
        } else if ( nSym == SYMBOLOGY_ID_EX_KOREA_POST ) {
            return new String( "Korea Post" );
        } else if ( nSym == SYMBOLOGY_ID_EX_OCR ) {
            return new String( "OCR" );
        } else if ( nSym == SYMBOLOGY_ID_EX_HK25 ) {
            return new String( "Hong Kong 2 of 5" );
        } else if ( nSym == SYMBOLOGY_ID_EX_NEC25 ) {
            return new String( "NEC 2 of 5" );
        } else if ( nSym == SYMBOLOGY_ID_EX_M25 ) {
            return new String( "Matrix 2 of 5" );
        } else if ( nSym == SYMBOLOGY_ID_EX_CANADIAN_POST ) {
            return new String( "Canadian Post" );
        } else if ( nSym == DEC_SYMBOLOGY_EX_GRID_MATRIX ) {
            return new String( "Grid Matrix" );
        } else if ( nSym == DEC_SYMBOLOGY_EX_DOTCODE ) {
            return new String( "DotCode" );
        } else if ( nSym == SYMBOLOGY_ID_EX_INFOMAIL ) {
            return new String( "Infomail" );
        } else if ( nSym == SYMBOLOGY_ID_EX_TRIOPTIC ) {
            return new String( "Trioptic" );
        } else if ( nSym == SYMBOLOGY_ID_EX_TELEPEN ) {
            return new String( "Telepen" );
        }

        return new String( "Undefined" );
    }
}
