/*
 * Holds one result: raw bytes, length, symbology name, whole-unit decode time, bounds and an
 * optional set of seven symbology ids. The constructor unpacks the ids only when exactly seven are
 * given; otherwise every id field stays zero and symIds() returns null. getBarcodeData turns the
 * bytes into text with Windows-1252 for OCR results and ISO-8859-1 for all others.
 */
package com.honeywell.barcode;

import com.honeywell.core.DecodeResult;

public class HSMDecodeResult extends DecodeResult {

    private byte[] rawBytes = null;
    private String symbology = "";
    private Integer barcodeDataLength = 0;
    private Long decodeTime = 0L;
    private BarcodeBounds barcodeBounds = null;
    private long symbologyId = 0L;
    private long symbologyIdEx = 0L;
    private int modifierId = 0;
    private int modifierExId = 0;
    private char codeId = 0;
    private char aimCodeLetter = 0;
    private char aimModifier = 0;
    private long[] symIdArray = null;

    public HSMDecodeResult(final byte[] rawBytes, final int length, final String symbology, final double decodeTime, final BarcodeBounds barcodeBounds, final long[] symIds) {
        super(DecodeResultType.BARCODE);
        this.rawBytes = rawBytes;
        this.barcodeDataLength = length;
        this.symbology = symbology;
        // The cast drops the fraction, so a time of 12.9 is stored as 12.
        this.decodeTime = (long)decodeTime;
        this.barcodeBounds = barcodeBounds;

        // Any other length, such as the empty arrays DecodeManager passes for detector-only
        // results, leaves the id fields at zero.
        if (symIds.length == 7) {
            // The copy keeps later changes to the caller's array out of this result.
            this.symIdArray = symIds.clone();
            this.symbologyId = symIds[0];
            this.symbologyIdEx = symIds[1];
            this.modifierId = (int)symIds[2];
            this.modifierExId = (int)symIds[3];
            // The char casts keep only the low 16 bits of each id.
            this.codeId = (char)symIds[4];
            this.aimCodeLetter = (char)symIds[5];
            this.aimModifier = (char)symIds[6];
        }
    }

    public char getAIMCodeLetter() {
        return aimCodeLetter;
    }

    public char getAIMModifier() {
        return aimModifier;
    }

    public BarcodeBounds getBarcodeBounds() {
        return barcodeBounds;
    }

    public String getBarcodeData() {
        try {
            return (symbologyIdEx == SymbologyIdEx.SYMBOLOGY_ID_EX_OCR)
                    ? new String(rawBytes, "WINDOWS-1252")
                    : new String(rawBytes, "ISO-8859-1");
        }
        catch (Exception ex) {
            // Decoding failures, including null raw bytes, give an empty string instead of an
            // exception.
            return "";
        }
    }

    /**
     * Returns the stored array itself, so a caller's changes are visible to this result.
     */
    public byte[] getBarcodeDataBytes() { return this.rawBytes; }

    public Integer getBarcodeDataLength() {
        return barcodeDataLength;
    }

    public char getCodeId() {
        return codeId;
    }

    public Long getDecodeTime() {
        return decodeTime;
    }

    public Integer getModifierExId() {
        return modifierExId;
    }

    public Integer getModifierId() {
        return modifierId;
    }

    public String getSymbology() {
        return symbology;
    }

    public Long getSymbologyId() {
        return symbologyId;
    }

    public Long getSymbologyIdEx() {
        return symbologyIdEx;
    }

    public long[] symIds() {
        try {
            // Null when the constructor did not get exactly seven ids.
            return symIdArray;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public void setBarcodeBounds(BarcodeBounds barcodeBounds) {
        this.barcodeBounds = barcodeBounds;
    }
}
