package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.misc.HSMLog;

import resource.ResourceLookup;
import camera.CameraFacade;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper class to ease the effort in coding a plugin.
 */
public class SwiftPluginHelper
{
    /**
     * Plays back the 'barcode found' sound, usually played during a successful decode.
     *
     * @param context the activity context
     */
    public static void beep(Context context)
    {
        // Any failure while creating or starting the player is only logged, so a missing sound
        // resource never stops the caller.
        try
        {
            // One player is shared by every caller and created once, from the context given on the
            // first call; later contexts are ignored.
            if (mediaPlayer == null)
            {
                mediaPlayer = MediaPlayer.create(context, ResourceLookup.getResourceId(context, "raw", "hsm_beep"));
                mediaPlayer.setLooping(false);
            }

            // Restarting from position 0 lets rapid successive decodes each produce a full beep
            // instead of being dropped while one is still playing.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }

            mediaPlayer.start();
        }
        catch (Exception ex)
        {
            HSMLog.e(ex);
        }
    }

    /**
     * Gets the image coordinate corresponding to the given screen position.
     *
     * @param screenPt the screen position
     * @param screenW the screen width
     * @param screenH the screen height
     * @param imgW the image width
     * @param imgH the image height
     * @param deviceOrientation the device orientation (one of 0, 90, 180, or 270)
     * @return the image coordinate corresponding to the given screen position
     */
    public static Point convertScreenToImage(Point screenPt, int screenW, int screenH, int imgW, int imgH, int deviceOrientation)
    {
        Point imgPt = new Point();

        // Any orientation other than 0, 90, 180 or 270 leaves the point at (0, 0). A zero screen
        // width or height gives a float division by zero, and the int cast then yields 0 or an
        // extreme value.
        if (deviceOrientation == 0)
        {
            imgPt.x = (int)(((float)screenPt.x / screenW) * imgW);
            imgPt.y = (int)(((float)screenPt.y / screenH) * imgH);
        }

        else if (deviceOrientation == 90)
        {
            // At 90 degrees the screen's y axis runs along the image's x axis. For example, screen
            // 1080x1920, image 1920x1080, point (1080, 0) maps to image (0, 0).
            imgPt.x = (int)(((float)screenPt.y / screenH) * imgW);
            imgPt.y = (int)(((float)(screenW - screenPt.x) / screenW) * imgH);
        }

        else if (deviceOrientation == 180)
        {
            imgPt.x = (int)(((float)(screenW - screenPt.x) / screenW) * imgW);
            imgPt.y = (int)(((float)(screenH - screenPt.y) / screenH) * imgH);
        }

        else if (deviceOrientation == 270)
        {
            // This is the inverse of the 270 case in the six-argument imgCoordToViewCoord: image x
            // comes from screen y reversed, and image y comes from screen x.
            imgPt.x = (int)(((float)(screenH - screenPt.y) / screenH) * imgW);
            imgPt.y = (int)(((float)screenPt.x / screenW) * imgH);
        }

        return imgPt;
    }

    /**
     * Draws a standard crosshair style aimer at the specified center point.
     *
     * @param canvas the canvas
     * @param centerX the center x-pos
     * @param centerY the center y-pos
     * @param lineSize size of each arm of the aimer
     */
    public static void drawAimer(Canvas canvas, int centerX, int centerY, int lineSize)
    {
        // The paint is built lazily and then reused across every frame, so per-draw allocation is
        // avoided; drawing is expected to happen on the UI thread.
        if (paintAimer == null)
        {
            paintAimer = new Paint();
            paintAimer.setStyle(Paint.Style.FILL_AND_STROKE);
            paintAimer.setColor(Color.RED);
            paintAimer.setStrokeWidth(5);
            paintAimer.setMaskFilter(new BlurMaskFilter(7.0f, BlurMaskFilter.Blur.SOLID));
        }

        drawAimer(canvas, centerX, centerY, lineSize, paintAimer);
    }

    /**
     * Calculates the mid point of the barcode bounding box.
     *
     * @param bb the boundaries of the barcode in image coordinates
     * @return the center point of the barcode in image coordinates
     */
    public static Point getBarcodeCentroid(BarcodeBounds bb)
    {
        Point bl = bb.getBottomLeft();
        Point br = bb.getBottomRight();
        Point tl = bb.getTopLeft();
        Point tr = bb.getTopRight();

        Point centroid = new Point();
        // This is the integer mean of the four corners and is truncated toward zero. For example,
        // corner x values 10, 11, 11, 11 give 43 / 4 = 10.
        centroid.x = (bl.x + br.x + tl.x + tr.x) / 4;
        centroid.y = (bl.y + br.y + tl.y + tr.y) / 4;
        return centroid;
    }

