/*
 * Process-wide static registry that passes scan output to registered DependencyCallback objects
 * and holds feature flags that other code sets and reads. Callbacks join through addCallback and
 * leave through removeCallback. Each of the two dispatch methods walks the list under the list's
 * own lock and calls only the callbacks whose type matches that overload: TEMPLATEOCR receives raw
 * byte images and DLOCR receives Image and Bitmap. Registration and dispatch log exceptions
 * through HSMLog and do not rethrow them.
 */
package com.honeywell.callbackmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.license.ActivationManager;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DependencyCallbackManager {
    /**
     * The synchronized wrapper makes single add and remove calls atomic, but it does not lock
     * iteration, so the dispatch methods take the list's monitor themselves.
     */
    private static List<DependencyCallback> loadedCallbacks = Collections.synchronizedList(new ArrayList<DependencyCallback>());
    private static boolean isDLScanFeatureEnabled = false;

    /**
     * Callback data type: both Image and Result are returned.
     */
    public static int IMG_WITH_RESULT = 1;

    /**
     * Callback data type: only Image is returned.
     */
    public static int IMG_ONLY = 2;

    /**
     * Callback data type: only Result is returned.
     */
    public static int RESULT_ONLY = 3;

    private static int dlScanType = 0;


    public static void addCallback(DependencyCallback callback) {
        try {
            // contains compares with equals, so registering the same callback twice keeps one
            // entry and one call per dispatch.
            if (loadedCallbacks.contains(callback) == false) {
                loadedCallbacks.add(callback);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This passes straight through to the licence check in ActivationManager; none of the flags
     * held in this class affect the answer.
     */
    public static boolean isFeatureAvailable(Context context, String featureName) {
        return ActivationManager.isFeatureAvailable(context, featureName);
    }

    /**
     * Enables or disables the DL Scan Feature and sets the callback data type
     *
     * @param status           true to enable the feature
     * @param callbackDataType one of IMG_WITH_RESULT, IMG_ONLY, RESULT_ONLY
     */
    public static void enableDLScanFeature(boolean status, int callbackDataType) {
        // The enable flag and the data type are always set together, so a call that disables the
        // feature still overwrites the data type with the value passed.
        DependencyCallbackManager.isDLScanFeatureEnabled = status;
        DependencyCallbackManager.setCallBackDataType(callbackDataType);
    }

    public static boolean isDLScanFeatureEnabled() {
        return DependencyCallbackManager.isDLScanFeatureEnabled;
    }

    public static void setCallBackDataType(int dlScanType) {
        DependencyCallbackManager.callBackDataType = dlScanType;
    }

    public static int getCallBackDataType() {
        return DependencyCallbackManager.callBackDataType;
    }

    /**
     * This starts at 0, which matches none of IMG_WITH_RESULT (1), IMG_ONLY (2) or RESULT_ONLY (3)
     * until a data type is set.
     */
    private static int callBackDataType = 0;

    private static boolean isSwiftOCREnabled = false;
    private static boolean isScanCompleted = false;

    public static void setScanCompleted(boolean isScanCompleted) {
        DependencyCallbackManager.isScanCompleted = isScanCompleted;
    }

    public static boolean isScanCompleted() {
        return DependencyCallbackManager.isScanCompleted;
    }

    public static boolean isSwiftOCREnabled() {
        return isSwiftOCREnabled;
    }

    public static void enableSwiftOCR(boolean enable) {
        DependencyCallbackManager.isSwiftOCREnabled = enable;
    }


    public static void removeCallback(DependencyCallback callback) {
        try {
            // This removes the first element equal to the callback, and a callback that was never
            // registered leaves the list unchanged.
            loadedCallbacks.remove(callback);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    public static void swiftCallback(HSMDecodeResult[] symbologyResult, byte[] imageData, int nWidth, int nHeight) {
        try {
            // Holding the list's monitor blocks add and remove from other threads while the loop
            // runs, which keeps the for-each iterator from failing with
            // ConcurrentModificationException.
            synchronized (loadedCallbacks) {
                for (DependencyCallback loadedCallback : loadedCallbacks) {
                    switch (loadedCallback.getCallbackInType()) {
                        // Only TEMPLATEOCR callbacks receive the byte image with its width and
                        // height here; DLOCR callbacks are skipped on this path.
                        case TEMPLATEOCR:
                            loadedCallback.swiftCallback(symbologyResult, imageData, nWidth, nHeight);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown inside a callback, is logged here and ends this
            // dispatch, so callbacks later in the list are not called for it.
            HSMLog.e(e);
        }
    }

    public static void swiftCallback(Image ocrImage, HSMDecodeResult[] symbologyResult, Bitmap bitmap) {
        try {
            synchronized (loadedCallbacks) {
                for (DependencyCallback loadedCallback : loadedCallbacks) {
                    switch (loadedCallback.getCallbackInType()) {
                        // Only DLOCR callbacks receive the Image, results and Bitmap; every other
                        // type falls to default and is skipped.
                        case DLOCR:
                            loadedCallback.swiftCallback(ocrImage, symbologyResult, bitmap);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
}
