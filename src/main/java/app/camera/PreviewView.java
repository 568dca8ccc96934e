package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

/**
 * Implements an Android View to display the surface of the camera hardware. The class also
 * controls the lifecycle of the camera hardware. This class uses different children objects
 * to interact with the device. The main structure is as followed:
 *
 * PreviewView
 *  - DecodeManager
 *  - CameraController
 *      - AutoFocusTask (Only called if autofocus is supported  by the device)
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback, PictureCallback {

    // Indicates the state of the preview
    private Boolean previewing = false;
    // Frame counter to determine when to run the auto-focus
    private int frameCounter = 1;

    // This is the main structure that is used to communicate with the camera hardware
    private CameraController cameraController = null;
    // The barcode engine
    private DecodeManager decodeManager = null;

    // Android context variables
    private Context context = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * Creates an instance of the PreviewView object which will control all actions according to the camera display and preview.
     * This method also initializes the CameraController with all its actions. To accomplish this the context of the parent process
     * is passed to the constructor.
     * @param context The context of the parent process of the PreviewView.
     */
    public PreviewView(Context context) {
        super(context);
        this.context = context;
        initController();
    }

    /**
     * Reattaches to the singleton and reopens the camera if needed before the preview restarts.
     */
    public void resume() {
        initController();
        startPreview();
    }

    public void pause() {
        stopPreview();
    }

    //==========================================================================================
    // Callbacks from camera
    //==========================================================================================

    /**
     * This class implements the callback for the camera preview. Every time the camera captures a frame this method is called.
     * It copies the luminance bytes of the frame and passes them to the decodeFrame method.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                // Stop the decoding process if the preview not occurs
                if (previewing && data != null) {
                    int cameraWidth, cameraHeight, pixelCount;
                    // Retrieve the image size from the camera
                    Camera.Parameters parms = cameraController.getCamera().getParameters();
                    Camera.Size cs = parms.getPreviewSize();
                    cameraWidth = cs.width;
                    cameraHeight = cs.height;
                    pixelCount = cameraWidth * cameraHeight;

                    // Check which reported size is lower to prevent array copy overflow
                    if (data.length < pixelCount) {
                        String err = "Preview Size Is Not Valid!\r\nThe set preview size is " + cameraWidth + "x" + cameraHeight +
                                "\r\nThe image returned is " + data.length + "bytes but should be at least " + pixelCount;
                        Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                        // The buffer is handed back so that later frames still arrive.
                        cameraController.getCamera().addCallbackBuffer(cameraController.callbackBuffer);
                        return;
                    }

                    // The luminance is copied because the camera buffer is requeued below and will
                    // be overwritten by the next frame.
                    byte[] newData = new byte[pixelCount];

                    System.arraycopy(data, 0, newData, 0, pixelCount);

                    decodeFrame(newData, cameraWidth, cameraHeight, cameraWidth);

                    // Plugins receive the original camera buffer, which is requeued right after
                    // this call.
                    PluginManager.onImage(data, cameraWidth, cameraHeight);
                }
                // In buffer mode, frames stop arriving once no buffer is queued, so the single
                // buffer is handed back after every frame.
                if (previewing)
                    cameraController.getCamera().addCallbackBuffer(cameraController.callbackBuffer);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        }
    };

    /**
     * This handles callbacks if an error occurs while operating the camera hardware.
     */
    Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            HSMLog.e("ERROR: " + error);
            // Only a dead camera server triggers a restart. Other errors are just logged.
            if(error == Camera.CAMERA_ERROR_SERVER_DIED) {
                cameraController.restart();
            }
        }
    };

    //==========================================================================================
    // Camera picture callbacks
    //==========================================================================================

    /**
     * Decodes a taken picture and continues the preview afterwards.
     *
     * @param data The incoming image data.
     * @param camera The camera hardware.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The decoded bitmap uses 4 bytes per pixel, so pixel i starts at byte 4*i and its third
        // byte is at 4*i + 2.
        byte[] rgbaData = ByteBuffer.allocate(b.getByteCount()).array();
        b.copyPixelsToBuffer(ByteBuffer.wrap(rgbaData));

        byte[] newData = new byte[b.getWidth() * b.getHeight()];
        // Take the third channel of each 4-byte pixel
        for(int i = 0, j = 2; i < newData.length; i++, j += 4) {
            newData[i] = rgbaData[j];
        }

        decodeFrame(newData, b.getWidth(), b.getHeight(), b.getWidth());

        // Continue the preview
        camera.startPreview();
    }

    //==========================================================================================
    // Methods of the SurfaceView
    //==========================================================================================

    /**
     * Adjusts the display orientation of the camera to the current rotation of the display.
     *
     * @param holder The surface holder.
     * @param format The format of the camera.
     * @param width The display width.
     * @param height The display height.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        HSMLog.trace();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        cameraController.setDisplayOrientation(windowManager.getDefaultDisplay().getRotation());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    //==========================================================================================
    // Preview
    //==========================================================================================

    /**
     * This method stops the preview from the camera view of the process. This is usually called when the process is paused or
     * the surface is destroyed.
     */
    private void stopPreview() {
        HSMLog.trace();
        try {
            // Stop all plugins
            PluginManager.stopPlugins();

            // The camera is released here only when keepOpen is false. Otherwise it stays open across
            // pause and surface loss.
            if (cameraController.isCameraOpen()) {
                // Cancel continuous auto-focus
                cameraController.refocus();

                // The preview is not stopped on the C771 model
                if (!Build.MODEL.equals("C771"))
                    cameraController.getCamera().stopPreview();
                if (!cameraController.keepOpen) {
                    previewing = false;
                    cameraController.release();
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    //==========================================================================================
    // Private methods
    //==========================================================================================

    /**
     * This method initializes the camera controller and the decode manager. It opens the camera if it is not kept open.
     */
    private void initController() {
        HSMLog.trace();
        try {
            cameraController = CameraController.getInstance(context);
            decodeManager = DecodeManager.getInstance(context);

            if ( !cameraController.keepOpen )
                cameraController.open();

            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method initializes the display of the camera preview and enables the mechanism to decode frames in real-time.
     */
    private void startPreview() {
        HSMLog.trace();
        try {
            if (startCamera(surfaceHolder)) {

                // Start the plugins
                PluginManager.startPlugins();

                // Set the camera to buffer mode
                cameraController.getCamera().addCallbackBuffer(cameraController.callbackBuffer);
                cameraController.getCamera().setPreviewCallbackWithBuffer(previewCallback);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Starts the background preview from the camera. This allows the display of a moving camera picture instead of static images.
     * @param holder The surface holder of the camera which forwards the camera image to the surface view.
     * @return Returns true if the camera has been started or false if an error occurs.
     */
    private Boolean startCamera(SurfaceHolder holder) {
        HSMLog.trace();
        try {
            // This is set before the calls that can throw, so it stays true even when this method
            // returns false.
            previewing = true;
            cameraController.getCamera().setErrorCallback(errorCallback);
            // Open display that is used to display the preview and forward it to the surface view
            cameraController.getCamera().setPreviewDisplay(holder);
            // This handles the picture callback
            cameraController.setPictureCallback(this);
            // Start the real preview
            cameraController.getCamera().startPreview();
            return true;
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }

    /**
     * Triggers autofocus when focus is supported and not continuous. It will be triggered only when
     * a specific threshold of frames is reached, to avoid consecutive focus operations.
     *
     * @param decodeOnly True after a successful decode; resets the frame counter without focusing.
     */
    private void triggerAutoFocus(boolean decodeOnly) {
        try {
            if (previewing && cameraController.focusSupported && !cameraController.continuousFocus) {

                // The counter restarts after a successful decode, and whenever decodeManager.k()
                // is false.
                if (!decodeManager.k() || decodeOnly == true)
                    frameCounter = 0;

                frameCounter++;
                // With the default threshold of 8, autofocus runs on the 8th consecutive
                // qualifying failed frame.
                if (frameCounter < cameraController.getFrameThreshold()) {
                    return;
                }

                if (!decodeOnly) {
                    frameCounter = 0;

                    // Run autofocus in background
                    AutoFocusTask task = new AutoFocusTask(cameraController);
                    task.execute();
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     *
     * Decodes a single camera frame.
     *
     * @param data The byte buffer with image raw data.
     */
    private synchronized void decodeFrame(byte[] data, int w, int h, int lineDelta) {
        try {
            cameraController.setCurrentFrame(data, w, h, lineDelta);

            // Decode the image with the decode manager
            HSMDecodeResult[] results = decodeManager.decodeImage(data, w, h, lineDelta);
            // On success, the decoded image shares the same array as the current frame.
            if (results.length > 0) {

                cameraController.setDecodedImage(data, w, h, lineDelta);

                PluginManager.onDecode(results);

                triggerAutoFocus(true);
            } else {
                PluginManager.onDecodeFailed();
                triggerAutoFocus(false);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
}