    /**
     * Calculates the mid point of the barcode bounding box, mapping it to the display coordinates.
     *
     * @param bb the boundaries of the barcode in image coordinates
     * @param viewW the width of the screen
     * @param viewH the height of the screen
     * @param displayRotation the display rotation (one of 0, 90, 180, or 270)
     * @return the center point of the barcode in screen coordinates
     */
    public static Point getBarcodeCentroidAsScreenCoords(BarcodeBounds bb, int viewW, int viewH, int displayRotation)
    {
        // The centroid is scaled against the size of the image the bounds came from, not the
        // preview size.
        return imgCoordToViewCoord(getBarcodeCentroid(bb), viewW, viewH, bb.getOriginalImageWidth(), bb.getOriginalImageHeight(), displayRotation);
    }

    /**
     * Downloads the specified url into a Bitmap object.
     *
     * @param imageUrl the image url
     * @return the downloaded image
     */
    public static Bitmap getBitmapFromURL(String imageUrl)
    {
        // Any IOException, including a malformed URL, is logged and turns into a null return. A
        // stream that does not decode as an image also yields null, from BitmapFactory.
        InputStream in = null;
        try
        {
            URL url = new URL(imageUrl);
            // The connection is opened on the calling thread, so this method must not be called
            // from the Android main thread.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();

            try
            {
               return BitmapFactory.decodeStream(in);
            }
            finally
            {
                // The stream is closed even when decoding throws, but the connection itself is
                // never explicitly disconnected.
                close(in);
            }   
        }
        catch (IOException ex)
        {
            HSMLog.e(ex);
            return null;
        }
    }

    /**
     * Gets the current screen rotation in degrees, passed through the camera facade.
     *
     * @param context the context
     * @return the rotation returned by the camera facade for the current screen rotation
     */
    public static int getScreenRotation(Context context)
    {
        WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Any rotation value not listed below falls through as 0 degrees.
        int deviceOrientation = 0;

        switch (rotation)
        {
            case Surface.ROTATION_90:
                deviceOrientation = 90;
                break;

            case Surface.ROTATION_180:
                deviceOrientation = 180;
                break;

            case Surface.ROTATION_270:
                deviceOrientation = 270;
                break;
        }

        // The degree value is passed through the camera facade before being returned, so the
        // result can differ from the raw display rotation.
        return CameraFacade.getInstance(context).getDisplayRotation(deviceOrientation);
    }

    /**
     * Gets the scaled screen position corresponding to given image coordinate.
     *
     * @param imgPt the image coordinate (example: location of the barcode)
     * @param screenW the screen width
     * @param screenH the screen height
     * @param imgW the image width
     * @param imgH the image height
     * @param deviceOrientation the device orientation to adjust the view (be it portrait or landscape)
     * @param topView when false, the same as the six-argument version; when true, the mapping is mirrored
     * @return the scaled screen position corresponding to the given image coordinate
     */
    public static Point imgCoordToViewCoord(Point imgPt, int screenW, int screenH, int imgW, int imgH, int deviceOrientation, boolean topView)
    {
        // The top-view mapping mirrors each branch of the plain mapping. For example, at 0
        // degrees, x is flipped to imgW - x while y is kept unchanged.
        if (topView == false)
        {
            return imgCoordToViewCoord(imgPt, screenW, screenH, imgW, imgH, deviceOrientation);
        }

        Point screenPt = new Point();

        if (deviceOrientation == 0)
        {
            screenPt.x = (int)(((float)(imgW - imgPt.x) / imgW) * screenW);
            screenPt.y = (int)(((float)imgPt.y / imgH) * screenH);
        }

        else if (deviceOrientation == 90)
        {
            screenPt.x = (int)(((float)(imgH - imgPt.y) / imgH) * screenW);
            screenPt.y = (int)(((float)(imgW - imgPt.x) / imgW) * screenH);
        }

        else if (deviceOrientation == 180)
        {
            screenPt.x = (int)(((float)imgPt.x / imgW) * screenW);
            screenPt.y = (int)(((float)(imgH - imgPt.y) / imgH) * screenH);
        }

        else if (deviceOrientation == 270)
        {
            screenPt.x = (int)(((float)imgPt.y / imgH) * screenW);
            screenPt.y = (int)(((float)imgPt.x / imgW) * screenH);
        }

        return screenPt;
    }

