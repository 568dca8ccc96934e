package com.honeywell.barcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;

import app.preview.Camera2Manager;

import camera.CameraFacade;
import camera.PictureCapture;

import com.honeywell.camera.HSMCameraPreview;
import com.honeywell.misc.APIVersion;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import java.util.ArrayList;

/***
 * HSMDecoder class is responsible for Scanning, Displaying a preview window, decoding an image
 * Configure the decoder setting, receiving information about the Camera Hardware
 * The decode preview activity is launched after the {@link #scanBarcode} method is called
 */
public class HSMDecoder {
    private CameraFacade cameraManager = null;
    private Context context;
    private Context appContext;
    private Long lastScanTime = 0L;
    private static HSMDecoder instance;
    private Intent previewIntent = null;
    private DefaultDecodePlugin decodePlugin = null;
    private boolean soundEnabled = true;
    private boolean vibrationEnabled = false;
    private FreezeFrameListener freezeFrameListener;

    /**
     * Constructor for the single shared instance. Exceptions are only logged, so any field set
     * after the failing step stays null and later calls on it fall into their own catch blocks.
     */
    private HSMDecoder(Context c) {
        HSMLog.trace();
        try {
            context = c;
            appContext = context.getApplicationContext();

            previewIntent = new Intent(context, HSMCameraPreview.class);

            cameraManager = CameraFacade.getInstance(appContext);

            DecodeManager.getInstance(appContext);

            if (decodePlugin == null) {
                decodePlugin = new DefaultDecodePlugin(appContext);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Order of teardown: the decode plugin is disposed first, then plugins are stopped before
     * being removed, then the camera is released, and the decode manager is destroyed last.
     * Exceptions stop the sequence, so later steps are skipped if an earlier one throws.
     */
    private void releaseResources() {
        HSMLog.trace();
        try {
            if (decodePlugin != null) {
                decodePlugin.dispose();
                decodePlugin = null;
            }

            PluginManager.stopPlugins();
            PluginManager.removeAllPlugins();

            cameraManager.release();
            cameraManager = null;

            DecodeManager.destroyInstance();
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //Method to release the Memory held by ths HSM Decoder Instance
    public static void disposeInstance() {
        try {
            // Clearing the reference after release makes the next getInstance build a fresh
            // decoder, camera facade and decode manager.
            if (null != instance) {
                instance.releaseResources();
                instance = null;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //Method to getting the HSM Decoder Release Version
    public static String getAPIVersion() {
        return APIVersion.getVersion();
    }

    //Method to fetch the Single Instance Of HSM Decoder to access the Decoder API.
    public static HSMDecoder getInstance(Context context) {
        // The context is used only on first creation; later calls get the existing instance and
        // their context is ignored. Activities are launched from that first context.
        if (null == instance) {
            instance = new HSMDecoder(context);
        }

        return instance;
    }

    // MLROI RELATED FUNCTIONS
    // Disable ML (Machine Learning) ROI (Region of Interest)
    public void DisableUndecodedBarcodeDetection() {
        try {
            HSMLog.trace();

            // Acts only on an existing decode manager and never creates one, so call this after
            // the decoder has been initialised.
            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                decodeManager.destroyObjectDetector();

                HSMLog.d("mlroi", "DisableMLROI called!");
            } else {
                HSMLog.d("mlroi", "DecodeManager Instance not found!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    // Enable ML (Machine Learning) ROI (Region of Interest)
    public boolean EnableUndecodedBarcodeDetection() {
        boolean returnVal = false;

        try {
            HSMLog.trace();

            // Returns false both when the detector cannot be created and when no decode manager
            // exists.
            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                returnVal = decodeManager.createObjectDetector();

                if (returnVal) {
                    HSMLog.d("mlroi", "enableMLROI return success!");
                } else {
                    HSMLog.d("mlroi", "enableMLROI failed!");
                }
            } else {
                HSMLog.d("mlroi", "DecodeManager Instance not found!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return returnVal;
    }

    // Get Symbology Redundancy
    public boolean GetSymbologyRedundancy(String symbology, int[] redundancyValues) {
        boolean returnVal = false;

        try {
            HSMLog.trace();

            // Returns false without touching redundancyValues when no decode manager exists.
            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                returnVal = decodeManager.getSymbologyRedundancy(symbology, redundancyValues);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return returnVal;
    }

    // Set Symbology Redundancy
    public boolean SetSymbologyRedundancy(String symbology, boolean enabled, int redundancyLevel) {
        boolean retVal = false;

        try {
            HSMLog.trace();

            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                retVal = decodeManager.setSymbologyRedundancy(symbology, enabled, redundancyLevel);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return retVal;
    }

    // Set ML (Machine Learning) ROI (Region of Interest) Threshold value
    public void SetUndecodedBarcodeThreshold(float value) {
        try {
            HSMLog.trace();

            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                decodeManager.setRoiThreshold(value);

                HSMLog.d("mlroi", "SetMLROIThresholdVal called!");
            } else {
                HSMLog.d("mlroi", "DecodeManager Instance not found!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    // Add new result listener
    public void addResultListener(DecodeResultListener listener) {
        try {
            HSMLog.trace();

            // The decode plugin is registered only when the first listener is added;
            // removeResultListener unregisters it when the last one is removed. Registering it
            // also resets the camera's AR flag, because it is not an AR plugin.
            if (decodePlugin.getResultListeners().size() == 0) {
                registerPlugin(decodePlugin);
            }

            decodePlugin.addResultListener(listener);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * The method to capture the hi resolution image directly just by invoking this method.
     * The result is delivered to the given imageListener.
     *
     * @return true if the capture was successfully started
     */
    public boolean captureHiResImage(ImageListener imageListener) {
        try {
            Camera2Manager camera2Manager = Camera2Manager.getInstance(appContext);

            if (null != camera2Manager) {
                // Returns true only when the request has been started; the image arrives later
                // through imageListener. A closed camera, or one without still capture, returns
                // false.
                if (camera2Manager.isCameraOpened() && camera2Manager.isStillCaptureEnabled()) {

                    // Image Listener for Hi-Res image
                    camera2Manager.takePicture(imageListener);
                    return true;
                }
            }

        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * The method to decode the image already available with the system.
     *
     * @param imageData: image data whose format is specified with parameter format.
     * @param width:     width of image data in pixel.
     * @param height     height of image data in pixel.
     * @param format     pixel format of the input image data buffer.
     * @return array of decode results, or null on error.
     */
    public HSMDecodeResult[] decodeImage(byte[] imageData, int width, int height, int format) {
        HSMLog.trace();

        try {
            // Creates the decode manager if needed. Returns null when decoding throws.
            return DecodeManager.getInstance(appContext).decodeImage(imageData, width, height, format);
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * Method to disable the symbology.
     *
     * @param ids : array of symbology identifiers to disable
     */
    public void disableSymbology(int[] ids) {
        try {
            HSMLog.trace();

            // Every identifier is written with 0. For OCR identifiers the shared OCR property is
            // cleared, so disabling any single OCR identifier turns off OCR as a whole.
            for (int i = 0; i < ids.length; ++i) {
                // Identifiers 1..30 are OCR identifiers, handled by the general OCR property
                if ((ids[i] >= 1) && (ids[i] <= 30)) {
                    DecodeManager.getInstance(appContext).SetProperty(437321729, 0);
                } else {
                    DecodeManager.getInstance(appContext).SetProperty(ids[i], 0);
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method is used to activate the aimer functionality in the decoder.
     *
     * @param enable (true or false)
     */
    public void enableAimer(boolean enable) {
        try {
            HSMLog.trace();

            decodePlugin.enableAimer(enable);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to enable auto contrast for text.
     *
     * @param enabled
     */
    public void enableAutoContrastText(boolean enabled) {
        try {
            HSMLog.trace();

            decodePlugin.enableAutoContrastText(enabled);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to enable or disable the decoding
     *
     * @param enable (false = decoding off, true = decoding on)
     */
    public void enableDecoding(boolean enable) {
        try {
            HSMLog.trace();

            DecodeManager.getInstance(appContext).setScanEnabled(enable);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method is used to activate the flash functionality in the decoder.
     *
     * @param enabled
     */
    public void enableFlashOnDecode(boolean enabled) {
        try {
            HSMLog.trace();
            if (decodePlugin != null) {
                decodePlugin.enableFlash(enabled);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method is used to activate the sound functionality in the decoder.
     *
     * @param enable
     */
    public void enableSound(boolean enable) {
        try {
            HSMLog.trace();

            // The flag is updated only after the plugin call succeeds, so isSoundEnabled stays in
            // step with the plugin.
            decodePlugin.enableSound(enable);
            soundEnabled = enable;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to enable the symbology
     *
     * @param ids : array of symbology identifiers to enable
     * @return true if symbology_enable operation succeeded
     */
    public boolean enableSymbology(int[] ids) {
        try {
            HSMLog.trace();

            boolean retValue = true;

            // Succeeds only if every SetProperty call returns 1. An empty array performs no calls
            // and returns true.
            for (int i = 0; i < ids.length; ++i) {
                // Identifiers 1..30 are OCR identifiers, handled by the general OCR property
                if ((ids[i] >= 1) && (ids[i] <= 30)) {
                    // For OCR identifiers the identifier itself is written as the value of the
                    // shared property, so when several OCR identifiers are passed, the last one in
                    // the array is the one that remains.
                    int retVal = DecodeManager.getInstance(appContext).SetProperty(437321729, ids[i]);

                    if (retVal == 1) {
                        retValue &= true;
                    } else {
                        retValue &= false;
                    }
                } else {
                    int enableValue;

                    // These identifiers take a multi-bit enable value (3, 127, 3, 63) instead of
                    // 1. Every other non-OCR identifier is written with 1.
                    switch (ids[i]) {
                        case Symbology.AZTEC:
                            enableValue = 3;
                            break;
                        case Symbology.MAXICODE:
                            enableValue = 127;
                            break;
                        case Symbology.DATAMATRIX:
                            enableValue = 3;
                            break;
                        case Symbology.QR:
                            enableValue = 63;
                            break;
                        default:
                            enableValue = 1;
                            break;
                    }

                    int retVal = DecodeManager.getInstance(appContext).SetProperty(ids[i], enableValue);

                    if (retVal == 1) {
                        retValue &= true;
                    } else {
                        retValue &= false;
                    }
                }
            }

            return retValue;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method is used to activate the vibration functionality in the decoder.
     *
     * @param enable
     */
    public void enableVibration(boolean enable) {
        try {
            HSMLog.trace();

            // The flag is updated only after the plugin call succeeds, so isVibrationEnabled stays
            // in step with the plugin.
            decodePlugin.enableVibrator(enable);
            vibrationEnabled = enable;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This is method which will pass a Camera object to the calling application.
     *
     * @return null, if it cannot open the camera.
     */
    public Camera getCamera() {
        HSMLog.trace();

        Camera camera = null;
        try {
            // After releaseResources the manager is null, and this returns null instead of
            // reopening.
            if (cameraManager == null) {
                return camera;
            }

            // Opens the camera if needed before handing it out.
            cameraManager.ensureOpen();
            camera = cameraManager.getCamera();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return camera;
    }

    /**
     * This is method which will the the current camera resolution as a Resolution Object
     *
     * @return NONE_RESOLUTION, if it cannot get the camera Resolutions.
     */
    public Resolutions getCurrentCameraResolution() {
        HSMLog.trace();
        Resolutions resolution = Resolutions.NONE_RESOLUTION;

        try {
            if (cameraManager != null) {
                resolution = cameraManager.getMaxResolution();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return resolution;
    }

    //Method to get the Current Preview Size
    public Size getCurrentPreviewSize() {
        if (null != cameraManager) {
            Size previewSize = cameraManager.getPreviewSize();
            // Returns a copy, so callers cannot change the manager's preview size.
            return new Size(previewSize.width, previewSize.height);
        }

        return null;
    }

    /**
     * Method to get decoder configuration.
     *
     * @return decoder configuration
     */
    public String getDecoderConfig() {
        String decoderConfig = null;

        try {
            HSMLog.trace();

            decoderConfig = DecodeManager.getInstance(appContext).GetDecoderConfig();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return decoderConfig;
    }

    /**
     * method to get inbuilt decoder property
     *
     * @param id : identifier for decoder property to fetch
     * @return property value or -1
     */
    public int getDecoderProperty(int id) {
        int value = -1;

        try {
            HSMLog.trace();

            // Does not create the decode manager. Returns -1 when it does not exist, which callers
            // cannot tell apart from a stored value of -1.
            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                value = decodeManager.GetProperty(id);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return value;
    }

    //Method to get the Decoder Version
    //The version is taken from the version report of level 2.
    public String getDecoderVersion() {
        String decoderVersion = "";

        try {
            HSMLog.trace();
            // Returned as-is when the decoder is not activated, including its trailing CRLF.
            decoderVersion = "Decoder inactive\r\n";

            if (DecodeManager.getInstance(appContext).isActivated()) {
                String versionString = DecodeManager.getInstance(appContext).ReportDecoderVersion(2);
                // Takes the text between the last ": " and the last CRLF, so "Version: 1.2\r\n"
                // yields "1.2". If either marker is missing, substring throws and the catch
                // returns an empty string.
                decoderVersion = versionString.substring(versionString.lastIndexOf(": ") + 2,
                        versionString.lastIndexOf("\r\n"));
            }
        } catch (Exception e) {
            HSMLog.e(e);
            decoderVersion = "";
        }

        return decoderVersion;
    }

    /**
     * The method to get how many frames will be decoded before auto-focusing camera.
     *
     * @return -1 if cannot open camera.
     */
    public int getDecodesPerAFCycle() {
        HSMLog.trace();
        int retValue = -1;

        try {
            if (cameraManager == null) {
                return retValue;
            }

            retValue = cameraManager.getFrameThreshold();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return retValue;
    }

    //Returns the Freeze Frame Call Back set onto the HSMDecoder Instance.
    public FreezeFrameListener getFreezeFrameListener() {
        return freezeFrameListener;
    }

    /**
     * This method is used to get the last barcode processed image in the form
     * of a grey scale bitmap
     *
     * @param boundingBox: to set up the size of the bitmap to be generated based on the bounds.
     * @return bitmap the last barcode processed image
     */
    public Bitmap getLastBarcodeImage(BarcodeBounds boundingBox) {
        Bitmap bitmap = null;

        try {
            HSMLog.trace();
            // Re-fetches the camera facade, which also repopulates the field after
            // releaseResources has nulled it.
            cameraManager = CameraFacade.getInstance(appContext);
            if (cameraManager != null) {
                byte[] data = cameraManager.getLastDecodedData();
                if (data != null) {
                    // The last decoded frame is cropped to the given bounds and encoded as a
                    // greyscale JPEG at quality 100, then decoded back into a Bitmap. Returns null
                    // when no decoded frame exists.
                    byte[] croppedImage = ImageUtils.CreateCroppedGreyscaleJpg(data,
                            cameraManager.getDecodedImageWidth(),
                            cameraManager.getDecodedImageHeight(),
                            boundingBox,
                            100);
                    bitmap = BitmapFactory.decodeByteArray(croppedImage, 0, croppedImage.length);
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return bitmap;
    }

    /**
     * This method is used to get the last Decoded image in the form of a grey scale bitmap
     *
     * @return bitmap the last barcode decoded image
     */
    public Bitmap getLastDecodedImage() {
        Bitmap bitmap = null;

        try {
            HSMLog.trace();
            cameraManager = CameraFacade.getInstance(appContext);
            if (cameraManager != null) {
                byte[] data = cameraManager.getLastDecodedData();
                if (data != null) {
                    // Uses the decoded-image dimensions to match the decoded data.
                    // getLastProcessedImage pairs the last frame with the colour-image dimensions
                    // instead.
                    bitmap = ImageUtils.CreateGreyscaleBitmap(data,
                            cameraManager.getDecodedImageWidth(),
                            cameraManager.getDecodedImageHeight());
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return bitmap;
    }

    /**
     * This method is used to get the last image processed by the decoder. It is returned in the
     * form of a grey scale bitmap, or null if no image is available.
     *
     * @return bitmap the camera's last processed image
     */
    public Bitmap getLastProcessedImage() {
        Bitmap bitmap = null;

        try {
            HSMLog.trace();
            cameraManager = CameraFacade.getInstance(appContext);
            if (cameraManager != null) {
                byte[] data = cameraManager.getLastFrameData();
                if (data != null) {
                    // The frame data and the colour-image dimensions must describe the same buffer
                    // for the greyscale conversion to line up.
                    bitmap = ImageUtils.CreateGreyscaleBitmap(data,
                            cameraManager.getColorImageWidth(),
                            cameraManager.getColorImageHeight());
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return bitmap;
    }

    //Method to get the raw Preview Size from the camera.
    public android.util.Size getPreviewSize() {
        android.util.Size previewSize = null;

        try {
            HSMLog.trace();
            if (null != cameraManager) {
                previewSize = cameraManager.getPreviewSizeRaw();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return previewSize;
    }

    /**
     * Method to get list of supported camera resolutions.
     *
     * @return null if cameramanager is null
     */
    public ArrayList<Resolutions> getSupportedCameraResolutions() {
        HSMLog.trace();
        ArrayList<Resolutions> resolutionList = null;

        try {
            if (cameraManager != null) {
                resolutionList = cameraManager.getResolutionList();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return resolutionList;
    }

    //Returns the TextureView rotation.
    public int getTextureViewRotation() {
        return Camera2Manager.getInstance(appContext).getDisplayRotation();
    }

    /**
     * This method is used to fetch the window position of the selected window configuration
     *
     * @return <left X> , <right X> , <top Y> , <bottom Y> in that order, as set by setWindow.
     * These values array are order sensitive
     */
    public int[] getWindow() {
        int[] windowValue = null;
        try {
            HSMLog.trace();
            windowValue = new int[4];
            // Order is left, right, top, bottom, using the same property ids that setWindow
            // writes. Each entry is -1 if the decode manager has not been created yet.
            windowValue[0] = getDecoderProperty(436211726);
            windowValue[1] = getDecoderProperty(436211727);
            windowValue[2] = getDecoderProperty(436211724);
            windowValue[3] = getDecoderProperty(436211725);
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return windowValue;
    }

    /**
     * This method is used to fetch the window configuration state.
     *
     * @return OFF , CENTERING , WINDOWING
     */
    public WindowMode getWindowMode() {
        WindowMode windowMode = WindowMode.OFF;

        try {
            HSMLog.trace();
            // Only 0, 2 and 3 are mapped. Any other value, including -1 when the decode manager is
            // absent, reports OFF.
            int modeValue = getDecoderProperty(436211723);
            switch (modeValue) {
                case 0:
                    windowMode = WindowMode.OFF;
                    break;
                case 2:
                    windowMode = WindowMode.CENTERING;
                    break;
                case 3:
                    windowMode = WindowMode.WINDOWING;
                    break;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return windowMode;
    }

    //Method to get the Current Zoom Ratio from the camera manager.
    public double getZoomRatio() {
        return cameraManager.getZoomRatio();
    }

    /**
     * This method can be used to initialize the camera and decoder
     *
     * @return true if the initialization is successful
     */
    public boolean initCameraConnection() {
        HSMLog.trace();

        try {
            // Re-fetches the facade before opening, so this also works after the field has been
            // nulled. Returns false if opening throws.
            cameraManager = CameraFacade.getInstance(appContext);

            cameraManager.ensureOpen();
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }

        return true;
    }

    /**
     * Method to check decoding is enabled or not
     *
     * @return true if decoding is on, false otherwise
     */
    public boolean isDecodingEnabled() {
        boolean isDecodingEnabled = false;

        try {
            HSMLog.trace();
            isDecodingEnabled = DecodeManager.getInstance(appContext).isScanEnabled();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return isDecodingEnabled;
    }

    /**
     * method to get flash status
     *
     * @return true if flash is enabled in the decode plugin
     */
    public boolean isFlashOnDecodeEnabled() {
        boolean flashEnabled = false;
        try {
            HSMLog.trace();
            flashEnabled = decodePlugin.isFlashEnabled();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return flashEnabled;
    }

    /**
     * The method return whether flash state is toggled or not
     *
     * @return true if flash state is toggled, false otherwise
     */
    public boolean isFlashToggled() {
        boolean isFlashToggled = false;

        try {
            HSMLog.trace();
            if (cameraManager != null) {
                isFlashToggled = cameraManager.isFlashOn();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return isFlashToggled;
    }

    //Is Decoder in Freeze Mode.
    public boolean isFreezeMode() {
        return DecodeManager.getInstance(appContext).isFreezeEnabled();
    }

    /**
     * Method to check if sound mode is enabled
     *
     * @return true if sound mode is enabled
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Method to check if symbology is enabled or not
     *
     * @param identifier : symbology identifier
     * @return true if symbology is enabled
     */
    public boolean isSymbologyEnabled(int identifier) {
        boolean enable = false;

        try {
            HSMLog.trace();
            int value = DecodeManager.getInstance(appContext).GetProperty(identifier);
            // Any nonzero value counts as enabled, so multi-bit enable values also report true.
            // Unlike getDecoderProperty, this call does not check isCreated first.
            enable = value != 0;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return enable;
    }

    /**
     * Method to check if vibration mode is enabled
     *
     * @return true if vibration mode is enabled
     */
    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    // This function allows to keep camera and decoder open
    public void keepCameraInitialized(boolean bKeepOpen) {
        try {
            HSMLog.trace();
            cameraManager.setKeepOpen(bKeepOpen);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //Registers the Freeze Frame call back.
    public void registerFreezeFrameCallBack(FreezeFrameListener freezeFrameListener) {
        this.freezeFrameListener = freezeFrameListener;
    }

    /**
     * Method to register new plugin.
     *
     * @param swiftPlugin : plugin to add
     */
    public void registerPlugin(SwiftPlugin swiftPlugin) {
        try {
            HSMLog.trace();

            // AR_STOCK plugins turn bound correction on; unRegisterPlugin turns it off again for
            // the same type.
            if (swiftPlugin.getPlugInType() == SwiftPlugin.PLUGIN_TYPE.AR_STOCK) {
                DecodeManager.getInstance(appContext).SetBoundCorrection(1);
            }

            // The AR flag reflects only the most recently registered plugin. Registering any
            // non-AR plugin after an AR plugin clears it.
            if ((swiftPlugin.getPlugInType() == SwiftPlugin.PLUGIN_TYPE.AR)) {
                cameraManager.setArPlugin(true);
            }

            if (swiftPlugin.getPlugInType() != SwiftPlugin.PLUGIN_TYPE.AR) {
                cameraManager.setArPlugin(false);
            }

            PluginManager.addPlugin(swiftPlugin);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Releases the camera connection.
     *
     * @return true if release operation success
     */
    public boolean releaseCameraConnection() {
        HSMLog.trace();
        try {
            // If the camera manager is null, the exception is caught and false is returned.
            cameraManager.release();
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }

        return true;
    }

    // Remove the result listener
    public void removeResultListener(DecodeResultListener oldListener) {
        try {
            HSMLog.trace();

            decodePlugin.removeResultListener(oldListener);

            // Unregisters the decode plugin once no listeners remain, which mirrors the
            // registration in addResultListener.
            if (decodePlugin.getResultListeners().size() == 0) {
                unRegisterPlugin(decodePlugin);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Scan Barcode function begins / launches the preview activity to view the image on
     * the screen to scan a barcode.
     * WARNING : Calling the method again within 350 ms is not permitted , a lockout condition will arise
     */
    public void scanBarcode() {
        try {
            HSMLog.trace();

            // The 350 ms lockout is shared with scanBarcodeFullResolution and
            // scanBarcodeInFreezeMode through lastScanTime. A call at 1000 ms blocks any scan call
            // up to and including 1350 ms; a call at 1351 ms is accepted. Rejected calls are only
            // logged and do not reset the timer.
            if (System.currentTimeMillis() - lastScanTime > 350L) {

                lastScanTime = System.currentTimeMillis();

                // Freeze frame is set to false here and to true in scanBarcodeInFreezeMode, so
                // each launch sets the mode explicitly instead of inheriting the previous scan's
                // mode.
                DecodeManager.getInstance(appContext).setFreezeFrameOff(false);
                context.startActivity(previewIntent);
            } else {
                Log.d("HSMDecoder", "ScanLockoutOccurred!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //Method to start a scan with a full resolution image captured from the Camera.
    public void scanBarcodeFullResolution() {
        try {
            HSMLog.trace();

            // Same lockout as scanBarcode, but this path takes a still picture instead of starting
            // the preview activity.
            if (System.currentTimeMillis() - lastScanTime > 350L) {
                lastScanTime = System.currentTimeMillis();
                PictureCapture.takePicture(context);
            } else {
                Log.d("HSMDecoder", "ScanLockoutOccurred!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    // Start activity with freeze frame
    public void scanBarcodeInFreezeMode() {
        try {
            HSMLog.trace();

            if (System.currentTimeMillis() - lastScanTime > 350L) {
                lastScanTime = System.currentTimeMillis();

                DecodeManager.getInstance(appContext).setFreezeFrameOff(true);
                context.startActivity(previewIntent);
            } else {
                Log.d("HSMDecoder", "ScanLockoutOccurred!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Methods to switch between front/rear camera
     *
     * @param activeCamera
     */
    public void setActiveCamera(final ActiveCamera activeCamera) {
        try {
            HSMLog.trace();

            cameraManager.selectCamera(activeCamera);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the aimer color.
     *
     * @param color
     * @see com.honeywell.plugins.decode.DefaultDecodePlugin
     */
    public void setAimerColor(int color) {
        try {
            HSMLog.trace();

            decodePlugin.setAimerColor(color);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * method to set Autofocus type
     *
     * @param mode
     */
    public void setAutofocus(String mode) {
        cameraManager.setFocusMode(mode);
    }

    /**
     * method to set camera resolution.
     *
     * @param resolution : camera resolution
     * @return true if set resolution is completed
     */
    public boolean setCameraResolutions(Resolutions resolution) {
        HSMLog.trace();

        try {
            // Reports failure when the camera manager is absent, for example after
            // disposeInstance.
            if (cameraManager == null) {
                HSMLog.e("Camera manager is not initialized");

                return false;
            }

            return cameraManager.setResolution(resolution);
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    //Method to set the CaptureRequest builder listener on the camera manager.
    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener listener) {
        cameraManager.setCaptureListener(listener);
    }

    /**
     * Method to set codabar 7 length.
     *
     * @param lengths : length values to be set
     * @return decoder result, or -1
     */
    public int setCodabar7DLength(ArrayList<Integer> lengths) {
        try {
            HSMLog.trace();

            // Returns -1 when no decode manager exists. Otherwise it returns the decoder's own
            // result.
            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                return decodeManager.setCodabarLengths(lengths);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return -1;
    }

    /**
     * method to set inbuilt decoder property
     *
     * @param id : identifier for decoder property to set
     * @return decoder result, or -1
     */
    public int setDecoderProperty(int id, int value) {
        try {
            HSMLog.trace();

            // Returns -1 without writing anything if the decode manager has not been created.
            if (DecodeManager.isCreated()) {
                DecodeManager decodeManager = DecodeManager.getInstance(appContext);
                return decodeManager.SetProperty(id, value);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return -1;
    }

    /**
     * The method to set how many frames will be decoded before auto-focusing camera.
     *
     * @param decodesPerAFCycle: number of decodes per autofocus cycle
     */
    public void setDecodesPerAFCycle(int decodesPerAFCycle) {
        HSMLog.trace();

        try {
            if (cameraManager == null) {
                return;
            }

            cameraManager.setFrameThreshold(decodesPerAFCycle);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //Method to force the use of the legacy camera.
    public void setForceLegacyCamera(Context context, boolean flag) {
        // Uses the application context; the context parameter is not used. The facade is fetched
        // again because the reconfiguration can replace the instance.
        cameraManager.reconfigureLegacy(appContext, flag);
        cameraManager = CameraFacade.getInstance(appContext);
    }

    /**
     * This method is used to set OCR active template.
     *
     * @param ocrTemplate
     */
    public void setOCRActiveTemplate(int ocrTemplate) {
        try {
            HSMLog.trace();

            // Only the single-bit values 1, 2, 4, 8 and 16 are accepted. Anything else is logged
            // and the property is left unchanged.
            if ((ocrTemplate != 1)
                    && (ocrTemplate != 2)
                    && (ocrTemplate != 4)
                    && (ocrTemplate != 8)
                    && (ocrTemplate != 16)) {
                HSMLog.e("Not a VALID template");
            } else {
                DecodeManager.getInstance(appContext).SetProperty(453169155, ocrTemplate);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method is used to set OCR user template xml.
     *
     * @param xmlContent the xml byte sequence to set
     */
    public void setOCRUserTemplate(byte[] xmlContent) {
        try {
            HSMLog.trace();

            DecodeManager.getInstance(appContext).SetStringProperty(-1711091710, xmlContent);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets text which is shown after decoding a barcode.
     *
     * @param text
     * @see com.honeywell.plugins.decode.DefaultDecodePlugin
     */
    public void setOverlayText(String text) {
        try {
            HSMLog.trace();

            decodePlugin.setText(text);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the color of the text which is shown after decoding a barcode.
     *
     * @param color
     * @see com.honeywell.plugins.decode.DefaultDecodePlugin
     */
    public void setOverlayTextColor(int color) {
        try {
            HSMLog.trace();

            decodePlugin.setTextColor(color);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to set the window coordinates
     *
     * @param leftX   left windowing  coordinate
     * @param rightX  right windowing  coordinate
     * @param topY    top windowing  coordinate
     * @param bottomY bottom windowing  coordinate
     */
    public void setWindow(int leftX, int rightX, int topY, int bottomY) {
        try {
            HSMLog.trace();

            setDecoderProperty(436211726, leftX);
            setDecoderProperty(436211727, rightX);
            setDecoderProperty(436211724, topY);
            setDecoderProperty(436211725, bottomY);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method is used to set the window configuration
     *
     * @param windowMode OFF , CENTERING , WINDOWING
     */
    public void setWindowMode(WindowMode windowMode) {
        try {
            HSMLog.trace();

            // Writes the same values that getWindowMode reads back: 0, 2 and 3. A null mode throws
            // inside the switch and is only logged.
            switch (windowMode) {
                case OFF:
                    setDecoderProperty(436211723, 0);
                    break;
                case CENTERING:
                    setDecoderProperty(436211723, 2);
                    break;
                case WINDOWING:
                    setDecoderProperty(436211723, 3);
                    break;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //Method to Set the Zoom Ratio on the camera manager
    public void setZoomRatio(double zoomRatio) {
        cameraManager.setZoom(zoomRatio);
    }

    /**
     * Turns the camera's torchMode on or off.
     */
    public void toggleFlash(boolean shouldToggleTorch) {
        try {
            HSMLog.trace();

            if (cameraManager != null) {
                cameraManager.setTorch(shouldToggleTorch);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to unregister the plugin.
     *
     * @param sPlugin : plugin to remove
     */
    public void unRegisterPlugin(SwiftPlugin sPlugin) {
        try {
            HSMLog.trace();

            // Bound correction is reset only for AR_STOCK. The camera AR flag is left as it was.
            if (sPlugin.getPlugInType() == SwiftPlugin.PLUGIN_TYPE.AR_STOCK) {
                DecodeManager.getInstance(appContext).SetBoundCorrection(0);
            }

            PluginManager.removePlugin(sPlugin);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the aimer color.
     *
     * @param red   red value
     * @param blue  blue value
     * @param green green value
     * @see com.honeywell.plugins.decode.DefaultDecodePlugin
     */
    public void setAimerColor(int red, int blue, int green) {
        try {
            // Parameters come in red, blue, green order, while Color.rgb takes red, green, blue,
            // so they are reordered here.
            int color = Color.rgb(red, green, blue);
            setAimerColor(color);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the color of the text which is shown after decoding a barcode.
     *
     * @param red   red value
     * @param blue  blue value
     * @param green green value
     * @see com.honeywell.plugins.decode.DefaultDecodePlugin
     */
    public void setOverlayTextColor(int red, int blue, int green) {
        try {
            // Parameters come in red, blue, green order, while Color.rgb takes red, green, blue,
            // so they are reordered here.
            int color = Color.rgb(red, green, blue);
            setOverlayTextColor(color);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to disable the symbology.
     *
     * @param id : identifier of symbology to disable
     */
    public void disableSymbology(int id) {
        try {
            int[] disableIds = new int[]{id};
            disableSymbology(disableIds);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Method to enable the symbology
     *
     * @param id : identifier of symbology to enable
     * @return true if symbology_enable operation succeeded
     */
    public boolean enableSymbology(int id) {
        try {
            int[] enableIds = new int[]{id};
            return enableSymbology(enableIds);
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }
}
