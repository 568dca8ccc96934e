/*
 * Drives one Camera2 device behind a TextureView and turns its preview stream into decode input.
 * open starts a handler thread and, once the texture surface exists, picks a front or back camera,
 * chooses the stream sizes, creates the image readers and opens the device. The device callback
 * then builds the preview and still requests and the capture session, which starts a repeating
 * request feeding both the texture and a YUV reader. Preview frames have their luma plane copied,
 * centre-cropped to the visible region and handed to a small thread pool, which decodes them and
 * reports through the plugin or dependency callback managers. A one-permit semaphore spans each
 * open until the device callback answers, and each close. The close and reopen flags let onClosed
 * reopen the camera after requestClose, and zoom, flash and resolution are kept in fields so a
 * later session applies them again.
 */
package app.preview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.CapturedImage;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.ImageListener;
import com.honeywell.barcode.Resolutions;
import com.honeywell.callbackmanager.DependencyCallbackManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The only instance lives in the static field below and is created by getInstance. Its fields are
 * touched from the main thread, the camera handler thread and the decode pool threads; the
 * semaphore guards open and close, and the synchronized decode methods run one at a time per
 * instance.
 */
public class Camera2Manager {

    /**
     * Set lazily by getInstance and cleared by destroy, which closes the camera first.
     */
    private static Camera2Manager instance;
    /**
     * Written by chooseSizes from the texture output sizes; in this class it only feeds the AUTO
     * branch of chooseResolution.
     */
    private static Size previewSize;
    /**
     * Largest YUV_420_888 output of the selected camera under SizeAreaComparator. It sizes the
     * JPEG still reader, and it is the capture size when fullSizeCapture is set or the resolution
     * is MAX_DOF.
     */
    private static Size largestSize;
    /**
     * Rebuilt by configureTransform with the same scale as the texture matrix but without the
     * display rotation.
     */
    private static Matrix displayMatrix;
    /**
     * Because this is true, the assert in configurePreview always holds, so that check never stops
     * execution.
     */
    private static final boolean assertionsOff = true;
    // Set while a SwiftOCR frame is being rotated and decoded
    private boolean swiftProcessing;
    // Set while a preview frame is being processed
    private boolean frameProcessing;
    // Saves ID of front cameras on the device (Generally one, but can be more)
    private Set frontCameraIds = new HashSet<>();
    //Saves ID of back cameras on the device (Generally one, but can be more)
    private Set backCameraIds = new HashSet<>();
    //Sets up DecodeExecutor with 3 core threads and a SilentRejectHandler
    private ThreadPoolExecutor decodeExecutor;
    // Indicates if close requested by application
    private boolean closeRequested = false;
    // Indicates if reopen is pending
    private boolean reopenRequested = false;
    // Indicates if camera is in open state
    private boolean cameraOpened = false;
    // Semaphore guarding the opening and closing of the camera
    private Semaphore cameraLock = new Semaphore(1);
    // Saves the context passed through to getInstance()
    private Context context;
    // Selected capture resolution
    private Resolutions resolution = Resolutions.AUTO;
    // Receives the preview request builder once the capture session is configured
    public CaptureRequestBuilderListener builderListener;
    // Width passed to chooseSizes
    public int viewWidth;
    // Height passed to chooseSizes
    public int viewHeight;
    // Receives notification on captured image
    public ImageListener imageListener;
    // CameraManager instance that allows access to the camera for opening, closing, displaying, etc.
    private CameraManager cameraManager;
    // Saves the textureView initialized by open
    private TextureView textureView;
    // Builder for the repeating preview request
    private CaptureRequest.Builder previewRequestBuilder;
    // Instance of class CameraDevice that passes the cameraId and other data used for configuring the cameraDevice
    private CameraDevice cameraDevice;
    // Returns an instance of CameraCaptureSession that allows you to send requests to the camera (Previewing and Capturing)
    private CameraCaptureSession captureSession;
    // Instance of ImageReader that is used to received images previewed from the camera
    private ImageReader previewImageReader;
    // Returns an instance of HandlerThread that creates an instance of Looper that is used for background processing
    private HandlerThread backgroundThread;
    // Created Handler using backgroundThread that is used to passed into captureSession
    private Handler backgroundHandler;
    // Indicates current state of zoom
    private double zoomLevel = 1.0;
    // Saves current template type
    private int templateType;
    // Saves the id of the cameraDevice being used
    private String cameraId;
    // Builder for still capture requests
    private CaptureRequest.Builder stillRequestBuilder;
    // Defines the orientation of the Sensor
    private int sensorOrientation;
    // Instance of ImageReader that is used to received high resolution images captured by the camera
    private ImageReader captureImageReader;
    // Width of the last cropped preview frame
    private int croppedWidth;
    // Height of the last cropped preview frame
    private int croppedHeight;
    // Saves if front camera is being used
    public boolean useFrontCamera = false;
    // Preview surface created from the texture view in configurePreview
    private Surface previewSurface;
    // Saves if flash is supposed to be on startPreview
    private Boolean flashEnabled = false;
    //Saves chosen captureSize when fullSizeCapture is set to true, otherwise set to resolution.
    private Size captureSize;
    //Boolean indicating if autoFocus is enabled
    private Boolean autoFocusEnabled = true;
    // Boolean indicating if the focus is locked
    private Boolean focusLocked = false;
    // saves last previewFrame captured
    private CapturedImage previewFrame = new CapturedImage();
    // Saves last decodedFrame captured
    private CapturedImage decodedFrame = new CapturedImage();
    // Saves if full size decoding is enabled
    private boolean fullSizeCapture = false;
    //Saves if stillImageCapture is being used
    private boolean stillCaptureEnabled = true;
    // Listens to surface textures events changes to surfaces
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        // Runs when open found the view not yet available and installed this listener; the size
        // given is the texture's, and the camera side comes from the useFrontCamera field.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height, useFrontCamera);
        }

        // Returning false leaves releasing the SurfaceTexture to the app, as the TextureView
        // contract defines for that return value.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // closeCamera only does work while cameraOpened is true; the device reference is
            // dropped here either way.
            if (cameraDevice != null) {
                closeCamera();
                cameraDevice = null;
            }
            return false;
        }

        // Recomputes the scale and rotation for the new view size; the camera streams keep their
        // sizes.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    // Listens to state changes in the camera such as on open, on close etc, can receive errors
    // notices such as the camera has been disconnected
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        // The lock taken in openCamera is released in onOpened, onDisconnected and onError, so a
        // later open or close never waits on a finished attempt; closeCamera releases its own.
        @Override
        public void onOpened(CameraDevice currentCameraDevice) {
            cameraLock.release();
            // Stays true until onClosed; closeCamera and getImageRotation return early unless it
            // is set.
            cameraOpened = true;

            // When the device is opened we set a Boolean value and configure the preview stream.
            cameraDevice = currentCameraDevice;
            // The device must be stored before this call, because configurePreview builds both
            // requests and the session from the cameraDevice field.
            configurePreview(templateType, textureView);
        }

        @Override
        public void onDisconnected(CameraDevice currentCameraDevice) {

            // cameraOpened is left as it is here; only onClosed clears it.
            HSMLog.d("Camera device disconnected");
            cameraLock.release();
            currentCameraDevice.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice currentCameraDevice, int error) {
            // A device error restarts the preview on the existing session; without a session the
            // failed device is closed.
            cameraLock.release();
            // Only these five codes are logged; any other value goes straight to the recovery step
            // below with no message.
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    HSMLog.e("Camera device is in use already.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    HSMLog.e("Camera device has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    HSMLog.e("Camera device could not be opened due to a device policy.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    HSMLog.e("Camera service has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    HSMLog.e("Camera device could not be opened because there are too many other open camera devices.");
                    break;
            }
            if (captureSession != null) {
                resetCapture();
            } else {
                // Pending requests are dropped, so onClosed does not reopen the failed camera.
                closeRequested = false;
                reopenRequested = false;
                currentCameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Clearing the flag makes closeCamera a no-op until the next onOpened. If
            // closeRequested or reopenRequested is set, the camera is opened again with the stored
            // template, view and useFrontCamera, which is how requestClose switches between front
            // and back cameras.
            cameraOpened = false;
            if (closeRequested || reopenRequested) {
                // Posting to the main looper makes open run there rather than on the thread that
                // delivered this callback.
                Handler reopenHandler = new Handler(context.getMainLooper());
                reopenHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        open(templateType, textureView, useFrontCamera);
                    }
                });
            }
            super.onClosed(camera);
        }
    };

    // Returns a callback when a preview from the camera is available
    private ImageReader.OnImageAvailableListener previewListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            try {
                // acquireLatestImage discards older queued frames, and the reader holds at most
                // two images, so an acquired image has to be closed before more can be taken.
                Image image = imageReader.acquireLatestImage();
                // While a frame is being processed, a new one is closed unread, so frames are
                // skipped rather than queued.
                if (image != null && !frameProcessing) {
                    // Normal processing runs unless the DL scan feature is on, the callback type
                    // is IMG_ONLY and a scan has completed; that combination is handled by the
                    // else branch further down.
                    if (!DependencyCallbackManager.isDLScanFeatureEnabled() || DependencyCallbackManager.getCallBackDataType() != DependencyCallbackManager.IMG_ONLY || !DependencyCallbackManager.isScanCompleted()) {
                        // With decodeOnce set and the decode manager's f() true, its e() decides.
                        // False drops this frame; true stops the repeating and pending captures
                        // and still decodes this frame, after which no preview frames arrive until
                        // startPreview or resetCapture runs.
                        if (DecodeManager.getInstance(context).f() && decodeOnce) {
                            if (!DecodeManager.getInstance(context).e()) {
                                image.close();
                                return;
                            } else {
                                stopCaptures();
                            }
                        }
                        // Plane 0 of YUV_420_888 is the luma plane with a pixel stride of 1, but
                        // its row stride can exceed the width, so rows are copied one at a time.
                        // For width 1920 and row stride 2048, row i is read from buffer offset
                        // i*2048 and written at i*1920, giving a packed 1920x1080 grey image.
                        int width = image.getWidth();
                        int height = image.getHeight();
                        Image.Plane plane = image.getPlanes()[0];
                        final int lineDelta = plane.getRowStride();
                        final byte[] sourceData = new byte[width * height];
                        for (int i = 0; i < height; ++i) {
                            plane.getBuffer().position(i * lineDelta);
                            plane.getBuffer().get(sourceData, i * width, width);
                        }
                        // getTransformedSize gives the part of the capture that the texture shows.
                        // cropFrame cuts that size from the centre of the packed frame and records
                        // the result in croppedWidth and croppedHeight, which the task below
                        // reads.
                        Size newSize = getTransformedSize();
                        final byte[] croppedData = cropFrame(sourceData, width, height, newSize.getWidth(), newSize.getHeight());
                        // Tasks go straight to pool threads; when none can take this one, the
                        // SilentRejectHandler drops it and this frame is simply lost.
                        decodeExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the worker thread, so a task that starts while
                                // another frame is in progress returns without work. The row
                                // stride passed on equals croppedWidth because the cropped buffer
                                // has no padding.
                                if (!frameProcessing) {
                                    frameProcessing = true;
                                    // SwiftOCR mode rotates the frame to display orientation
                                    // first. DL scan with RESULT_ONLY decodes without rotation and
                                    // reports only hits, and every other case goes to decodeFrame,
                                    // which reports to the plugins.
                                    if (DependencyCallbackManager.isSwiftOCREnabled()) {
                                        if (!swiftProcessing) {
                                            swiftProcessing = true;
                                            rotateAndDecode(croppedData, croppedWidth, croppedHeight, croppedWidth);
                                            swiftProcessing = false;
                                        }
                                    } else if (DependencyCallbackManager.isDLScanFeatureEnabled() && DependencyCallbackManager.getCallBackDataType() == DependencyCallbackManager.RESULT_ONLY) {
                                        decodeAndCallback(croppedData, croppedWidth, croppedHeight, croppedWidth);
                                    } else {
                                        decodeFrame(croppedData, croppedWidth, croppedHeight, croppedWidth);
                                    }
                                    frameProcessing = false;
                                }
                            }
                        });
                        // The image can be closed as soon as the luma bytes are copied, since the
                        // task works only on its own arrays.
                        image.close();
                        return;
                    } else if (DependencyCallbackManager.isScanCompleted()) {
                        DependencyCallbackManager.setScanCompleted(false);
                        DependencyCallbackManager.swiftCallback(image, null, null);
                        image.close();
                        return;
                    }
                } else if (image != null)
                    image.close();
            } catch (Exception e) {
                // Any exception in this listener is printed and not rethrown.
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the still captures that takePicture sends to the JPEG reader.
     */
    private ImageReader.OnImageAvailableListener captureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The reader holds one image, so this one must be closed before the next still can
            // arrive.
            Image img = captureImageReader.acquireLatestImage();
            // For JPEG the single plane holds the compressed bytes; the whole buffer capacity is
            // copied out for BitmapFactory.
            ByteBuffer buffer = img.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.capacity()];
            buffer.get(data);
            // With no listener set, the bytes are still copied but no Bitmap is made.
            if (imageListener != null) {
                Bitmap capturedImage = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                imageListener.onImageAvailable(capturedImage);
            }
            img.close();
        }
    };

    // Finishes ups the backgroundThread
    private void stopBackgroundThread() {
        // quitSafely lets messages already queued run, and join waits for the thread to end. The
        // fields are then cleared so the next open's startBackgroundThread creates a fresh thread.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                if (backgroundThread != null) {
                    backgroundThread.join();
                    backgroundThread = null;
                    backgroundHandler = null;
                }
            } catch (InterruptedException e) {
                HSMLog.e(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * abortCaptures discards queued and in-flight requests, and stopRepeating ends the preview
     * stream; frames flow again only after startPreview. Without a session nothing happens.
     */
    public void stopCaptures() {
        try {
            if (captureSession != null) {
                captureSession.abortCaptures();
                captureSession.stopRepeating();
            }
        } catch (CameraAccessException e) {
            HSMLog.e(e.getMessage());
        }
    }

    // Spawns a new thread and ups Handler to server captureSession
    private void startBackgroundThread() {
        try {
            // A new thread is started on every open and stopped by closeCamera. The reader
            // listeners and the device and session callbacks all run on it.
            backgroundThread = new HandlerThread("Camera_2_Manager");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        } catch (Exception e) {
            HSMLog.e(e.getMessage());
        }
    }

    /**
     * Null until chooseSizes has run for a camera.
     */
    public Size getCaptureSize() {
        return captureSize;
    }

    /**
     * The same object is returned each time. Its fields are overwritten whenever a decode
     * succeeds, and it holds the frame array itself, not a copy.
     */
    public CapturedImage getDecodedFrame() {
        return decodedFrame;
    }

    /**
     * The same object each time, refilled with the frame handed to decodeFrame or rotateAndDecode
     * whether or not decoding succeeds.
     */
    public CapturedImage getPreviewFrame() {
        return previewFrame;
    }

    /**
     * Maps the Surface rotation constants to degrees; ROTATION_0 and any other value give 0. It
     * needs the textureView passed to open.
     */
    public int getDisplayRotation() {
        switch (textureView.getDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * The last value given to setZoom, not clamped; computeCropRegion clamps only the crop it
     * builds.
     */
    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * True from onOpened until onClosed.
     */
    public Boolean getCameraOpened() {
        return cameraOpened;
    }

    /**
     * The requested torch state, kept even with no session; configurePreview applies it when the
     * next session is built.
     */
    public boolean isFlashEnabled() {
        HSMLog.trace();
        return flashEnabled;
    }

    /**
     * Starts true and is cleared for good once a session that includes the still reader fails to
     * configure; takePicture then returns false.
     */
    public boolean isStillCaptureEnabled() {
        return stillCaptureEnabled;
    }

    // Stops pending captures and restarts the preview
    public void resetCapture() {
        stopCaptures();
        startPreview();
    }

    // Begins a repeating capture request that is passed into captureSessions
    public void startPreview() {
        // The request is built from the current builder, so changes made by zoom, flash or the
        // builder listener reach the camera only when a repeating request is set again. The
        // callback runs on the handler thread and only updates focusLocked.
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                    // Focus counts as locked for FOCUSED_LOCKED or PASSIVE_FOCUSED and as unlocked
                    // for any other reported AF state. Results with no AF state leave focusLocked
                    // as it was, and partial results can report the state before the full result
                    // does.
                    Integer afState = partialResult.get(CaptureResult.CONTROL_AF_STATE);
                    if (null != afState) {
                        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            focusLocked = true;
                        } else {
                            focusLocked = false;
                        }
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // The same rule as for partial results, applied to the complete result.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (null != afState) {
                        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            focusLocked = true;
                        } else {
                            focusLocked = false;
                        }
                    }
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            HSMLog.e(e.getMessage());
        } catch (IllegalStateException e) {
            // Setting a repeating request on a closed session throws IllegalStateException, which
            // is only logged at debug level here.
            HSMLog.d("IllegalStateException in startPreview()");
        }
    }

    // sets the value for decodedFrame
    private void setDecodedFrame(byte[] frame, int width, int height, int rowStride) {
        // Keeps a reference to the caller's array, not a copy.
        decodedFrame.rawData = frame;
        decodedFrame.width = width;
        decodedFrame.height = height;
        decodedFrame.lineDelta = rowStride;
    }

    // sets the value for previewFrame
    private void setPreviewFrame(byte[] frame, int width, int height, int rowStride) {
        // Fields are replaced in place and the array is kept by reference; rotateAndDecode can
        // pass a null array here.
        previewFrame.rawData = frame;
        previewFrame.width = width;
        previewFrame.height = height;
        previewFrame.lineDelta = rowStride;
    }

    public Resolutions getResolution() {
        return resolution;
    }

    /**
     * Without the CAMERA permission it returns after closeCamera, which acts only if a camera is
     * already open.
     */
    private void openCamera(int width, int height, boolean useFrontCamera) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            closeCamera();
            return;
        }

        // selectCamera must run first because it sets cameraId, captureSize and both readers;
        // configureTransform returns early while captureSize is null.
        selectCamera(width, height, useFrontCamera);
        configureTransform(width, height);
        try {
            // Attempt to lock the camera
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // Open camera device and through deviceStageCallback when state changes
            cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
        } catch (InterruptedException e) {
            // An interrupt while waiting leaves the permit untouched and the camera unopened.
            e.printStackTrace();
        } catch (CameraAccessException e) {
            // openCamera failed after the lock was taken, so no state callback will release it.
            cameraLock.release();
            e.printStackTrace();
        }
    }

    /**
     * Once the instance is dropped, the next getInstance builds a new manager, reloads the camera
     * ids and keeps the context passed then.
     */
    public static void destroy() {
        HSMLog.trace();
        if (instance != null) {
            instance.closeCamera();
            instance = null;
        }
    }

    //Sets the presence of values in the camera id sets upon creation
    private void loadCameraIds() {
        // Cameras are sorted once, at construction, by LENS_FACING. Ids whose facing is neither
        // front nor back, such as external cameras, go into neither set, so selectCamera never
        // picks them.
        try {
            String[] ids = cameraManager.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer direction = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (direction != null && direction == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraIds.add(id);
                } else if (direction == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraIds.add(id);
                }
            }
        } catch (CameraAccessException e) {
            HSMLog.e(e);
        }
    }

    /**
     * AUTO is always offered. FULL_HD and MAX_DOF are added only when the decode manager's
     * GetFeatureIDAvailable(1) is true, and UHD only then and only if some camera lists a
     * YUV_420_888 size of at least 3840x2160; a 4032x3024 size, for example, qualifies.
     */
    public ArrayList getAvailableResolutions() {
        ArrayList<Resolutions> resolutions = new ArrayList<>();
        resolutions.add(Resolutions.AUTO);
        if (DecodeManager.getInstance(context).GetFeatureIDAvailable(1)) {
            resolutions.add(Resolutions.FULL_HD);
            resolutions.add(Resolutions.MAX_DOF);
            try {
                String[] ids = cameraManager.getCameraIdList();
                CameraCharacteristics characteristics;
                boolean UHDFound = false;
                for (String id : ids) {
                    characteristics = cameraManager.getCameraCharacteristics(id);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                    if (sizes != null)
                        for (Size size : sizes)
                            if (size.getWidth() >= 3840 && size.getHeight() >= 2160)
                                UHDFound = true;
                }
                if (UHDFound)
                    resolutions.add(Resolutions.UHD);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return resolutions;
    }

    /**
     * Synchronized with decodeFrame and rotateAndDecode, so one decode runs at a time. Only
     * non-empty result arrays reach swiftCallback, and a miss is not reported anywhere.
     */
    private synchronized void decodeAndCallback(byte[] frame, int width, int height, int rowStride) {
        HSMDecodeResult[] results = DecodeManager.getInstance(context).decodeImage(frame, width, height, rowStride);
        if (results.length > 0) {
            DependencyCallbackManager.swiftCallback(null, results, null);
        }
    }

    /**
     * Not synchronized. The context from the first call is kept for the life of the instance, and
     * later calls use it whatever they pass.
     */
    public static Camera2Manager getInstance(Context context) {
        if (instance == null) {
            instance = new Camera2Manager(context);
        }
        return instance;
    }

    /**
     * Records which camera to use, then closes it; onClosed sees closeRequested and reopens
     * through open. The flag is cleared when the new session configures or fails to configure, or
     * when the device errors without a session, and a call made while a request is still pending
     * is ignored.
     */
    public void requestClose(boolean front) {
        if (!closeRequested) {
            closeRequested = true;
            if (front) {
                useFrontCamera = true;
            } else {
                useFrontCamera = false;
            }
            closeCamera();
        }
    }

    /**
     * Returns at once unless a device is open. It waits without a timeout for the permit, so an
     * openCamera whose callback has not yet come back holds it off. The session is closed before
     * the device, then the readers, the handler thread and the preview surface; cameraOpened is
     * cleared later by onClosed, and the permit is given back in finally.
     */
    public void closeCamera() {
        if (!getCameraOpened())
            return;
        try {
            cameraLock.acquire();
            HSMLog.trace();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
            }
            if (null != previewImageReader) {
                previewImageReader.close();
                previewImageReader = null;
            }
            if (null != captureImageReader) {
                captureImageReader.close();
                captureImageReader = null;
            }
            if (backgroundThread != null) {
                stopBackgroundThread();
            }
            if (previewSurface != null) {
                previewSurface.release();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    /**
     * The value is stored even without a session, and configurePreview applies it to the next
     * session when it is not 1.0. The repeating request set here has no capture callback, so
     * focusLocked stops updating until startPreview sets one again.
     */
    public void setZoom(double zoomScale) {
        zoomLevel = zoomScale;
        try {
            if (captureSession != null) {
                Rect rect = computeCropRegion(zoomScale);
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Works out how much of the capture frame the texture shows by mapping a capture-sized
     * rectangle through the inverse of the texture transform. With rotation 0 or 180 the rectangle
     * is laid out height by width to match the portrait view, and the result is swapped back to
     * frame order. Example: for a 1920x1080 capture in portrait and a transform that doubles x,
     * the inverse halves the 1080 side to 540, so the result is 1920x540 and cropFrame keeps the
     * middle 540 rows.
     */
    private Size getTransformedSize() {
        Matrix currentMatrix = textureView.getTransform(null);
        Matrix invertedMatrix = new Matrix();
        RectF textureRectF;
        currentMatrix.invert(invertedMatrix);
        int displayRotation;
        displayRotation = getDisplayRotation();
        int width = captureSize.getWidth();
        int height = captureSize.getHeight();
        if ((displayRotation != 0) && (displayRotation != 180)) {
            textureRectF = new RectF(0, 0, width, height);
            invertedMatrix.mapRect(textureRectF);
        } else {
            textureRectF = new RectF(0, 0, height, width);
            invertedMatrix.mapRect(textureRectF);
        }
        if ((displayRotation != 0) && (displayRotation != 180)) {
            return new Size((int) textureRectF.width(), (int) textureRectF.height());
        } else {
            return new Size((int) textureRectF.height(), (int) textureRectF.width());
        }
    }

    /**
     * The template and view are kept for the reopen that onClosed triggers. If the surface already
     * exists, the camera opens now on this thread with front; otherwise the listener opens it when
     * the surface appears.
     */
    public void open(int template, TextureView view, boolean front) {
        this.templateType = template;
        this.textureView = view;
        startBackgroundThread();
        if (view.isAvailable())
            openCamera(view.getWidth(), view.getHeight(), front);
        else
            view.setSurfaceTextureListener(surfaceListener);
    }

    /**
     * Builds a centred crop in active-array coordinates whose sides are the array's sides divided
     * by the zoom, after capping the zoom at the camera's maximum digital zoom. Example: a
     * 4000x3000 array at zoom 2 gives half-sizes of 1000 and 750 around centre (2000,1500), so the
     * crop is left 1000, top 750, right 3000, bottom 2250.
     */
    private Rect computeCropRegion(double zoomScale) throws CameraAccessException {
        CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
        double maxZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (zoomScale > maxZoom) {
            zoomScale = maxZoom;
        }

        Rect bounds = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Rect result = new Rect();
        int currentCenterX = bounds.width() / 2;
        int currentCenterY = bounds.height() / 2;
        int newDistX = (int) ((0.5f * bounds.width()) / zoomScale);
        int newDistY = (int) ((0.5f * bounds.height()) / zoomScale);
        result.left = currentCenterX - newDistX;
        result.top = currentCenterY - newDistY;
        result.right = currentCenterX + newDistX;
        result.bottom = currentCenterY + newDistY;

        return result;
    }

    // Rotates the frame to match the display and sensor orientation, then passes it to the
    // Swift callbacks or decodes it.
    private synchronized void rotateAndDecode(byte[] frame, int frameWidth, int frameHeight, int rowStride) {
        // The switch only chooses the output width and height, swapping them when sensor and
        // display are a quarter turn apart. The pixel moves below handle just four sensor and
        // display pairings; any other pairing leaves the data null, which is stored as the preview
        // frame and reported as a decode failure.
        try {
            int width, height;
            int displayRotation;
            displayRotation = getDisplayRotation();
            switch (displayRotation) {
                case 0:
                case 180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        width = frameHeight;
                        height = frameWidth;
                    } else {
                        width = frameWidth;
                        height = frameHeight;
                    }
                    break;
                case 90:
                case 270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        width = frameHeight;
                        height = frameWidth;
                    } else {
                        width = frameWidth;
                        height = frameHeight;
                    }
                    break;
                default:
                    width = frameWidth;
                    height = frameHeight;
                    HSMLog.e("Display rotation is invalid: " + displayRotation);
            }

            byte[] mPreviewData = null;

            if (sensorOrientation == 90 && displayRotation == 0) {
                mPreviewData = new byte[frameWidth * frameHeight];
                int count = 0;
                // Sensor 90 with display 0 turns the frame a quarter turn clockwise: each source
                // column, read bottom to top, becomes an output row. A 4x2 frame with rows abcd
                // and efgh becomes the 2x4 frame ea, fb, gc, hd.
                for (int column = 0; column < frameWidth; column++) {
                    for (int row = frameHeight - 1; row >= 0; row--) {
                        mPreviewData[count++] = frame[row * frameWidth + column];
                    }
                }
            } else if (sensorOrientation == 270 && displayRotation == 0) {
                // Sensor 270 with display 0 turns the other way: the source pixel at row r, column
                // c goes to output row frameWidth-1-c, column r. The same 4x2 frame becomes dh,
                // cg, bf, ae.
                mPreviewData = new byte[frameWidth * frameHeight];
                for (int column = 0; column < frameHeight; column++) {
                    for (int row = 0; row < frameWidth; row++) {
                        mPreviewData[((frameWidth - 1 - row) * frameHeight) + column] = frame[(column * frameWidth) + row];
                    }
                }
            } else if ((sensorOrientation == 90 && displayRotation == 270) || (sensorOrientation == 270 && displayRotation == 90)) {
                mPreviewData = new byte[frameWidth * frameHeight];
                int count = 0;
                // Reading the packed buffer backwards gives a half turn, which these two opposite
                // pairings need; the dimensions are unchanged.
                for (int i = mPreviewData.length - 1; i >= 0; i--) {
                    mPreviewData[count++] = frame[i];
                }
            } else if ((sensorOrientation == 90 && displayRotation == 90) || (sensorOrientation == 270 && displayRotation == 270)) {
                // These pairings are already upright, so the cropped frame is used as it is.
                mPreviewData = frame;
            }
            // The output is packed, so its row stride equals its width.
            setPreviewFrame(mPreviewData, width, height, width);
            if (mPreviewData != null) {
                // With IMG_ONLY callbacks and the decode manager's j() true, the upright image is
                // sent undecoded. Otherwise it is decoded: a hit updates decodedFrame and reaches
                // swiftCallback, while a miss goes to the plugin manager.
                if (DependencyCallbackManager.getCallBackDataType() == DependencyCallbackManager.IMG_ONLY && DecodeManager.getInstance(context).j()) {
                    DependencyCallbackManager.swiftCallback(null, mPreviewData, width, height);
                } else {
                    HSMDecodeResult[] results = DecodeManager.getInstance(context).decodeImage(mPreviewData, width, height, width);
                    if (results.length > 0) {
                        setDecodedFrame(mPreviewData, width, height, width);
                        DependencyCallbackManager.swiftCallback(results, mPreviewData, width, height);
                    } else {
                        PluginManager.onDecodeFailed();
                    }
                }
            } else {
                PluginManager.onDecodeFailed();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Runs from onOpened and depends on selectCamera having set captureSize and both readers. The
     * texture buffer is sized to the capture size, so the preview surface and the YUV reader get
     * frames of the same size. The preview request targets both surfaces, which is how each
     * preview frame reaches previewListener, and the stored flash and zoom are applied before the
     * session exists.
     */
    private void configurePreview(int template, TextureView view) {
        SurfaceTexture texture = view.getSurfaceTexture();
        assert assertionsOff || texture != null;
        texture.setDefaultBufferSize(captureSize.getWidth(), captureSize.getHeight());
        previewSurface = new Surface(texture);
        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(template);
            previewRequestBuilder.addTarget(previewSurface);
            previewRequestBuilder.addTarget(previewImageReader.getSurface());
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            if (zoomLevel != 1.0) {
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, computeCropRegion(zoomLevel));
            }
            // The still request targets only the JPEG reader and is sent by takePicture.
            stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequestBuilder.addTarget(captureImageReader.getSurface());
            // Session creation is asynchronous; the repeating preview starts from its onConfigured
            // callback.
            createSession(previewSurface);
        } catch (CameraAccessException e) {
            HSMLog.e(e.getMessage());
        } catch (IllegalStateException e) {
            HSMLog.d("IllegalStateException in configureCaptureSession()");
        }
    }

    /**
     * The still reader joins the session only while stillCaptureEnabled is true.
     */
    private void createSession(final Surface surface) {
        try {
            List<Surface> surfaces;
            if (stillCaptureEnabled) {
                surfaces = Arrays.asList(surface, previewImageReader.getSurface(), captureImageReader.getSurface());
            } else {
                surfaces = Arrays.asList(surface, previewImageReader.getSurface());
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    HSMLog.d("Camera capture session configured");
                    // If onDisconnected, onError or the surface listener cleared cameraDevice
                    // while the session was being set up, the new session is ignored.
                    if (null == cameraDevice) {
                        return;
                    }
                    captureSession = session;
                    // The builder listener sees the preview builder before the first repeating
                    // request is built, so its settings apply from the first frame.
                    if (builderListener != null && previewRequestBuilder != null) {
                        builderListener.OnCaptureRequestBuilderAvailable(previewRequestBuilder);
                    }
                    startPreview();
                    // A configured session ends a close or reopen cycle, so later requestClose
                    // calls are accepted again.
                    if (closeRequested) {
                        closeRequested = false;
                    }
                    if (reopenRequested) {
                        reopenRequested = false;
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    HSMLog.e("Could not configure capture session.");
                    // A failure also ends the cycle. If the still reader was part of the session,
                    // the session is tried once more without it; a second failure only logs, and
                    // still capture stays off for this instance.
                    if (closeRequested)
                        closeRequested = false;
                    if (reopenRequested)
                        reopenRequested = false;
                    if (stillCaptureEnabled) {
                        stillCaptureEnabled = false;
                        createSession(surface);
                    }
                }

            }, backgroundHandler);
        } catch (CameraAccessException e) {
            HSMLog.e(e.getMessage());
        } catch (IllegalStateException e) {
            HSMLog.d("IllegalStateException in createCaptureSession()");
        }
    }

    /**
     * The listener is stored even when nothing is sent. True only means the still request was
     * submitted, not that an image has arrived.
     */
    public boolean takePicture(ImageListener listener) {
        try {
            imageListener = listener;
            if (captureSession != null && stillCaptureEnabled) {
                // Needs a configured session with the still output; the JPEG arrives in
                // captureListener, which passes a Bitmap to the listener given here.
                captureSession.capture(stillRequestBuilder.build(), null, null);
                return true;
            }
        } catch (CameraAccessException e) {
            HSMLog.e(e.getMessage());
        }
        return false;
    }

    /**
     * Returns -1 when no camera is open or its characteristics cannot be read. A front lens adds
     * the sensor orientation and a back lens subtracts rot from it, both mod 360: a back sensor at
     * 90 with rot 270 gives (90-270+360)%360 = 180, and a front sensor at 270 with rot 90 gives 0.
     */
    public int getImageRotation(int rot) {
        if (!getCameraOpened())
            return -1;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer direction = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (direction != null && direction == CameraCharacteristics.LENS_FACING_FRONT)
                rot = (rot + characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)) % 360;
            else
                rot = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - rot + 360) % 360;

            return rot;
        } catch (CameraAccessException e) {
            HSMLog.e(e);
            return -1;
        }
    }

    /**
     * The back camera is used unless front is requested or there is no back camera. If the front
     * set is empty in that case, no camera is chosen and cameraId, the sizes and the readers keep
     * whatever values they had.
     */
    private void selectCamera(int width, int height, boolean front) {
        try {

            if (front || backCameraIds.isEmpty()) {
                if (!frontCameraIds.isEmpty()) {
                    chooseSizes(width, height, frontCameraIds);
                    useFrontCamera = true;
                }
            } else {
                chooseSizes(width, height, backCameraIds);
                useFrontCamera = false;
            }
        } catch (NullPointerException e) {
            HSMLog.e(e);
        }
    }

    /**
     * Only the first id in the set's iteration order that has a stream configuration map is used,
     * and the loop returns after it. The view size is stored and swapped to sensor order where
     * needed; then the preview size, the capture size and both readers are set up before cameraId
     * is recorded.
     */
    private void chooseSizes(int width, int height, Set cameraIds) {
        try {
            viewWidth = width;
            viewHeight = height;
            for (Object capturedCameraId : cameraIds) {
                String cameraId = (String) capturedCameraId;
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap info = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (info == null)
                    continue;
                int maxWidth = width;
                int maxHeight = height;
                // Swap the view dimensions when the sensor is rotated relative to the display.
                int orientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                // Kept in the field for configureTransform and rotateAndDecode.
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                switch (orientation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                            maxWidth = height;
                            maxHeight = width;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                            maxWidth = height;
                            maxHeight = width;
                        }
                        break;
                    default:
                        HSMLog.e("Display rotation is invalid: " + orientation);
                }
                // largestSize is always the largest YUV size, and previewSize is chosen from the
                // texture sizes against the rotated view size.
                largestSize = Collections.max(Arrays.asList(info.getOutputSizes(ImageFormat.YUV_420_888)), new SizeAreaComparator());
                previewSize = chooseOptimalSize(info.getOutputSizes(SurfaceTexture.class), maxWidth, maxHeight, largestSize);
                // fullSizeCapture and MAX_DOF both capture at the largest YUV size; otherwise
                // chooseResolution picks from the YUV sizes by the resolution setting.
                if (fullSizeCapture) {
                    captureSize = largestSize;
                } else {
                    if (resolution == Resolutions.MAX_DOF) {
                        captureSize = largestSize;
                    } else {
                        captureSize = chooseResolution(info.getOutputSizes(ImageFormat.YUV_420_888), previewSize);
                    }
                }
                // The YUV reader holds two images and the JPEG reader one, at the largest size.
                // Both call back on the handler thread, which must already exist.
                previewImageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.YUV_420_888, 2);
                previewImageReader.setOnImageAvailableListener(previewListener, backgroundHandler);
                captureImageReader = ImageReader.newInstance(largestSize.getWidth(), largestSize.getHeight(), ImageFormat.JPEG, 1);
                captureImageReader.setOnImageAvailableListener(captureListener, backgroundHandler);
                // The local cameraId shadows the field until this line.
                this.cameraId = cameraId;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            HSMLog.e(e);
        }
    }

    /**
     * Works only from API 23 (M) on; below that the call does nothing and flashEnabled is
     * unchanged. With a session, torch mode is set on the preview builder and the repeating
     * request is replaced by one without a capture callback.
     */
    public void setFlash(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HSMLog.trace();
            flashEnabled = on;
            try {
                if (captureSession != null) {
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                }
            } catch (Exception e) {
                HSMLog.e(e);
            }
        }
    }

    /**
     * Builds the texture transform from the capture size, the sensor orientation and the display
     * rotation. It returns early until open and selectCamera have set the view and the capture
     * size.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || captureSize == null || context == null)
            return;
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        int captureWidth = captureSize.getWidth();
        int captureHeight = captureSize.getHeight();
        int sensorRotation = (sensorOrientation == 0 ? 0 : sensorOrientation);
        // Turns the sensor orientation into the opposite rotation, so 90 becomes 270 and 0 stays
        // 0.
        sensorRotation = (360 - sensorRotation) % 360;
        int displayRotation = getDisplayRotation();
        float rotatedWidth;
        float rotatedHeight;
        // The sizes are swapped when the two rotations differ by a quarter turn. Java's remainder
        // can be negative, as in (0-90)%180 = -90, but only zero versus nonzero matters here.
        if ((sensorRotation - displayRotation) % 180 == 0) {
            rotatedWidth = captureWidth;
            rotatedHeight = captureHeight;
        } else {
            rotatedWidth = captureHeight;
            rotatedHeight = captureWidth;
        }
        float viewSizeRatio = viewRect.width() / viewRect.height();
        float textureSizeRatio = rotatedWidth / rotatedHeight;
        Matrix matrix = new Matrix();
        displayMatrix = new Matrix();
        PointF scaleRatio;
        // Example: sensor 90, display 0, capture 1920x1080, view 1080x2160. The rotated size is
        // 1080x1920, and the view ratio 0.5 is below the texture ratio 0.5625, so x scales by
        // (2160/1080)*(1080/1920) = 1.125 and y by 1. This widens the image about the view centre
        // and cuts off its sides.
        if (viewSizeRatio < textureSizeRatio) {
            if (sensorOrientation != 180 && sensorOrientation != 0)
                scaleRatio = new PointF((viewRect.height() / viewRect.width()) * ((float) captureHeight / captureWidth), 1);
            else if (displayRotation != 90 && displayRotation != 270)
                scaleRatio = new PointF(1, 1);
            else
                scaleRatio = new PointF((viewRect.height() / viewRect.width()) * (rotatedHeight / rotatedWidth), 1);
        } else {
            if (sensorOrientation != 180 && sensorOrientation != 0)
                scaleRatio = new PointF(1, (viewRect.width() / viewRect.height()) * ((float) captureWidth / captureHeight));
            else if (displayRotation != 90 && displayRotation != 270)
                scaleRatio = new PointF(1, 1);
            else
                scaleRatio = new PointF(1, (viewRect.width() / viewRect.height()) * textureSizeRatio);
        }
        // In landscape both axes are multiplied by the same factor, which keeps the ratio between
        // them.
        if (displayRotation % 180 != 0) {
            float multiplier;
            if (viewSizeRatio < textureSizeRatio) {
                multiplier = textureSizeRatio;
            } else {
                multiplier = rotatedHeight / rotatedWidth;
            }
            scaleRatio.x *= multiplier;
            scaleRatio.y *= multiplier;
        }
        matrix.setScale(scaleRatio.x, scaleRatio.y, viewRect.centerX(), viewRect.centerY());
        displayMatrix.setScale(scaleRatio.x, scaleRatio.y, viewRect.centerX(), viewRect.centerY());
        // Rotates back by the display rotation about the view centre; displayMatrix gets no
        // rotation.
        int rotation = 0 - displayRotation;
        if (rotation != 0) {
            matrix.postRotate(rotation, viewRect.centerX(), viewRect.centerY());
        }
        textureView.setTransform(matrix);
    }

    /**
     * The ratios here are integer quotients before rounding, so a 1920x1080 view gives 1 and a
     * 1080x1920 view gives 0. Sizes smaller than the view on either side are skipped, later
     * matches with the same ratio replace earlier ones, and with no match at all 1920x1080 is
     * returned. Example: for a 1920x1080 view with choices 4000x3000 then 1920x1080, both have
     * ratio 1, the second replaces the first as the upper pick, and since diffMax 0 is below
     * diffSet the result is 1920x1080.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Among sizes at least as large as the view, pick the one whose rounded aspect ratio is closest to the view's.

        int aspectRatioW = Math.round(width / height);

        float setW = 1920;
        float setH = 1080;
        float maxW = setW;
        float maxH = setH;
        float maxAR = Float.MAX_VALUE;
        float minAR = Float.MIN_VALUE;

        for (Size option : choices) {
            int ar = Math.round(option.getWidth() / option.getHeight());
            if (option.getWidth() >= width && option.getHeight() >= height && maxAR >= ar && ar >= aspectRatioW) {
                maxW = option.getWidth();
                maxH = option.getHeight();
                maxAR = ar;
            } else if (option.getWidth() >= width && option.getHeight() >= height && minAR <= ar && ar <= aspectRatioW) {
                setW = option.getWidth();
                setH = option.getHeight();
                minAR = ar;
            }
        }

        float diffMax = maxAR - aspectRatioW;
        float diffSet = aspectRatioW - minAR;
        if (diffMax < diffSet)
            return new Size((int) maxW, (int) maxH);
        return new Size((int) setW, (int) setH);
    }

    /**
     * With AUTO, sizes whose integer ratio matches the preview's and whose area is at most
     * 5,000,000 pixels compete, and the largest under SizeAreaComparator wins. For a 1920x1080
     * preview, 2560x1440 (3,686,400) qualifies but 3840x2160 does not. FULL_HD and UHD keep
     * ratio-1 sizes up to 1920x1080 and 3840x2160 pixels, and any other setting, or no match,
     * returns the first listed size.
     */
    private Size chooseResolution(Size[] choices, Size previewSize) {
        List<Size> availableSizes = new ArrayList<>();
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        if (resolution == Resolutions.AUTO) {
            for (Size choice : choices) {
                if ((Math.round(choice.getWidth() / choice.getHeight()) == Math.round(width / height)) && (choice.getWidth() * choice.getHeight() <= 5000000))
                    availableSizes.add(choice);
            }
            if (availableSizes.size() > 0) {
                return Collections.max(availableSizes, new SizeAreaComparator());
            }
        } else if (resolution == Resolutions.FULL_HD) {
            availableSizes = new ArrayList<>();
            for (Size choice : choices) {
                if ((Math.round(choice.getWidth() / choice.getHeight()) == Math.round(1.0f)) && (choice.getWidth() * choice.getHeight() <= 1920 * 1080))
                    availableSizes.add(choice);
            }
            if (availableSizes.size() > 0) {
                return Collections.max(availableSizes, new SizeAreaComparator());
            }
        } else if (resolution == Resolutions.UHD) {
            availableSizes = new ArrayList<>();
            for (Size choice : choices) {
                if ((Math.round(choice.getWidth() / choice.getHeight()) == Math.round(1.0f)) && (choice.getWidth() * choice.getHeight() <= 3840 * 2160))
                    availableSizes.add(choice);
            }
            if (availableSizes.size() > 0) {
                return Collections.max(availableSizes, new SizeAreaComparator());
            }
        }
        return choices[0];
    }

    // Crops the centre of the frame to the requested size and stores the resulting dimensions
    public byte[] cropFrame(byte[] fullImage, int width, int height, int croppedWidth, int croppedHeight) {
        int x = (width - croppedWidth) / 2;
        int y = (height - croppedHeight) / 2;
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        this.croppedWidth = Math.min(croppedWidth, width - x);
        this.croppedHeight = Math.min(croppedHeight, height - y);

        byte[] croppedImage = new byte[this.croppedWidth * this.croppedHeight];
        for (int i = 0; i < this.croppedHeight; i++)
            System.arraycopy(fullImage, (y + i) * width + x, croppedImage, i * this.croppedWidth, this.croppedWidth);
        return croppedImage;
    }

    /**
     * Takes effect at the next onConfigured, which passes the preview builder on before the first
     * repeating request.
     */
    public void setBuilderListener(CaptureRequestBuilderListener builderListener) {
        this.builderListener = builderListener;
    }

    // When set, preview frames are gated by the decode manager's freeze state
    public void setDecodeOnce(boolean decodeOnce) {
        // Read by previewListener on every frame, so a change applies from the next frame.
        this.decodeOnce = decodeOnce;
    }

    private boolean decodeOnce = false;

    // Attempts to decode the current frame. If it's unsuccessful, notify the plugins

    private synchronized void decodeFrame(byte[] data, int width, int height, int lineDelta) {
        // The preview frame is recorded before decoding, so it changes even when decoding fails.
        // decodedFrame changes only on success, and the plugins hear of each frame either as a
        // decode or as a failure.
        try {
            setPreviewFrame(data, width, height, lineDelta);
            HSMDecodeResult[] results = DecodeManager.getInstance(context).decodeImage(data, width, height, lineDelta);
            if (results.length > 0) {
                setDecodedFrame(data, width, height, lineDelta);
                PluginManager.onDecode(results);
            } else {
                PluginManager.onDecodeFailed();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Only stores the choice; chooseSizes uses it the next time a camera is opened. Every setting
     * other than AUTO needs GetFeatureIDAvailable(1), and a refused setting returns false without
     * changing the current one.
     */
    public boolean setResolution(Resolutions resolutions) {
        switch (resolutions) {
            case AUTO: {
                resolution = Resolutions.AUTO;
                return true;
            }
            case FULL_HD: {
                if (DecodeManager.getInstance(context).GetFeatureIDAvailable(1)) {
                    resolution = Resolutions.FULL_HD;
                    return true;
                } else {
                    return false;
                }
            }
            case UHD: {
                if (DecodeManager.getInstance(context).GetFeatureIDAvailable(1)) {
                    try {
                        // UHD also needs some camera to list a YUV size of at least 3840x2160; if
                        // none does, the setting falls back to AUTO and false is returned.
                        String[] ids = cameraManager.getCameraIdList();
                        CameraCharacteristics characteristics;
                        boolean UHDFound = false;
                        for (String id : ids) {
                            characteristics = cameraManager.getCameraCharacteristics(id);
                            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                            if (sizes != null)
                                for (Size size : sizes)
                                    if (size.getWidth() >= 3840 && size.getHeight() >= 2160) {
                                        resolution = Resolutions.UHD;
                                        UHDFound = true;
                                    }
                        }
                        if (UHDFound) {
                            resolution = Resolutions.UHD;
                            return true;
                        } else {
                            resolution = Resolutions.AUTO;
                            return false;
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        return true;
                    }
                } else {
                    return false;
                }
            }
            case MAX_DOF: {
                if (DecodeManager.getInstance(context).GetFeatureIDAvailable(1)) {
                    resolution = Resolutions.MAX_DOF;
                    return true;
                } else {
                    return false;
                }
            }
            // Any other value resets the setting to AUTO and returns false.
            default: {
                resolution = Resolutions.AUTO;
                return false;
            }
        }
    }

    /**
     * Replaces the pool's default rejection policy, which throws; tasks the pool cannot take are
     * dropped without notice.
     */
    static class SilentRejectHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

        }
    }

    /**
     * The pool keeps three threads, grows to five and ends the extra threads after 60 idle
     * seconds. The SynchronousQueue holds no tasks, so a frame submitted while all five threads
     * are busy goes to SilentRejectHandler. Cameras are listed once here, so a camera added later
     * is not seen by this instance.
     */
    @SuppressWarnings("unchecked")
    private Camera2Manager(Context context) {
        HSMLog.trace();
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.decodeExecutor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        this.decodeExecutor.setRejectedExecutionHandler(new SilentRejectHandler());
        loadCameraIds();
    }

}