    /**
     * Same as {@link #imgCoordToViewCoord(Point, int, int, int, int, int, boolean) imgCoordToViewCoord} with topView set to false.
     *
     * @param imgPt the image coordinate (example: location of the barcode)
     * @param screenW the screen width
     * @param screenH the screen height
     * @param imgW the image width
     * @param imgH the image height
     * @param deviceOrientation the device orientation to adjust the view (be it portrait or landscape)
     * @return the scaled screen position corresponding to the given image coordinate
     */
    public static Point imgCoordToViewCoord(Point imgPt, int screenW, int screenH, int imgW, int imgH, int deviceOrientation)
    {
        // Any orientation other than 0, 90, 180 or 270 returns (0, 0). A zero image size gives a
        // float division by zero.
        Point screenPt = new Point();

        if (deviceOrientation == 0)
        {
            screenPt.x = (int)(((float)imgPt.x / imgW) * screenW);
            screenPt.y = (int)(((float)imgPt.y / imgH) * screenH);            
        }

        else if (deviceOrientation == 90)
        {
            // For example, at 90 degrees with image 1920x1080, screen 1080x1920 and image point
            // (0, 0), the result is screen point (1080, 0).
            screenPt.x = (int)(((float)(imgH - imgPt.y) / imgH) * screenW);
            screenPt.y = (int)(((float)imgPt.x / imgW) * screenH);
        }

        else if (deviceOrientation == 180)
        {
            screenPt.x = (int)(((float)(imgW - imgPt.x) / imgW) * screenW);
            screenPt.y = (int)(((float)(imgH - imgPt.y) / imgH) * screenH);
        }

        else if (deviceOrientation == 270)
        {
            screenPt.x = (int)(((float)imgPt.y / imgH) * screenW);
            screenPt.y = (int)(((float)(imgW - imgPt.x) / imgW) * screenH);
        }

        return screenPt;
    }

    /**
     * Loads a bitmap from android project drawable folder.
     *
     * @param context the activity context
     * @param resourceName the name of the resource
     * @return the loaded image
     */
    public static Bitmap loadImageFromResourceDrawable(Context context, String resourceName)
    {
        return loadImageFromResourceFrom(context, "drawable", resourceName);
    }
    /**
     * A missing resource is logged and returns null. Other runtime failures, such as a null name
     * producing a bad URI, are not caught here.
     */
    private static Bitmap loadImageFromResourceFrom(Context context, String resourceType, String resourceName)
    {
        try
        {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceType + "/" + resourceName);
            InputStream in = context.getContentResolver().openInputStream(uri);

            try
            {
               return BitmapFactory.decodeStream(in, null, null);
            }
            finally
            {
                close(in);
            }
        }
        catch (FileNotFoundException ex)
        {
            HSMLog.e(ex);
            return null;
        }
    }

    /**
     * Loads a bitmap from android project raw folder.
     *
     * @param context the activity context
     * @param resourceName the name of the resource
     * @return the loaded image
     */
    public static Bitmap loadImageFromResourceRaw(Context context, String resourceName)
    {
        return loadImageFromResourceFrom(context, "raw", resourceName);
    }

    /**
     * Vibrates the device for 200ms.
     * Be sure to enable the permission "android.permission.VIBRATE".
     *
     * @param context the activity context
     */
    public static void vibrate(Context context)
    {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        try
        {
            // API 26 introduced VibrationEffect; older releases only accept the duration-only
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else
            {
                vibrator.vibrate(200);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * A null stream is a no-op, and close failures are only logged, so callers can use this
     * directly from finally blocks.
     */
    public static void close(InputStream in)
    {
        if (in == null)
            return;

        try
        {
            in.close();
        }
        catch (IOException ex)
        {
            HSMLog.e(ex);
        }
    }
    /**
     * This draws a plus shape whose arms extend lineSize on each side, so each bar is 2 * lineSize
     * long.
     */
    public static void drawAimer(Canvas canvas, int centerX, int centerY, int lineSize, Paint paint)
    {
        canvas.drawLine(centerX - lineSize, centerY, centerX + lineSize, centerY, paint);
        canvas.drawLine(centerX, centerY - lineSize, centerX, centerY + lineSize, paint);
    }

    private static MediaPlayer mediaPlayer;
    private static Paint paintAimer;
}
