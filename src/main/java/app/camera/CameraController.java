package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.CapturedImage;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class manages the physical camera hardware. You can only use it in the following way:
 * First retrieve a single instance of the controller by calling the static getInstance method. On
 * your first call it will create the instance and open a connection to the camera hardware.
 * You can use many methods of the CameraController to customize the camera settings and also get
 * some values from the controller.
 * You can release the camera hardware and destroy the instance by calling the destroy method. Call
 * this method to free the camera resources from your own process. In some situations it is enough
 * to just release the camera by calling release and bring it back to live by calling open(). Be
 * aware when you release the camera that the camera object you are holding a reference to is released too.
 */
public class CameraController {

	// Camera ids and the chosen preview size
	private int cameraId = -1;
	private int backCameraId = -1;
	private int frontCameraId = -1;
	private Camera.Size previewSize = null;
	private Camera camera;
	
	// The picture callback passed from the preview view
	private Camera.PictureCallback pictureCallback = null;
	
	public boolean keepOpen = true;
	private boolean initialized = false;
	/**
	 * Sized for one NV21 frame at 1920x1080, which takes 1920 * 1080 * 1.5 = 3,110,400 bytes.
	 * choosePreviewSize rejects sizes above 1920x1080, so the frames it picks fit in this buffer.
	 */
	public byte[] callbackBuffer = new byte[1920 * 1620];

	// Camera parameters for front and back facing cameras
	public boolean focusSupported = false;
	public boolean continuousFocus = false;
	private Camera.Parameters backParameters;
	private Camera.Parameters frontParameters;
	
	// Informations about the camera state
	private Boolean useFrontCamera = false;
	private Boolean cameraOpen = false;
	private Boolean flashOn = false;
	
	// The current frame stored by CameraController
	private CapturedImage currentFrame = new CapturedImage();
	
	// A copy of the frame that was decoded successfully
	private CapturedImage decodedImage = new CapturedImage();

	// Attributes of the CameraController
	private static int frameThreshold = 8;
	/**
	 * Process-wide single instance. The context passed to getInstance is used only on the call
	 * that creates it.
	 */
	private static CameraController instance = null;
	
	// The context is passed by the class of preview view when creating this object
	private Context context;
	
	/**
	 * Creates a single instance of the CameraController.
	 * @param ctx The context of the process 
	 */
	private CameraController(Context ctx) {
		HSMLog.trace();
		context = ctx;
		open();
	}

	/**
	 * Returns the single instance of the CameraController and creates it on the first call.
	 * @param ctx The context of the process
	 * @return The instance of the CameraController
	 */
	public static CameraController getInstance(Context ctx) {
		// Later calls ignore ctx and return the existing instance, even if its camera has been
		// released.
		if (instance == null) {
			instance = new CameraController(ctx);
		}
		return instance;
	}
	
	/**
	 * Use this method to release the camera of the CameraController and destroy the instance.
	 */
	public static void destroy() {
		HSMLog.trace();
		if(instance != null) {
			instance.release();
			instance = null;
		}
	}
	
