/*
 * Base decode result that records which kind of output it holds; only subclasses and this package
 * can create one, and each new result starts marked as a decoded symbology.
 */
package com.honeywell.core;

public class DecodeResult {

    protected boolean decodedSymbology;
    DecodeResultType decodeResultType;

    protected DecodeResult(DecodeResultType decodedResultType){
        this.decodedSymbology=true;
        this.decodeResultType = decodedResultType;
    }

    public boolean isDecodedSymbology() {
        return decodedSymbology;
    }

    public void setDecodedSymbology(boolean decodedSymbology) {
        this.decodedSymbology = decodedSymbology;
    }

    public enum DecodeResultType {
        BARCODE, OCR, OCR_WITH_BARCODE, OCR_AND_BARCODE
    }
}
