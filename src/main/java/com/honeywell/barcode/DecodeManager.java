package com.honeywell.barcode;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.honeywell.license.LicenseValidity;
import com.honeywell.misc.HSMLog;

import device.DeviceIdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton around the native decoder and license library. The instance, the object
 * detector flag, the server URL and the detector thread are static, so every caller shares one
 * native state.
 */
public class DecodeManager {
    private native int LoadDecoder(Context context, String filesDir);
    private native int RemoteActivation(Context context, byte[] licenseKey, byte[] emailAddress, byte[] deviceId,byte[] customServerURL);
    private native int RemoteActivationWithProxyServer(Context context, byte[] licenseKey, byte[] emailAddress, byte[] deviceId,byte[] proxyServerURL, byte[] proxyServerPort);
    private native int LocalFileActivation(Context context, byte[] licensePath, byte[] vendorPath);
    private native int LocalServerActivation(Context context, byte[] licenseKey, byte[] vendorPath, byte[] reqFile,byte[] deviceId);
    public native int ConsumeLicenseResponse(Context context, byte[] reqId, byte[] licenseResponse);
    private native int Deactivate(Context context, byte[] licenseKey, byte[] emailAddress, byte[] deviceId,byte[] customServerURL);
    private native int DeactivateProxy(Context context, byte[] licenseKey, byte[] emailAddress, byte[] deviceId,byte[] proxyServerURL, byte[] proxyServerPort);
    private native int DeactivateLocal(Context context, byte[] licenseKey, byte[] vendorPath, byte[] reqFile);
    private native int CreateDecoder(int flags, int verbosity);
    public static boolean isCreated() {
        return DecodeManager.instance != null;
    }
    private native int ReleaseDecoder();
    /**
     * Lazy creation without synchronisation. The context given on the first call is the one kept
     * until destroyInstance.
     */
    public static DecodeManager getInstance(Context context) {
        if (instance == null) {
            instance = new DecodeManager(context);
        }
        return instance;
    }
    /**
     * Detector work is cancelled and its thread quit before the native decoder is freed, so that
     * no queued detection runs against a released decoder. Failures are only logged, and instance
     * stays set if an exception occurs before it is cleared.
     */
    public static void destroyInstance() {
        try {
            if (instance != null) {
                detectorHandler.removeCallbacksAndMessages(null);
                detectorThread.quitSafely();
                instance.DestroyDecoder();
                instance.ReleaseDecoder();
                instance = null;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
    private native int DecodeImage(byte[] data, int width, int height, int flags);
    private native void DiscardResult(int resultIndex);
    private native void DestroyDecoder();
    private native void DestroyOnlyDecoder();
    public native String GetDeviceID(Context context, byte[] emailAddress);
    public native byte[] GetLicenseRequest(Context context, byte[] emailAddress, byte[] deviceID);
    public native float GetXMinAt(int resultIndex);
    public native float GetYMinAt(int resultIndex);
    public native float GetXMaxAt(int resultIndex);
    public native float GetYMaxAt(int resultIndex);
    public native int[] GetBounds(int resultIndex);
    public native long[] GetSymIds(int resultIndex);
    private native int GetBarcodeResultCount();
    public native String GetResultString(int resultIndex);
    public native int GetLength(int resultIndex);
    public native double GetDecodeTime(int resultIndex);
    public native String GetSymbologyString(int resultIndex);
    public native byte[] GetResultByteData(int resultIndex);
    public native int SetProperty(int propertyId, int value);
    public native int SetStringProperty(int i, byte[] bytes);
    public native int GetProperty(int i);
    public native String GetStringProperty(int i);
    private native boolean getRedundancy(String symbology, int[] minmax);
    private native boolean setRedundancy(String symbology, boolean enabled, int minimumLength);
    public native String GetDecoderConfig();
    public native int GetDiscardValue(int resultIndex);
    public native String ReportDecoderVersion(int opt);
    public native String GetLMRevision();
    public native boolean GetFeatureIDAvailable(int i);
    private native void SetCodabar7DLengthProperty(int[] lengthProperty);
    public native void ObjectDetectorCreate(AssetManager assetManager);
    public native void ObjectDetectorDestroy();
    public native int ObjectDetectorDetect(byte[] inputPic, int width, int height, int numChannel);
    public native void SetMLROIThreshold(float threshold);
    public native int[] GetLicenseTimeRemaining();
    public native String GetLastLMErrorString();
    private native boolean ISFeatureAvailable(String featureName, boolean feedbackToServer);
    private native int IsLicenseReturnAllowed(Context context, byte[] emailAddress, byte[] deviceID, byte[] customServerURL);
    public native int LicenseRefresh(Context context);
    private native void LicenseUseSerialNumber(Context context, byte[] serialNumber);
    public native void SetMaxResults(int maxResults);
    public native void SetBoundCorrection(int newBounds);

    private static String serverUrl = "";
    private static DecodeManager instance = null;
    private static boolean objectDetectorReady = false;
    private static int detectTimeoutMs = 200;
    private Context appContext;
    private int imageWidth;
    private int imageHeight;
    private boolean scanEnabled = true;
    private int activationStatus = 0;
    private String serialNumber = "";
    private boolean freezeEnabled = false;
    private boolean freezeFrameOn = false;
    private boolean freezeFrameOff = false;
    private int[] codabarLengths;
    private static HandlerThread detectorThread = null;
    private static Handler detectorHandler = null;
    public static float duplicateDistance = 15;

    /**
     * Loads the native library and decoder, resets all 11 codabar lengths to 0, and starts the
     * detector thread. An exception is logged without rethrowing, which leaves a partly
     * initialised instance.
     */
    private DecodeManager(Context context) {
        try {
            appContext = context;
            System.loadLibrary("jniload");
            LoadDecoder(context, context.getFilesDir().getAbsolutePath());
            codabarLengths = new int[11];
            for (int i = 0; i < 11; i++) {
                codabarLengths[i] = 0;
            }
            SetCodabar7DLengthProperty(codabarLengths);
            detectorThread = new HandlerThread("DetectorThread1");
            detectorThread.start();
            detectorHandler = new Handler(detectorThread.getLooper());
        } catch (Exception e) {
            HSMLog.e(e);
        }

    }

    private void configureDecoder() {

        SetProperty(436219908, 0);
        SetProperty(1073811462, 1);
        SetProperty(436342786, 6);
        byte [] ids = new byte[]{1,3,8,15,2,20,0};
        SetStringProperty(-1711091710, ids);
        SetProperty(453169155, 1);
        SetProperty(436211729,0);
        SetProperty(436211730, 0);
        SetProperty(436334594, 3);
    }


    public void setFreezeFrameOn(boolean freezeFrameOn) {
        this.freezeFrameOn = freezeFrameOn;
    }

    public void setFreezeFrameOff(boolean freezeframeOff) {
        this.freezeFrameOff = freezeframeOff;
    }

    public void setFreezeEnabled(boolean freezeEnabled) {
        this.freezeEnabled = freezeEnabled;
    }

    public boolean isFreezeFrameOn() {
        return freezeFrameOn;
    }

    public boolean isFreezeEnabled() {
        return freezeEnabled;
    }

    public boolean isFreezeFrameOff() {
        return freezeFrameOff;
    }

    /***
     * APIs related to Licensing
     ***/


    /**
     * Use the Serial Number of the device for license validation.
     *
     * @return true if a usable serial number was passed to the license library
     */

    public boolean useSerialNumber() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String tempSerial = Build.getSerial();
                serialNumber = tempSerial;
            } else {
                String tempSerial = android.os.Build.SERIAL;
                serialNumber = tempSerial;
            }
            // An empty serial, or one containing the literal "UKNOWN", is rejected without calling
            // native code. On API 26 and above, getSerial can throw without permission, which is
            // caught here.
            if (!TextUtils.isEmpty(serialNumber) && !serialNumber.contains("UKNOWN")) {
                byte[] serial = withNullTerminator(serialNumber.getBytes());
                LicenseUseSerialNumber(appContext, serial);
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }
    /**
     * Refreshes the license state through the native license library.
     *
     * @return the native result, 0 on error
     */
    public int refreshLicense(Context context) {
        HSMLog.trace();
        try {
            return LicenseRefresh(context);
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }

    /**
     * Returns the remaining license time reported by the native library.
     *
     * @return LicenseValidity class
     */
    public LicenseValidity getLicenseValidity() {
    	HSMLog.trace();
        int [] temp = GetLicenseTimeRemaining();
        // Assumes the native array has at least two entries. There is no exception handling here,
        // unlike the other license calls.
        LicenseValidity licenseValidity = new LicenseValidity(temp[0], temp[1]);
        return licenseValidity;
    }


    /**
     * The IsLicenseReturnAllowed function tells you if your license is eligible to be returned.
     *
     * @return the native result, 0 on error
     */
    public int isLicenseReturnAllowed(String licenseKey, String emailAddress) {
    	HSMLog.trace();
        try {
            byte[] email = withNullTerminator(emailAddress.getBytes());
            byte[] confID = withNullTerminator(licenseKey.getBytes());
            return IsLicenseReturnAllowed(appContext, confID, email, DeviceIdHelper.getDeviceIdBytes(appContext));
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }


    /**
     * Deactivate an existing activation on the device. On success the decoder instance is recreated.
     *
     * @return the deactivation status, 1 on success, 0 on error
     */
    public int deactivate(String email, String confID) {
    	HSMLog.trace();
        try {
            // The arguments are crossed here: confID fills the second native slot and email fills
            // the first. The order of the native parameters decides the meaning, not the local
            // names.
            byte[] emailAddress = withNullTerminator(confID.getBytes());
            byte[] customServerURL = withNullTerminator(serverUrl.getBytes());
            byte[] configuraationID = withNullTerminator(email.getBytes());
            activationStatus = Deactivate(appContext, configuraationID, emailAddress, DeviceIdHelper.getDeviceIdBytes(appContext), customServerURL);
            // On a successful deactivation the whole singleton is rebuilt. This object is then
            // detached, and callers must fetch the new instance through getInstance.
            if (activationStatus == 1) {
                DecodeManager.destroyInstance();
                DecodeManager.getInstance(appContext);
            }
            return activationStatus;
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }

    /**
     * Remote activation through a proxy server.
     *
     * @param proxyServerUrl   - Url of the Proxy Server Address
     *
     * @param proxyServerPort   - Port address of the Proxy server
     *
     * @return an integer activation status value, 1 (one) is the only success value; 0 if the decoder could not be created.
     *
     */
    public int remoteActivateWithProxy(String emailAddress, String confID, String proxyServerUrl, String proxyServerPort) {
    	HSMLog.trace();
        try {
            byte[] proxyURL = withNullTerminator(proxyServerUrl.getBytes());
            byte[] ProxyPort = withNullTerminator(proxyServerPort.getBytes());
            byte[] configuraationID = withNullTerminator(emailAddress.getBytes());
            byte[] email = withNullTerminator(confID.getBytes());
            activationStatus = RemoteActivationWithProxyServer(appContext, configuraationID, email, DeviceIdHelper.getDeviceIdBytes(appContext), proxyURL, ProxyPort);
            // Unlike remoteActivate, a failed decoder creation returns 0 whatever the activation
            // status was.
            if (initDecoder() != 1) { return 0;}
            return activationStatus;
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }

    /**
     * Deactivation through a proxy server. On success the decoder instance is recreated.
     *
     * @param proxyServerUrl  - Url of the Proxy Server Address
     *
     * @param proxyServerPort  - Port address of the Proxy server
     *
     * @return  the deactivation status, 1 on success, 0 on error
     */
    public int deactivateProxy(String emailAddress, String confID, String proxyServerUrl, String proxyServerPort) {
    	HSMLog.trace();
        try {
            byte[] email = withNullTerminator(confID.getBytes());
            byte[] proxyURL = withNullTerminator(proxyServerUrl.getBytes());
            byte[] ProxyPort = withNullTerminator(proxyServerPort.getBytes());
            byte[] configuraationID = withNullTerminator(emailAddress.getBytes());
            activationStatus = DeactivateProxy(appContext, configuraationID, email, DeviceIdHelper.getDeviceIdBytes(appContext), proxyURL, ProxyPort);
            if (activationStatus == 1) {
                DecodeManager.destroyInstance();
                DecodeManager.getInstance(appContext);
            }
            return activationStatus;
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }

    /**
     * Remote activation with an empty first key and the given value as second one.
     *
     * @return  an integer activation status value, 1 (one) is the only success value.
     */
    public int activate(String emailAddress) {
    	HSMLog.trace();
        return remoteActivate("", emailAddress);
    }


    /**
     * Remote activation with the given value as first key and an empty second one.
     *
     * @return  an integer activation status value, 1 (one) is the only success value
     */

    public int activateRemoteDefault(String customServerURL) {
    	HSMLog.trace();
        return remoteActivate(customServerURL, "");
    }


    /**
     * Performs remote activation against the server set with setServerUrl (or the default one when empty).
     *
     * @return an integer activation status value, 1 (one) is the only success value; 0 if activation succeeded but the decoder could not be created
     */
    public int remoteActivate(String chosenConfID, String customServerURL) {
    	HSMLog.trace();
        try {
            byte[] authcode = withNullTerminator(chosenConfID.getBytes());
            byte[] configuraationID = withNullTerminator(serverUrl.getBytes());
            byte[] cusomServerURL = withNullTerminator(customServerURL.getBytes());
            // Argument order: chosenConfID is the first key, customServerURL is the second, and
            // the stored serverUrl goes last as the server address.
            activationStatus = RemoteActivation(appContext, authcode, cusomServerURL, DeviceIdHelper.getDeviceIdBytes(appContext), configuraationID);
            // Returns 0 only when activation succeeded but the decoder could not be created. A
            // failed activation is returned as the native status.
            if (initDecoder() != 1 && activationStatus == 1) {
                return 0;
            } else {
                return activationStatus;
            }
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }

    /**
     * Activation from a local license file.
     *
     * @param licenseFile  - This is the license file of the SDK deployment
     * @return the activation status, 1 on success, 0 if the decoder could not be created
     */

    public int localFileActivate(String licenseKey, byte[] licenseFile) {
    	HSMLog.trace();
        try {
            byte[] configuraationID = withNullTerminator(licenseKey.getBytes());
            activationStatus = LocalFileActivation(appContext, configuraationID, licenseFile);
            HSMLog.d("localfile activation response " + activationStatus);
            if (initDecoder() != 1) {
                return 0;
            } else {
                return activationStatus;
            }
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }


     /**
      * Activation through a local license server.
      *
      * @return integer representing appStatus value, 1 represents for success state
      */
    public int localServerActivate(String licenseKey, String customServerURL, byte[] confID) {
        HSMLog.trace();
        try {
            byte[] configuraationID = withNullTerminator(licenseKey.getBytes());
            byte[] customURl = withNullTerminator(customServerURL.getBytes());
            activationStatus = LocalServerActivation(appContext, configuraationID, customURl, confID, DeviceIdHelper.getDeviceIdBytes(appContext));
            if (initDecoder() != 1) {
                return 0;
            } else {
                return activationStatus;
            }
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }

    /**
     * Copies the bytes and appends a terminating zero byte.
     */

    private byte[] withNullTerminator(byte[] bytes) {
        // Native callees expect C strings. For example, "ab" becomes {'a','b',0}, which is length
        // 3. A null input throws NullPointerException.
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        terminated[bytes.length] = 0;
        return terminated;
    }
    /**
     * Passes a license response to the native license library and recreates the decoder.
     *
     * @return the activation status, 1 on success, 0 if the decoder could not be created
     */

    public int consumeLicenseResponse(Context context, String sessionID, byte[] licenseResponseData) {
        HSMLog.trace();
        try {
            byte[] sessionId = withNullTerminator(sessionID.getBytes());
            activationStatus = ConsumeLicenseResponse(context, sessionId, licenseResponseData);
            if (initDecoder() != 1) {
                return 0;
            } else {
                return activationStatus;
            }
        } catch (Exception e) {
            HSMLog.e(e);
            return 0;
        }
    }
    /**
     * Checks whether the given SDK feature is available.
     */
    public boolean isFeatureAvailable(String featureName) {
        return ISFeatureAvailable(featureName, false);
    }

    /**
     * Returns the device id reported by the native license library.
     *
     * @return the device id, or null on error
     */
    public String getDeviceId(Context context, String email){
    	HSMLog.trace();
        try {
            byte[] emailAddress = withNullTerminator(email.getBytes());
            return GetDeviceID(context, emailAddress);
        } catch (Exception e) {
            HSMLog.e(e);
            return null;
        }
    }
    /**
     * Builds a license request through the native license library.
     *
     * @return the request bytes, or null on error
     */
    public byte[] getLicenseRequest(Context context, String email){
    	HSMLog.trace();
        try {
            byte[] emailAddress = withNullTerminator(email.getBytes());
            byte[] deviceID = DeviceIdHelper.getDeviceIdBytes(context);
            return GetLicenseRequest(context, emailAddress, deviceID);
        } catch (Exception e) {
            HSMLog.e(e);
            return null;
        }
    }


    //DecodeApi

    /**
     * The decodeImage method will be returning multiple HSMDecodeResult objects which can be iterated
     * to read barcode details.
     * @param inputBuffer byte[] image data
     * @param width int image width
     * @param height int image height
     * @param bytesPerRow int passed through to the native decoder
     * @return HSMDecodeResult[]
     */
    public HSMDecodeResult[] decodeImage(byte[] inputBuffer, int width, int height, int bytesPerRow) {
        HSMLog.trace();
        imageWidth = width;
        imageHeight = height;
        // Starts as an empty array so that a disabled scan or any exception yields zero results,
        // never null.
        HSMDecodeResult results[] = new HSMDecodeResult[0] ;
        final HSMDecodeResult[][] objectDetectResults = {new HSMDecodeResult[0]};
        try {
            if (isScanEnabled()) {
                final int[] objectCount = {0};
				//Check If Objectdetector is Ready
                if (objectDetectorReady) {
                    // Latch for object detection thread completion
                    final CountDownLatch latch = new CountDownLatch(1);

					Runnable objectDetectorRunnable = new Runnable() {
						@Override
						public void run() {
							// Run Object Detect
							objectCount[0] = ObjectDetectorDetect(inputBuffer, width, height, bytesPerRow);
							objectDetectResults[0] = createDetectedResults(objectCount[0]);
							System.out.println("Object Detect Count detect" + objectDetectResults[0].length);
							latch.countDown();
						}
					};
                    // Detection runs on the detector thread while DecodeImage runs on the calling
                    // thread. Both receive the same inputBuffer, so the caller must not reuse the
                    // buffer until this method returns.
                    detectorHandler.post(objectDetectorRunnable);
					//Run Decode
                    results = buildResults(DecodeImage(inputBuffer, width, height, bytesPerRow));
					System.out.println("Object Detect Count decode" + results.length);
					// await for  completion of Objectdectctor thread for "detectTimeoutMs" milliseconds
                    try {
                        // Waits at most detectTimeoutMs (200 ms by default) after the decode has
                        // already finished. If detection is still running or found no objects,
                        // only the decode results are returned, and the late runnable later
                        // overwrites the shared arrays without effect.
                        if (latch.await(detectTimeoutMs, TimeUnit.MILLISECONDS)) {
                            // only consider object detection results if detected object count greater than 0 and object detection completed within specified timeout period
                            if (objectCount[0] > 0) {
                                // Merging happens only when detection finished in time and
                                // reported at least one object. Otherwise control falls through
                                // and returns the plain decode results.
                                HSMDecodeResult[] mergedResults = mergeUniqueResults(results, objectDetectResults[0]);
								System.out.println("Object Detect Count Unique" + mergedResults.length);
                                return mergedResults;
                            }
                        }
                    } catch (InterruptedException e) {
                        // On interrupt the decode results are still returned, and the interrupt
                        // flag is restored for the caller.
                        e.printStackTrace();
                        // Restore the interrupted status to the current thread
                        Thread.currentThread().interrupt();
                    }
                } else {
					 //No Objectdetection model is running Launch decode only
                    results = buildResults(DecodeImage(inputBuffer, width, height, bytesPerRow));
                }
            }
        }
        catch(Exception e) {
            HSMLog.e(e);
        }
        return results;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setScanEnabled(boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    HSMDecodeResult[] buildResults(int objectCount) {
        HSMDecodeResult[] results = new HSMDecodeResult[objectCount];
        for (int i = 0; i < objectCount; i++) {
            byte[] resultBytes = GetResultByteData(i);
            int length = GetLength(i);
            double decodeTime = GetDecodeTime(i);
            int[] boundsArr = GetBounds(i);
            // The bounds are built with the image size stored by decodeImage, so this must run
            // after imageWidth and imageHeight are set for the current frame.
            BarcodeBounds bds = new BarcodeBounds(boundsArr, imageWidth, imageHeight);
            long[] symids = GetSymIds(i);
            // Assumes the native id array holds at least two entries. An extended id is used only
            // when the primary id is 0.
            String symName = this.symbologyName(symids[0], symids[1]);
            results[i] = new HSMDecodeResult(resultBytes, length, symName, decodeTime, bds, symids);
        }
        return results;
    }

    private int initDecoder() {
        try {
            // CreateDecoder returning anything other than 1 is treated as "already created".
            // Property configuration runs only on a fresh create.
            if (CreateDecoder(0, 0) == 1) {
                configureDecoder();
                return 1;
            } else {
                HSMLog.d("Decoder has already been loaded created");
            }
        } catch (Exception e) {
            HSMLog.d(e.getMessage());
        }
        return 0;
    }

    public boolean isActivated() {
        return this.activationStatus == 1;
    }


    /**
     * This Api is used to create the instance of object detector
     *
     * @return return a boolean true for success and false for failure if objectDetector created or not
     */
    public boolean createObjectDetector() {
         // Idempotent. The detector is created only once until destroyObjectDetector clears the
         // flag.
         if (objectDetectorReady)
             return true;
        HSMLog.d("JNI", "DecodeManager calling create\n");
        ObjectDetectorCreate(appContext.getAssets());
        objectDetectorReady = true;
        return true;
    }

    /**
     *  This Api is used creates HSMDecodeResult object which contains all the information related to objects detected by object Detector
     *
     * @param objectCount  represents the total detected objects
     */
    HSMDecodeResult[] createDetectedResults(int objectCount) {
        HSMDecodeResult[] results = new HSMDecodeResult[objectCount];
        for (int i = 0; i < objectCount; i++) {
            BarcodeBounds bds = buildBounds(i);
            // Detected-only results carry no data, an empty symbology and an empty symIds array.
            // HSMDecodeResult therefore leaves every id field at 0.
            results[i] = new HSMDecodeResult(new byte[0], 0, "", 0, bds, new long[0]);
        }
        return results;
    }

    /**
     *  Builds the bounds of one object found by the object detector.
     *
     * @param i  index of the detected object
     * @return BarcodeBounds Object containing information about the object located inside the camera view
     */
    BarcodeBounds buildBounds(int i) {
        // Builds four corners from the detector's min/max box in the order (xMin,yMax),
        // (xMax,yMax), (xMax,yMin), (xMin,yMin). Floats are truncated toward zero by the int cast.
        int[] boundsArr = new int[8];
        boundsArr[0] = (int) GetXMinAt(i);
        boundsArr[1] = (int) GetYMaxAt(i);
        boundsArr[2] = (int) GetXMaxAt(i);
        boundsArr[3] = (int) GetYMaxAt(i);
        boundsArr[4] = (int) GetXMaxAt(i);
        boundsArr[5] = (int) GetYMinAt(i);
        boundsArr[6] = (int) GetXMinAt(i);
        boundsArr[7] = (int) GetYMinAt(i);
        return new BarcodeBounds(boundsArr, imageWidth, imageHeight);
    }

    /**
     * This method is used to Merge the objects detected from ObjectDetetor to the DecodeResults of HSMDecodeResult object. Logic of the methods is to actually compare Euclidian distance between
     * the center points
     * of both the list. If their distance is not more than a fixed threshold the decode result is used, else the detected object is added to the list
     *
     * @param decodeResults represents result of the barcodes that were found
     * @param predictions  represents result of the object found by Object Detector
     * @return combine HSMDecodeResult Object
     */
    HSMDecodeResult[] mergeUniqueResults(HSMDecodeResult[] decodeResults, HSMDecodeResult[] predictions) {
        List<HSMDecodeResult> list = new ArrayList<>();
        boolean[] matches = new boolean[decodeResults.length];
        for(HSMDecodeResult prediction : predictions) {
            Point object = prediction.getBarcodeBounds().GetCentroid();
            boolean found = false;
            for(int i=0;i<decodeResults.length;i++) {
                // Each decode result can be claimed by at most one prediction. A match needs the
                // centroid distance to be at most duplicateDistance (15 by default). For example,
                // centroids (10,10) and (19,22) are 15 apart and count as a match.
                if (!matches[i] && distanceBetween(object, decodeResults[i].getBarcodeBounds().GetCentroid()) <= duplicateDistance) {
                    found = true;
                    // Matched entries use the decode result, which carries data, in place of the
                    // bare detected box.
                    decodeResults[i].setDecodedSymbology(true);
                    list.add(decodeResults[i]);
                    matches[i] = true;
                    break;
                }
            }

            if (!found) {
                prediction.setDecodedSymbology(false);
                list.add(prediction);
            }
        }

        // Decode results no detected object claimed are appended last, so no decoded barcode is
        // dropped by the merge. Result order is: predictions, each replaced by its match if it had
        // one, followed by the unmatched decodes.
        for (int i=0;i<decodeResults.length;i++) {
            if (!matches[i]) {
                decodeResults[i].setDecodedSymbology(true);
                list.add(decodeResults[i]);
            }
        }

        return list.toArray(new HSMDecodeResult[0]);
    }

    private float distanceBetween(Point p1 ,Point p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float) Math.sqrt((x * x) + (y * y));
    }


    private String symbologyName(long symId, long symExId) {
        if (symId != 0) {
            return Symbology.getString(symId);
        }
        else {
            return SymbologyIdEx.getString(symExId);
        }
    }


    /**
     * Use this method to destroy  the instance of object detector
     */
    public void destroyObjectDetector() {
        HSMLog.d("jni", "calling ObjectDetectorDestroy");
        if (objectDetectorReady) {
            ObjectDetectorDestroy();
            objectDetectorReady = false;
        }
    }

    /**
     * Use this method to set the ROiThreshold
     * @param value(float) represents ROI Value
     */

    public void setRoiThreshold(float value) {
        HSMLog.d("jni", "calling SetMLROIThreshold");
        if (objectDetectorReady) {
            SetMLROIThreshold(value);
        }
    }

    /**
     * Use this method to check if Object Detector instance is ready or Not
     * @return boolean value represents the true if Object Detector instance is ready
     */

    public boolean isObjectDetectorReady() {
        return objectDetectorReady;
    }

    /**
     * Use this method to set the Url of the DLS server
     */

    public void setServerUrl(String customurl, String customport) {
        HSMLog.trace();
        if (!customurl.equals("")) {
            if (!customport.equals("")) {
                serverUrl = customurl + ":" + customport + "/flexnet/deviceservices";
            } else
                serverUrl = customurl + "/flexnet/deviceservices";
        } else {
            serverUrl = "";
        }
    }

    /**
        Use this method to reload the decoder.
     */

    public void reloadDecoder() {
    	HSMLog.trace();
        try {
            // Only the decoder is destroyed and recreated. The singleton, its license state and
            // its detector thread are kept.
            DestroyOnlyDecoder();
            initDecoder();
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Use this method to set the codabar length to set the codabar7d property
     * @param codabarLengths list of 1 to 11 Integer lengths
     * @return 1 if the lengths were set, -1 otherwise
     */

    public int setCodabarLengths(ArrayList codabarLengths){
        // Accepts 1 to 11 entries. Elements must be Integers, otherwise the cast throws
        // ClassCastException. Null or out-of-range lists return -1 without native calls.
        if(codabarLengths!=null && (codabarLengths.size()>0 && codabarLengths.size()<=11)) {
            int count = codabarLengths.size();
            int[] arr = new int[count];
            for (int i = 0; i < count; i++) {
                arr[i] = (int) codabarLengths.get(i);
            }
            SetCodabar7DLengthProperty(arr);
            return 1;
        }
        return -1;
    }

    /**
     * Use this method to set the redundancy value.
     * @param symbology String  name of the symbology for which redundancy needs to be set
     * @param redundancy boolean if true  redundancy needs to be set
     * @param length int  redundancy value
     * @return boolean value true if redundancy  is set for symbology redundancy value
     */

    public boolean setSymbologyRedundancy(String symbology,boolean redundancy,int length){
        boolean ret = setRedundancy(symbology, redundancy, length);
        if(ret) {
            return true;
        } else {
            HSMLog.d("Symbology not defined\n");
            return false;
        }
    }

    /**
     * Use this method to get the redundancy value.
     * @param symbology String  name of the symbology for which redundancy is needed
     * @param arr  integer array. will give the redundancy value inside the integer array
     * @return boolean value true if redundancy  is set for symbology redundancy value
     */
    public boolean getSymbologyRedundancy(String symbology,int[] arr){
        return getRedundancy(symbology, arr);
    }
}
