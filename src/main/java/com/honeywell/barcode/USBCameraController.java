package com.honeywell.barcode;

import android.content.Context;

import camera.CameraFacade;

import com.honeywell.misc.HSMLog;

public class USBCameraController {
    private static USBCameraController instance;
    private static Context appContext;
    private static CapturedImage lastDecodedImage = null;
    private boolean ARPluginRegistered = false;

    private USBCameraController(Context app) {
        try {
            appContext = app;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /** Retrieves the single USBCameraController instance
     @param appContext: The application context
     @return USBCameraController object
     */
    public static USBCameraController getInstance(Context appContext) {
        // Only the first caller's context is stored. Later calls return the existing instance and
        // ignore their argument.
        if(instance == null) {
            instance = new USBCameraController(appContext);
        }
        return instance;
    }

    public void RegisterARPlugin(boolean isPlugin) {
        ARPluginRegistered = isPlugin;
    }

    public void SetBoundCorrection(int bcVal) {
        // All delegations use the context captured when the instance was built.
        DecodeManager.getInstance(appContext).SetBoundCorrection(bcVal);
    }

    public HSMDecodeResult[] decode(byte[] image, int width, int height, int imageFormat){
        return DecodeManager.getInstance(appContext).decodeImage(image, width, height, imageFormat);
    }

    private static boolean enableUSBCamera = false;
    public void enableUSBCamera(boolean enabled) {
        // The facade is reconfigured before the flag is stored, so if the call throws,
        // isUSBCameraEnabled keeps its previous value.
        CameraFacade.getInstance(appContext).reconfigureUsb(appContext, enabled);
        enableUSBCamera = enabled;
    }

    public boolean isUSBCameraEnabled() {
        return enableUSBCamera;
    }

    public boolean isARPluginRegistered() {
        return ARPluginRegistered;
    }

    // Set Camera Resolutions
    private static Resolutions camera_resolutions = Resolutions.AUTO;

    public boolean setCameraResolution(Resolutions resolutions) {
        // Only stores the value and always returns true. The setting is static.
        camera_resolutions = resolutions;
        return true;
    }

    public Resolutions getCameraResolution() {
        return camera_resolutions;
    }

    /**
     * Retrieves the freeze frame status
     @return true if freezeframe on, false otherwise
     */
    public boolean getFreezeFrame() {
        return DecodeManager.getInstance(appContext).isFreezeFrameOn();
    }

    /**
     * Retrieves synchronization state variable
     @return true if SYNCING FreezeMode, false otherwise
     */
    public boolean getFreezeMode() {
        return DecodeManager.getInstance(appContext).isFreezeEnabled();
    }

    /**
    @return The last decoded CapturedImage object
    */
    public CapturedImage getLastDecodedImage() {
        return lastDecodedImage;
    }

    /**
    @param: lastDecodedImage setter for storing during decoding
    @return void
    */
    public void setLastDecodedImage(CapturedImage lastDecodedImage) {
        // Kept in a static field until replaced; it is null before the first call.
        USBCameraController.lastDecodedImage = lastDecodedImage;
    }
}
