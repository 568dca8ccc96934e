/*
 * Takes a still picture through the Camera1 device held by CameraFacade and decodes barcodes from
 * it, reporting results to PluginManager. takePicture sets the zoom to at most 15 steps and
 * requests a JPEG. bmpCallback then decodes the JPEG to a Bitmap, converts it to one-byte
 * grayscale, passes it to DecodeManager and restarts the preview, which Camera1 stops after taking
 * a picture. appContext is static and set by each takePicture call so the callbacks can reach it.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

/**
 * Legacy-only still capture. takePicture fails when getCamera() returns null under Camera2 or
 * USB.
 */
public abstract class PictureCapture {

    static Context appContext;
    static byte[] rawBuffer = new byte[5038848];

    static Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Toast.makeText(appContext, "On RAW length = " + (data == null ? "null" : data.length), Toast.LENGTH_SHORT).show();
            HSMDecodeResult[] decoded = DecodeManager.getInstance(appContext).decodeImage(rawBuffer, 2528, 1856, 2528);
            if (decoded.length > 0) {
                PluginManager.onDecode(decoded);
            } else {
                PluginManager.onDecodeFailed();
            }
            CameraFacade.getInstance(appContext).startPreview();
        }
    };
    static Camera.PictureCallback bmpCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Toast.makeText(appContext, "On BMP length = " + bitmap.getByteCount() + " " + bitmap.getWidth() + "," + bitmap.getHeight(), Toast.LENGTH_LONG).show();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(byteBuffer);
            byte[] argb = byteBuffer.array();
            // Luma weights that sum to 1, so white (255, 255, 255) maps to 255 and pure red 255
            // gives 54.2, truncated to 54; results above 127 are stored as negative bytes with the
            // same bits.
            final double RED_PERCENT = 0.2126;
            final double GREEN_PERCENT = 0.7152;
            final double BLUE_PERCENT = 0.0722;
            byte[] pixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
            // Assumes 4 bytes per pixel, stored in R, G, B, A order; Java bytes are signed, so each
            // channel is masked to 0-255.
            for (int i = 0, t = 0; i < pixels.length; i++, t += 4) {
                pixels[i] = (byte) ((argb[t] & 0xFF) * RED_PERCENT + (argb[t + 1] & 0xFF) * GREEN_PERCENT + (argb[t + 2] & 0xFF) * BLUE_PERCENT);
            }

            // Stride equals width because pixels holds one byte per pixel with no row padding.
            HSMDecodeResult[] decoded = DecodeManager.getInstance(appContext).decodeImage(pixels, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth());
            if (decoded.length > 0) {
                PluginManager.onDecode(decoded);
            } else {
                PluginManager.onDecodeFailed();
            }
            CameraFacade.getInstance(appContext).startPreview();
        }
    };

    public static void takePicture(Context context) {
        appContext = context;
        Camera.Parameters parameters = CameraFacade.getInstance(context).getCamera().getParameters();
        if (parameters.isZoomSupported()) {
            // Clamped to the device maximum, so a camera with fewer than 15 zoom steps gets its
            // highest.
            parameters.setZoom(Math.min(15, parameters.getMaxZoom()));
        }
        // getParameters returns a copy, so the zoom only takes effect once it is written back.
        CameraFacade.getInstance(context).getCamera().setParameters(parameters);
        CameraFacade.getInstance(context).getCamera().addCallbackBuffer(rawBuffer);
        // Only the JPEG callback is given, so bmpCallback receives the compressed picture data.
        CameraFacade.getInstance(context).getCamera().takePicture(null, null, bmpCallback);
    }
}
