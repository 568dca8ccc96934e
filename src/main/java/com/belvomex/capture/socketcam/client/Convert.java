/*
 * Maps a CaptureError to a PropertyError by copying its code and message into the PropertyError
 * builder; nothing else is carried over.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.troy.PropertyError;

/**
 Convert class for converting Capture errors into socketcam property errors.
 */
public class Convert {

    public static final String TAG = "CaptureExtension" ;

    public static PropertyError toPropertyError(CaptureError captureError) {
        return new PropertyError.Builder()
                .setErrorCode(captureError.getCode())
                .setErrorMessage(captureError.getMessage())
                .build();
    }
}
