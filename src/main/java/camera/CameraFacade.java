/*
 * Routes every camera operation to one of three backends chosen when the singleton is built: a USB
 * camera manager loaded and called through reflection, the Camera1-based CameraController, or
 * Camera2Manager. The static flags useUsbApi and useLegacyApi pick the backend, and most methods
 * test USB first. The flags are only acted on when the constructor runs, so switching goes through
 * reconfigureLegacy or reconfigureUsb, which release the current backend and build a fresh
 * instance. attachPreview must run before setScanning or destroyPreview, because it creates the
 * preview view those methods use, and the frame getters strip row padding whenever the stride
 * exceeds the width.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.camera.CameraController;
import app.camera.PreviewView;
import app.preview.Camera2Manager;
import app.preview.StrideUtils;

import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.CapturedImage;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.Resolutions;
import com.honeywell.barcode.Size;
import com.honeywell.barcode.USBCameraController;
import com.honeywell.misc.HSMLog;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * DECIDES WHETHER TO USE CAMERA2 OR CAMERA1 API AND
 * WRAPPS ALL THE CAMEAR FUNCTIONALITY IN ONE SINGLETON CLASS
 */
public class CameraFacade {

	/**
	 * Final and false, so every "simulated ||" test reduces to useLegacyApi and every "!simulated
	 * &&" test reduces to !useLegacyApi.
	 */
	final private boolean simulated = false;

	private static CameraFacade instance;

	/**
	 * Only the manager for the chosen backend is set and the other stays null; several methods
	 * choose their branch by testing which one is non-null rather than by reading the flags.
	 */
	private static CameraController legacyManager;
	private static Camera2Manager camera2Manager;

	private static Context appContext;

	/**
	 * Created by reflection, so this class has no compile-time reference to the USB library; every
	 * USB call looks its method up by name and invokes it with no arguments.
	 */
	private static Object usbCameraInstance;

	private static Class usbManagerClass;

	/**
	 * Changing these without release and getInstance leaves the built manager and the per-call
	 * branches out of step.
	 */
	private static boolean useUsbApi;
	private static boolean useLegacyApi;

	private static PreviewView legacyPreview;

	private static app.preview.PreviewView camera2Preview;

	/**
	 * Set by attachPreview in USB mode; destroyPreview and setScanning invoke methods on it, so
	 * attachPreview must come first.
	 */
	private static Class usbPreviewClass;

	private static Object usbPreviewInstance;