	/**
	 * Stores the current camera parameters in the parameter fields
	 */
	private void saveParameters() {
		try {
			if (camera != null) {
				// Stores the parameters under the facing currently in use, so that applyParameters
				// can restore them after a reopen.
				if (useFrontCamera)
					frontParameters = camera.getParameters();
				else
					backParameters = camera.getParameters();
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}


	/**
	 * Configures the camera and it's parameters. You can change the behavior of your camera by modifying this method
	 * or implementing your own camera controller.
	 */
	private void configureCamera() {
		HSMLog.trace();
		try {
			Camera.Parameters parameters = camera.getParameters();
			
			// Look for Google Glass to activate the performance mode
			if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass")) {
				HSMLog.d("Google Glass Detected!");
				// Use the first supported preview size
				Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
				parameters.setPreviewSize(size.width, size.height);
				previewSize = size;				
				
				// Fix the FPS range at 30
				parameters.setPreviewFpsRange(30000, 30000);
			// On all other Android devices
			} else {
				// Set the most optimal preview size
				Camera.Size size = choosePreviewSize();
				parameters.setPreviewSize(size.width, size.height);
				HSMLog.d("Preview: " + size.width + "x" + size.height);
				previewSize = size;

				// Set the preview fps range
				setFpsRange(parameters);

				// Select ISO 800 if the device offers it
					String isoValues = parameters.get(
							"iso-values" );

					// parameters.get returns null when the device does not report this key, so the
					// ISO stays at the device default.
					if ( isoValues != null )
					{
						String[] values = isoValues.split( "," );
						if ( values != null && values.length > 0 )
						{
							for ( String isoValue : values )
							{
								if ( isoValue.equals( "800" ) || isoValue.toUpperCase().equals( "ISO800" ) )
								{
									parameters.set( "iso", isoValue );
									break;
								}
							}
						}
					}

			}
			// Runs for both branches, so the Glass path also gets the centre focus area.
			setFocusArea(parameters);

			// Configure the focus mode
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null) {
				// Macro is preferred over auto. If neither is offered, focusSupported stays false,
				// and PreviewView then never triggers autofocus.
				if (focusModes.contains(Parameters.FOCUS_MODE_MACRO)) {
					parameters.setFocusMode(Parameters.FOCUS_MODE_MACRO);
					focusSupported = true;
				} else if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
					focusSupported = true;
				}
			}
			
			// Configure the preview format
			List<Integer> pformats = parameters.getSupportedPreviewFormats();
			if (pformats != null) {
				if (pformats.contains(ImageFormat.NV21)) {
					parameters.setPreviewFormat(ImageFormat.NV21);
				}
			}
			
			// Check if the camera supports zoom
			if (parameters.isZoomSupported()) {
				// Zoom level 0 is the widest view.
				parameters.setZoom(0);
			}
			
			// Set the picture size to the first supported one
			List<Camera.Size> psizes = parameters.getSupportedPictureSizes();
			if(psizes != null) {
				if (psizes.size() > 0) {
					Camera.Size size = parameters.getSupportedPictureSizes().get(0);
					parameters.setPictureSize(size.width, size.height);
					HSMLog.d("Picture: " + size.width + "x" + size.height);
				}
					
			}
			
			// Set picture quality high
			parameters.setJpegQuality(100);
			
			// Set the configured parameters to the backup
			if (useFrontCamera)
				frontParameters = parameters;
			else
				backParameters = parameters;

			// finally set the camera parameters
			camera.setParameters(parameters);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * This method sets the threshold of frames after which the camera is focused again.
	 * 
	 * @param frameThreshold This is the number of frames until new auto focus will be triggered. Negative values are ignored.
	 */
	public void setFrameThreshold(int frameThreshold) {
		// Zero is accepted. With 0, the counter check in PreviewView never returns early, so every
		// failed frame starts an autofocus.
		if (frameThreshold >= 0) {
			CameraController.frameThreshold = frameThreshold;
		}
	}
	
	/**
	 * This method returns an object of the camera object.
	 * @return The instance of the camera hardware
	 */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * This method returns the preview size of the open camera, or the configured one otherwise.
	 * @return Returns the preview size or null if none is known
	 */
	 public Size getPreviewSize() {
		 HSMLog.trace();
         Size size = null;
         // When the camera is closed, this falls back to the size chosen during the last
         // configuration, or null if none was chosen.
         if(camera != null && cameraOpen) {
             Camera.Parameters parameters = camera.getParameters();
             size = parameters.getPreviewSize();
         } else if(previewSize != null) {
             size = previewSize;
         }
         return size;
	}
	
	/**
	 * This method returns the frame threshold which is actually set for the camera controller.
	 * The frame threshold defines when to retrigger an autofocus for the camera.
	 * @return the frame threshold
	 */
	public int getFrameThreshold() {
		return frameThreshold;
	}
	
	/**
	 * This method retrieves the latest frame that was decoded successfully.
	 * @return latest CapturedImage instance that was decoded successfully.
	 */
	public CapturedImage getDecodedImage() {
		return decodedImage;
	}
	
	/**
	 * This method retrieves the CapturedImage instance of the current camera frame.
	 * @return The current frame.
	 */
	public CapturedImage getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * This method retrieves the id of the camera that is currently used.
	 * @return The id of the used camera.
	 */
	public int getCameraId() {
		return cameraId;
	}
	
	/**
	 * Determines the optimal resolution of the camera for the current display.
	 * @return The optimal camera preview size for the display. The size does alter between different devices so this method is essential to display the preview correctly.
	 */
	public Camera.Size choosePreviewSize() {
		HSMLog.trace();
		// Get the list of all preview sizes that camera supports
		Camera.Parameters parms = camera.getParameters();
		List<Camera.Size> supportedSizes = parms.getSupportedPreviewSizes();
		
		// Set the initial camera size
		Camera.Size cameraSize = supportedSizes.get(0);

		try {
			// Get window manager info
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            
			if(wm != null) {
				Display display = wm.getDefaultDisplay();
	            // Get display dimensions
	            Point displaySize = new Point(Math.max(display.getWidth(), display.getHeight()), Math.min(display.getWidth(), display.getHeight()));
	            // display aspect ratio (float)
	            float displayAspectRatio = (float) displaySize.x / displaySize.y;
	
	            // Finds the size closest to one megapixel that fits the aspect ratio and pixel limits
	            int diffs = Integer.MAX_VALUE;
	            for (Camera.Size size : supportedSizes) {
	                int width = size.width;
	                int height = size.height;
	                int pixels = width * height;
	                int target = 1000 * 1000;
	                // Because sizes with diff below 78,400 are skipped, a candidate can have at
	                // most 921,600 pixels and at least 307,200 (640x480). 1280x720 is exactly
	                // 921,600 pixels, so it has the smallest diff allowed and wins whenever its
	                // ratio fits.
	                int diff = target - pixels;
	                // Now check the aspect ratio 
	                float previewAspectRatio = (float) width / height;

	                // A 0.4 ratio tolerance means a 16:9 display (1.78) accepts ratios from 1.38
	                // to 2.18, so 4:3 sizes (1.33) are skipped.
	                if ((Math.abs(displayAspectRatio - previewAspectRatio) > 0.4f)
	                        || (diff < 78400) || (pixels > (1920 * 1080))
	                        || (pixels < (640 * 480)))
	                	continue;

	                if (Math.abs(diff) < diffs) {
	                    diffs = Math.abs(diff);
	                    cameraSize = size;
	                }
	                
	            }            
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}

		// Return the camera size
		return cameraSize;
	}

	/**
	 * This method retrieves the information if the camera has been opened or if it has been closed.
	 * @return A boolean value that is true for the case that the camera has been opened and false if it isn't opened.
	 */
	public Boolean isCameraOpen() {
		return cameraOpen;
	}
	
	/**
	 * This method returns the information if the flash is turned on or turned off. 
	 * @return A boolean value that is true if the flash is turned on and false if it is turned off.
	 */
	public boolean isFlashOn() {
		HSMLog.trace();
		return flashOn;
	}
	
	/**
	 * This method cancels the auto focus, briefly switches to a fixed or continuous focus mode
	 * and then restores the previous focus mode.
	 */
	public void refocus() {
		try {
			// Applies a temporary focus mode, then reapplies the mode captured before it, so the
			// saved mode is what remains active.
			camera.cancelAutoFocus();
			Parameters parms = camera.getParameters();
			String mode = parms.getFocusMode();
			List<String> focusModes = parms.getSupportedFocusModes();
			if(focusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
				parms.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
			} else if(focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parms.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if(focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parms.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			camera.setParameters(parms);
			parms.setFocusMode(mode);
			camera.setParameters(parms);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * Call this method to open the camera hardware and initialize the controller instance. It is
	 * called when the instance is created by getInstance.
	 */
	public void open() {
		HSMLog.trace();
		int attempts = 0;
		try {
			if (!cameraOpen) {
				findCameraIds();
				
				// Use front camera if there is only one
				if (frontCameraId >= 0 && backCameraId == -1) {
					useFrontCamera = true;
				} else
					// Use back camera if there is only one
					if (frontCameraId == -1 && backCameraId >= 0) {
					useFrontCamera = false;
				} else
					// Finish initialization if no camera is available.
					if (frontCameraId == -1 && backCameraId == -1) {
					// With no camera, cameraOpen stays false and camera stays null.
					return;
				}

				Boolean success = false;
				if (useFrontCamera) {
					success = openFrontCamera();
				}

				// This path also runs when opening the front camera fails. Camera.open() without
				// an id opens the first back-facing camera, and cameraId is recorded as 0.
				if (!success) { // open back camera (failsafe)
					attempts = 0;
					// Try to open the camera up to ten times
					while (true) {
						try {
							// After ten failures (about ten seconds of one-second sleeps on the
							// calling thread), the method returns without a camera and cameraOpen
							// stays false.
							if (attempts < 10) {
								HSMLog.d("Opening camera");
								camera = Camera.open();
							} else {
								camera = null;
								return;
							}
							// Set the camera id
							cameraId = 0;
							break;
						} catch (Exception e) {
							HSMLog.d("HSMLog", "Camera Open Fails = " + ++attempts);
							Thread.sleep(1000);
						}

					}

				}

				// Set opened attribute
				cameraOpen = true;

				// Configure the camera or apply existing parameters
				if (!initialized) {
					configureCamera();
					initialized = true;
				} else {
					applyParameters();
				}
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * This method restarts the camera hardware. To accomplish this, it calls release and then initializes the controller again by
	 * calling open.
	 */
	public void restart() {
		HSMLog.trace();
		release();
		open();
	}

	/**
	 * Saves the current camera parameters and releases the camera hardware.
	 */
	public void release() {
		HSMLog.trace();
		try {
			// Parameters must be read before camera.release(), because the released Camera object
			// can no longer supply them.
			saveParameters();
			if (camera != null) {
				
				camera.release();
				cameraOpen = false;
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Identifies all available cameras and extracts their information from the camera hardware.
	 */
	private void findCameraIds() {
		try {
			// For each available camera
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				// Retrieve its information
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(i, info);
				// Check if its a front camera
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					// Set the id
					frontCameraId = i;
				} else
				// Check if it is the back camera
				if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
					// Set the id
					backCameraId = i;
				}
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Opens the front facing camera of the device if available
	 * @return Returns true if the camera has been opened correctly and false if the front facing camera is missing.
	 */
	private Boolean openFrontCamera() {
		try {
			// For each available camera
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				// Retrieve its information
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(i, info);
				// Check if its the front camera
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					// Open the front facing camera
					camera = Camera.open(i);
					// Set the id
					cameraId = i;
					return true;
				}
			}
			// Return false if the camera is not available
			return false;
		} catch (Exception e) {
			HSMLog.e(e);
			return false;
		}
	}
	
	/**
	 * Method to switch between front and back facing camera without having to create an instance of this object again.
	 * @param useFrontCam A boolean value that indicates which camera should be used. When true then the front camera will be used and otherwise the back camera.
	 */
	public void setUseFrontCamera(Boolean useFrontCam) {
		HSMLog.trace();
		// A restart happens only when the requested facing differs from the current one.
		// The old camera is released, and its parameters saved, before the facing changes.
		if (useFrontCam && !useFrontCamera) {
			release();
			useFrontCamera = true;
			open();
		} else if (!useFrontCam && useFrontCamera) {
			release();
			useFrontCamera = false;
			open();
		}
	}
	
	/**
	 * Enables and disables the camera flash if there is one.
	 * @param flashOn Self explanatory.
	 */
	public void setFlashEnabled(boolean flashOn) {
		HSMLog.trace();
		try {
			Parameters pars = camera.getParameters();
			if (flashOn) {
				List<String> modes = pars.getSupportedFlashModes();
				// If the device reports no flash modes, flashOn keeps its previous value.
				if (modes != null) {
					if (modes.contains(Parameters.FLASH_MODE_TORCH)) {
						pars.setFlashMode(Parameters.FLASH_MODE_TORCH);
						this.flashOn = true;
					} else if (modes.contains(Parameters.FLASH_MODE_ON)) {
						pars.setFlashMode(Parameters.FLASH_MODE_ON);
						this.flashOn = true;
					} else {
						this.flashOn = false;
					}
				}
			} else {
				pars.setFlashMode(Parameters.FLASH_MODE_OFF);
				this.flashOn = false;
			}
			
			camera.setParameters(pars);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Updates the current frame in the camera controller by passing the parameters of the current frame.
	 * @param data The luminance bytes of the frame.
	 * @param width The width of the frame retrieved from the camera parameters of this image.
	 * @param height The height of the frame retrieved from the camera parameters of this image.
	 * @param lineDelta The line stride of the source buffer.
	 */
	public void setCurrentFrame(byte[] data, int width, int height, int lineDelta) {
		currentFrame.rawData = data;
		currentFrame.width = width;
		currentFrame.height = height;
		currentFrame.lineDelta = lineDelta;
	}
	
	/**
	 * This method sets the fps range for the camera preview.
	 * @param cameraParameters The parameters of the camera that will be changed
	 */
	private void setFpsRange(Camera.Parameters cameraParameters) {
		try {
			// Get the supported range list
			List<int[]> fpsRange = cameraParameters.getSupportedPreviewFpsRange();
			if (fpsRange != null) {
				// Get the last range of the list
				int[] range = fpsRange.get(fpsRange.size() - 1);
				// Set that range
				cameraParameters.setPreviewFpsRange(range[0], range[1]);
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	public void setFocusMode(String mode) {
		Camera.Parameters cameraParams = null;
		try {
			cameraParams = camera.getParameters();
			HSMLog.d("Changing focus from: " + cameraParams.getFocusMode()
					+ " to " + mode);
			cameraParams.setFocusMode(mode);
			camera.setParameters(cameraParams);
			// A continuous mode sets continuousFocus, which stops PreviewView from triggering its
			// frame-count autofocus.
			if (mode.toLowerCase().contains("continuous"))
				continuousFocus = true;
			else
				continuousFocus = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the frame that was decoded successfully by the barcode engine.
	 * @param data The buffer of retrieved camera frame.
	 * @param width The width of the frame.
	 * @param height The height of the frame.
	 * @param lineDelta The line stride of the source buffer.
	 */
	public void setDecodedImage(byte[] data, int width, int height, int lineDelta) {
		decodedImage.rawData = data;
		decodedImage.width = width;
		decodedImage.height = height;
		decodedImage.lineDelta = lineDelta;
	}
	
	/**
	 * Rotates the picture in the camera preview according to the rotation of the device.
	 * @param screenRotation The screen rotation of the device as provided by Display.GetRotation.
	 */
	public void setDisplayOrientation(int screenRotation) {
		HSMLog.trace();
		int degrees = 0;
		// Any unknown rotation value is treated as 0 degrees.
		switch (screenRotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		try {
			int rotation = computeDisplayOrientation(cameraId, degrees);
			camera.setDisplayOrientation(rotation);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	/**
	 * Sets the picture callback handler.
	 * @param pictureCallback The picture callback handler of the PreviewView.
	 */
	public void setPictureCallback(PictureCallback pictureCallback) {
		HSMLog.trace();
		this.pictureCallback = pictureCallback;
	}
	
	//================================================================================
	// Private methods
	//================================================================================
	
	/**
	 * This method restores the backups for the camera parameters, or configures the camera when
	 * none are saved for its facing.
	 */
	private void applyParameters() {
		try {
			// Check if front or back facing camera is used
			if (useFrontCamera) {
				// Apply front facing camera parameters
				if (frontParameters != null)
					camera.setParameters(frontParameters);
				else
					configureCamera();
			} else {
				// Apply back facing camera parameters
				if (backParameters != null)
					camera.setParameters(backParameters);
				else
					configureCamera();
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}
	
	
	private void setFocusArea(Camera.Parameters cameraParameters) {
		try {
			// Sets a single focus area in the center of the frame
			if(cameraParameters.getMaxNumFocusAreas() > 0) {
				List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
				// the central third of the frame
				Rect bigRect = new Rect(-333,-333,333,333);
				focusAreas.add(new Camera.Area(bigRect, 1000));
				cameraParameters.setFocusAreas(focusAreas);
			}
			
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * Gets the rotation of the device and the information of the camera to determine the rotation of the
	 * camera to record the picture.
	 *  
	 * @param cameraId The id of the camera.
	 * @param screenDegrees The degrees of the rotated display.
	 * @return The rotation for the camera picture.
	 */
	private int computeDisplayOrientation(int cameraId, int screenDegrees) {
		try {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				// Compensate the mirror of the front camera
				return (360 - (info.orientation + screenDegrees) % 360) % 360;
			}
			return (info.orientation - screenDegrees + 360) % 360;
		} catch (Exception e) {
			HSMLog.e(e);
			// Callers pass -1 on to setDisplayOrientation, where the resulting exception is caught
			// and logged.
			return -1;
		}
	}
}
