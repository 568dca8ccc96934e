/*
 * Base class for receivers of scan output: a subclass overrides the empty swiftCallback hooks it
 * needs, and the type stored here decides which hook DependencyCallbackManager calls on it.
 */
package com.honeywell.callbackmanager;

import android.graphics.Bitmap;
import android.media.Image;

import com.honeywell.barcode.HSMDecodeResult;

public abstract class DependencyCallback {

    public enum CALLBACK_TYPE {
        TEMPLATEOCR,
        DLOCR
    }

    private CALLBACK_TYPE mCallbackType = CALLBACK_TYPE.TEMPLATEOCR;
    private CALLBACK_TYPE mCallbackTypeForDLOCR = CALLBACK_TYPE.DLOCR;

    protected void swiftCallback(HSMDecodeResult[] symbologyResult, byte[] imageData, int nWidth, int nHeight) {
    }

    protected void swiftCallback(byte[] imageData, int nWidth, int nHeight) {

    }

    protected void swiftCallback(Image ocrImage, HSMDecodeResult[] symbologyResult, Bitmap bitmap) {

    }


    /**
     * The manager reads this type on every dispatch, so a change made after registration applies
     * from the next dispatch, with no need to register again.
     */
    protected void setCallbackType(DependencyCallback.CALLBACK_TYPE typeofCallback) {
        this.mCallbackType = typeofCallback;
    }

    public CALLBACK_TYPE getCallbackInType() {
        return this.mCallbackType;
    }
}