	private CameraFacade(Context context) {
		appContext = context;
		// If loading or constructing the USB manager fails, the error is only logged and the
		// fields stay null, so later reflective calls throw and end up in their own catch blocks.
		if (useUsbApi) {
			try {
				usbManagerClass = Class.forName("com.honeywell.swiftusbcamera.usbcamera2.USB_Camera_2_Manager");
				java.lang.reflect.Constructor<?> ctor = usbManagerClass.getConstructor(Context.class);
				usbCameraInstance = ctor.newInstance(new Object[]{context});
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else if (useLegacyApi) {
			legacyManager = CameraController.getInstance(context);
		}
		else {
			camera2Manager = Camera2Manager.getInstance(context);
		}
	}

	/**
	 * Lazily creates the singleton; the context is only used the first time, and later calls
	 * return the existing instance whatever context they pass.
	 */
	public static CameraFacade getInstance(Context context) {
		if (instance == null) {
			instance = new CameraFacade(context);
		}
		return instance;
	}

	/**
	 * Under Camera2 this stops the preview view; in legacy mode it does nothing.
	 */
	public void destroyPreview() {
		if (useUsbApi) {
			try {
				final Method method = usbPreviewClass.getMethod("destroySurface",
						null);
				method.invoke(usbPreviewInstance, null);
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else if (!simulated && !useLegacyApi) {
			camera2Preview.stop();
		}
	}

	/**
	 * Tears down whichever backend is active and clears the singleton, so the next getInstance
	 * builds a new one from the current flags.
	 */
	public void release() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("destroyInstance",
						null);
				method.invoke(usbCameraInstance, null);
				usbManagerClass = null;
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else {
			if (simulated || useLegacyApi) {
				CameraController.destroy();
				legacyManager = null;
			} else {
				Camera2Manager.destroy();
				camera2Manager = null;
			}
		}
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Returns the Camera1 handle only in legacy mode; under Camera2 or USB it returns null, and
	 * callers such as PictureCapture dereference the result.
	 */
	public Camera getCamera() {
		if (!simulated && !useLegacyApi) {
			return null;
		}
		return legacyManager.getCamera();
	}

	/**
	 * Only Camera2 reports a list; legacy mode, USB mode and any exception all yield null.
	 */
	public ArrayList<Resolutions> getResolutionList() {
		try {
			HSMLog.trace();
			if (!useUsbApi) {
				if (legacyManager != null) {
					return null;

				} else if (camera2Manager != null && !simulated && !useLegacyApi) {
					return camera2Manager.getAvailableResolutions();
				}
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
		return null;
	}

	/**
	 * Falls back to Resolutions.NONE_RESOLUTION outside Camera2 or on error, so callers always get
	 * a non-null value.
	 */
	public Resolutions getMaxResolution() {
		try {
			HSMLog.trace();
			if (camera2Manager != null && !simulated && !useLegacyApi) {
				return camera2Manager.getResolution();
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
		return Resolutions.NONE_RESOLUTION;
	}

	// CAMERA MANAGER 2 API DIFFERS SLIGHTLY FROM CAMERA1 API. THIS GETTER HANDLES IT
	public Size getPreviewSize() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("getCurrentPreviewSize",
						null);
				android.util.Size   previewSize = (android.util.Size) method.invoke(usbCameraInstance, null);
				return new Size(previewSize.getWidth(), previewSize.getHeight());
			} catch (Exception e) {
				// Any reflection failure, including a manager that was never built, gives a 0x0
				// size instead of an exception.
				return new Size(0, 0);
			}
		} else {
			if (simulated || useLegacyApi) {
				final Camera.Size size;
				// The legacy preview size needs an open camera, so ensureOpen runs first.
				ensureOpen();
				size = legacyManager.getPreviewSize();
				return new Size(size.width, size.height);

			} else {
				android.util.Size size = camera2Manager.getCaptureSize();
				return new Size(size.getWidth(), size.getHeight());
			}
		}
	}

	/**
	 * -1 means there is no legacy manager or the read failed; the value is the one stored through
	 * setFrameThreshold.
	 */
	public int getFrameThreshold() {
		HSMLog.trace();
		try {
			if (legacyManager == null) {
				return -1;
			} else {
				return legacyManager.getFrameThreshold();
			}
		} catch (Exception e) {
			HSMLog.e(e);
			return -1;
		}
	}

	/**
	 * When lineDelta (bytes per row) exceeds width, each row carries padding, and removeRowPadding
	 * gets width, height and lineDelta to drop it; for example, width 640 with lineDelta 704
	 * leaves 64 padding bytes per row. When the two are equal, the buffer is returned as is, and
	 * USB data is always returned unchanged.
	 */
	public byte[] getLastDecodedData() {
		if (useUsbApi) {
			return USBCameraController.getInstance(appContext).getLastDecodedImage().rawData;
		} else if (simulated || useLegacyApi) {
			if (legacyManager.getDecodedImage().lineDelta > legacyManager.getDecodedImage().width) {
				return StrideUtils.removeRowPadding(legacyManager.getDecodedImage().rawData, legacyManager.getDecodedImage().width, legacyManager.getDecodedImage().height, legacyManager.getDecodedImage().lineDelta);
			} else {
				return legacyManager.getDecodedImage().rawData;
			}
		} else {
			if (camera2Manager.getDecodedFrame().lineDelta > camera2Manager.getDecodedFrame().width) {
				return StrideUtils.removeRowPadding(camera2Manager.getDecodedFrame().rawData, camera2Manager.getDecodedFrame().width, camera2Manager.getDecodedFrame().height, camera2Manager.getDecodedFrame().lineDelta);
			} else {
				return camera2Manager.getDecodedFrame().rawData;
			}
		}
	}

	/**
	 * Height of the last decoded frame from the active backend; a USB failure is logged and gives
	 * 0.
	 */
	public int getDecodedImageHeight() {
		if (useUsbApi) {
			try {
				return USBCameraController.getInstance(appContext).getLastDecodedImage().height;
			} catch (Exception ex) {
				HSMLog.e(ex);
				return 0;
			}
		} else {
			if (simulated || useLegacyApi) {
				return legacyManager.getDecodedImage().height;
			} else {
				return camera2Manager.getDecodedFrame().height;
			}
		}
	}

	/**
	 * Width of the last decoded frame; a USB failure is logged and gives 0.
	 */
	public int getDecodedImageWidth() {
		if (useUsbApi) {
			try {
				return USBCameraController.getInstance(appContext).getLastDecodedImage().width;
			} catch (Exception ex) {
				HSMLog.e(ex);
				return 0;
			}
		} else {
			if (simulated || useLegacyApi) {
				return legacyManager.getDecodedImage().width;
			} else {
				return camera2Manager.getDecodedFrame().width;
			}
		}
	}

	/**
	 * Under USB this reads the same image as getColorImageWidth and getColorImageHeight.
	 */
	public byte[] getLastFrameData() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("getLastColorImage",
						null);
				return ((CapturedImage) method.invoke(usbCameraInstance, null)).rawData;
			} catch (Exception ex) {
				HSMLog.e(ex);
				return null;
			}
		} else if (simulated || useLegacyApi) {
			// Same padding rule as getLastDecodedData, but applied to the current preview frame
			// rather than the decoded one.
			if (legacyManager.getCurrentFrame().lineDelta > legacyManager.getCurrentFrame().width) {
				return StrideUtils.removeRowPadding(legacyManager.getCurrentFrame().rawData, legacyManager.getCurrentFrame().width, legacyManager.getCurrentFrame().height, legacyManager.getCurrentFrame().lineDelta);
			} else {
				return legacyManager.getCurrentFrame().rawData;
			}
		} else {
			if (camera2Manager.getPreviewFrame().lineDelta > camera2Manager.getPreviewFrame().width) {
				return StrideUtils.removeRowPadding(camera2Manager.getPreviewFrame().rawData, camera2Manager.getPreviewFrame().width, camera2Manager.getPreviewFrame().height, camera2Manager.getPreviewFrame().lineDelta);
			} else {
				return camera2Manager.getPreviewFrame().rawData;
			}
		}
	}

	/**
	 * A USB failure is logged and gives 0; in the other modes this is the height of the frame
	 * getLastFrameData reads.
	 */
	public int getColorImageHeight() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("getLastColorImage",
						null);
				return ((CapturedImage) method.invoke(usbCameraInstance, null)).height;
			} catch (Exception ex) {
				HSMLog.e(ex);
				return 0;
			}

		} else {
			if (simulated || useLegacyApi) {
				return legacyManager.getCurrentFrame().height;
			} else {
				return camera2Manager.getPreviewFrame().height;
			}
		}
	}

	public int getColorImageWidth() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("getLastColorImage",
						null);
				return ((CapturedImage) method.invoke(usbCameraInstance, null)).width;
			} catch (Exception ex) {
				HSMLog.e(ex);
				return 0;
			}
		} else {
			if (simulated || useLegacyApi) {
				return legacyManager.getCurrentFrame().width;
			} else {
				return camera2Manager.getPreviewFrame().width;
			}
		}
	}

	/**
	 * Only valid in Camera2 mode. In the other modes camera2Manager is null and null is returned.
	 */
	public android.util.Size getPreviewSizeRaw() {
		if (camera2Manager == null) {
			return null;
		}
		return camera2Manager.getCaptureSize();
	}

	/**
	 * Zoom is only tracked under Camera2; the other modes report 1.0, meaning no zoom.
	 */
	public double getZoomRatio() {
		if (!simulated && !useLegacyApi && !useUsbApi) {
			return camera2Manager.getZoomLevel();
		}
		return 1.0;
	}

	/**
	 * Reports the flash state. USB always reports false.
	 */
	public boolean isFlashOn() {
		if (useUsbApi) {
			return false;
		} else {
			if (simulated || useLegacyApi) {
				return legacyManager.isFlashOn();
			} else {
				return camera2Manager.isFlashEnabled();
			}
		}
	}

	/**
	 * Opens the legacy camera; does nothing under Camera2 or USB.
	 */
	public void ensureOpen() {
		if (simulated || useLegacyApi) {
			legacyManager.open();
		}
	}

	/**
	 * Legacy mode calls startPreview directly on the Camera1 object, so legacyManager must already
	 * hold an open camera.
	 */
	public void startPreview() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("startPreview",
						null);
				method.invoke(usbCameraInstance, null);
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else {
			if (simulated || useLegacyApi) {
				legacyManager.getCamera().startPreview();
			} else {
				camera2Manager.startPreview();
			}
		}
	}

	/**
	 * Under Camera2 this stops captures and leaves the preview view in place; destroyPreview
	 * handles the view.
	 */
	public void stopPreview() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("stopPreview",
						null);
				method.invoke(usbCameraInstance, null);
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else {
			if (simulated || useLegacyApi) {
				legacyManager.getCamera().stopPreview();
			} else {
				camera2Manager.stopCaptures();
			}
		}
	}

	/**
	 * Creates the preview view for the active backend and adds it to parent; the USB branch
	 * centres its layer by writing params.gravity, which changes the caller's params object.
	 */
	public void attachPreview(HSMDecodeComponent parent, FrameLayout.LayoutParams params) {
		if (useUsbApi) {
			try {
				HSMLog.d("hsm jni", "calling USB_Camera_2_PreviewLayer");
				usbPreviewClass =
						Class.forName("com.honeywell.swiftusbcamera.usbcamera2.USB_Camera_2_PreviewLayer");
				java.lang.reflect.Constructor<?> ctor = usbPreviewClass.getConstructor(HSMDecodeComponent.class);
				usbPreviewInstance = ctor.newInstance(new Object[]{parent});
				params.gravity = Gravity.CENTER;
				parent.addView((View) usbPreviewInstance, params);
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else {
			if (simulated || useLegacyApi) {
				legacyPreview = new PreviewView(appContext);
				parent.addView(legacyPreview, params);
			} else {
				camera2Preview = new app.preview.PreviewView(appContext);
				parent.addView(camera2Preview, params);
			}
		}
	}

	/**
	 * Order matters: release clears the backend and the singleton, the flag is changed next, and
	 * getInstance then builds the new backend from it. The other flag keeps its value, and because
	 * USB is tested first, legacy only takes effect while useUsbApi is false.
	 */
	public void reconfigureLegacy(Context context, boolean legacy)
	{
		release();
		useLegacyApi = legacy;
		instance = getInstance(context);
	}
	public void reconfigureUsb(Context context, boolean usb)
	{
		release();
		useUsbApi = usb;
		instance = getInstance(context);
	}

	/**
	 * When open is true, keepOpen is set before open() is called. When open is false, the legacy
	 * camera is released right away. This has no effect under Camera2.
	 */
	public void setKeepOpen(boolean open) {
		try {
			HSMLog.trace();
			if (legacyManager != null) {
				legacyManager.keepOpen = open;
				if (open && !legacyManager.isCameraOpen()) {
					legacyManager.open();
				} else if (!open) {
					legacyManager.release();
				}
			}
			if (camera2Manager != null && !simulated && !useLegacyApi) {
				HSMLog.d("No need to keep camera open when camera2 API is used");
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}

	}

	/**
	 * Ignored outside Camera2.
	 */
	public void setZoom(double zoomLevel) {
		if (!simulated && !useLegacyApi && !useUsbApi) {
			camera2Manager.setZoom(zoomLevel);
		}
	}

	/**
	 * Legacy is tested before USB here, so with both flags set the legacy manager receives the
	 * call; USB has no torch path.
	 */
	public void setTorch(boolean flashEnabled) {
		if (simulated || useLegacyApi) {
			legacyManager.setFlashEnabled(flashEnabled);
		} else if (!useUsbApi) {
			camera2Manager.setFlash(flashEnabled);
		}
	}

	/**
	 * Under USB this registers the AR plugin, under Camera2 it maps enable to decode-once mode,
	 * and in legacy mode it does nothing.
	 */
	public void setArPlugin(boolean enable) {
		if (useUsbApi) {
			USBCameraController.getInstance(appContext).RegisterARPlugin(enable);
		} else if (legacyManager == null) {
			if (camera2Manager != null && !simulated && !useLegacyApi) {
				camera2Manager.setDecodeOnce(enable);
			}
		}
	}

	/**
	 * The threshold goes to the legacy manager; getFrameThreshold reads it back. Nothing happens
	 * outside legacy mode.
	 */
	public void setFrameThreshold(int frameThreshold) {
		HSMLog.trace();
		try {
			if (legacyManager != null) {
				legacyManager.setFrameThreshold(frameThreshold);
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * Forwarded only in legacy mode; the other modes ignore the call.
	 */
	public void setFocusMode(String focusMode) {
		if (simulated || useLegacyApi) {
			legacyManager.setFocusMode(focusMode);
		}
	}

	/**
	 * Turns a display rotation in degrees into the rotation to apply to camera images. Front
	 * camera: d = (orientation + rotation) mod 360, then mirrored as (360 - d) mod 360, so
	 * orientation 270 with rotation 0 gives 270, mirrored to 90. Back camera: (orientation -
	 * rotation + 360) mod 360, where the +360 keeps the result non-negative, so orientation 90
	 * with rotation 90 gives 0. USB reports 0.
	 */
	public int getDisplayRotation(int rotation) {
		if (useUsbApi) {
			return 0;
		} else {
			if (simulated || useLegacyApi) {
				int degrees = rotation;
				int cameraId = legacyManager.getCameraId();
				Camera.CameraInfo info =
						new android.hardware.Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					degrees = (info.orientation + rotation) % 360;
					degrees = (360 - degrees) % 360;  // compensate the mirror
				} else {  // back-facing
					degrees = (info.orientation - rotation + 360) % 360;
				}
				return degrees;
			} else {
				return camera2Manager.getImageRotation(rotation);
			}

		}
	}

	/**
	 * Legacy mode does nothing here; the Camera1 device is released through release or
	 * setKeepOpen(false).
	 */
	public void closeCamera() {
		if (useUsbApi) {
			try {
				final Method method = usbManagerClass.getMethod("closeCamera",
						null);
				method.invoke(usbCameraInstance, null);
			} catch (Exception e) {
				HSMLog.e(e);
			}
		} else if (!simulated && !useLegacyApi) {
			HSMLog.d("CAM", "Stopping preview of camera");
			camera2Manager.closeCamera();
		}
	}

	/**
	 * Resumes or pauses scanning on the view made by attachPreview; enabled is auto-unboxed, so a
	 * null argument throws outside any catch.
	 */
	public void setScanning(Boolean enabled) {
		if (useUsbApi) {
			if (enabled) {
				try {
					final Method method = usbPreviewClass.getMethod("startScanning",
							null);
					method.invoke(usbPreviewInstance, null);
				} catch (Exception e) {
					HSMLog.e(e);
				}
			} else {
				try {
					final Method method = usbPreviewClass.getMethod("stopScanning",
							null);
					method.invoke(usbPreviewInstance, null);
				} catch (Exception e) {
					HSMLog.e(e);
				}
			}
		} else {
			if (simulated || useLegacyApi) {
				if (enabled) {
					legacyPreview.resume();
				} else {
					legacyPreview.pause();
				}
			} else {
				if (enabled) {
					camera2Preview.resume();
				}
				else {
					camera2Preview.pause();
				}
			}
		}
	}


	/**
	 * Legacy mode only records the choice. Camera2 requests a close only when the requested side
	 * differs from useFrontCamera, passing true when switching to the front camera; asking for the
	 * current side does nothing.
	 */
	public void selectCamera(ActiveCamera activeCamera) {
		try {
			HSMLog.trace();
			if (legacyManager != null) {
				legacyManager.setUseFrontCamera(activeCamera == ActiveCamera.FRONT_FACING);
			} else if (camera2Manager != null && !simulated && !useLegacyApi) {
				if (camera2Manager.useFrontCamera == true && activeCamera.equals(ActiveCamera.REAR_FACING)) {
					camera2Manager.requestClose(false);
				}
				if (camera2Manager.useFrontCamera == false && activeCamera.equals(ActiveCamera.FRONT_FACING)) {
					camera2Manager.requestClose(true);
				}
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	public void setCaptureListener(CaptureRequestBuilderListener builderListener) {
		if (!simulated && !useLegacyApi && !useUsbApi) {
			camera2Manager.setBuilderListener(builderListener);
		}
	}

	/**
	 * USB reports true once its call returns, legacy mode and errors report false, and Camera2
	 * returns its manager's own result.
	 */
	public boolean setResolution(Resolutions resolution) {
		try {
			HSMLog.trace();
			if (useUsbApi) {
				USBCameraController.getInstance(appContext).setCameraResolution(resolution);
				return true;
			} else if (legacyManager != null) {
				return false;
			} else if (camera2Manager != null && !simulated && !useLegacyApi) {
				return camera2Manager.setResolution(resolution);
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
		return false;
	}
}
