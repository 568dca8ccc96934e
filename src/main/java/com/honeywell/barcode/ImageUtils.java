package com.honeywell.barcode;

import android.graphics.Bitmap;
import android.os.Environment;

import com.honeywell.misc.HSMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {

    // create an image to save from the given greyscale byte array. The resulting image is cropped within the given bounds
    public static byte[] CreateCroppedGreyscaleJpg(byte[] pixels, int width, int height, BarcodeBounds boundingBox, int snapshotQuality) {
        // Returns null instead of throwing on any failure, including a pixels array shorter than
        // the rows the crop reads.
        try {
            // calculate the bounding box
            int left = Math.min(Math.min(Math.min(boundingBox.getTopLeft().x, boundingBox.getTopRight().x), boundingBox.getBottomRight().x), boundingBox.getBottomLeft().x);
            int right = Math.max(Math.max(Math.max(boundingBox.getTopLeft().x, boundingBox.getTopRight().x), boundingBox.getBottomRight().x), boundingBox.getBottomLeft().x);
            int top = Math.min(Math.min(Math.min(boundingBox.getTopLeft().y, boundingBox.getTopRight().y), boundingBox.getBottomRight().y), boundingBox.getBottomLeft().y);
            int bottom = Math.max(Math.max(Math.max(boundingBox.getTopLeft().y, boundingBox.getTopRight().y), boundingBox.getBottomRight().y), boundingBox.getBottomLeft().y);

            // crop the bounding box within the actual image size
            left = Math.max(left, 0);
            // right and bottom are exclusive limits, so they clamp to width and height, not width
            // - 1 and height - 1.
            right = Math.min(right, width);
            top = Math.max(top, 0);
            bottom = Math.min(bottom, height);

            // A box wholly outside the image gives a zero or negative size; the array allocation
            // or createBitmap then throws, and the method returns null.
            int cropWidth = right - left;
            int cropHeight = bottom - top;

            // convert the grayscale pixels to ARGB
            int[] pixelsARGB = grayToArgbPixels(pixels, width, top, left, cropWidth, cropHeight);

            // create image from the pixel array
            Bitmap image = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            image.setPixels(pixelsARGB, 0, cropWidth, 0, 0, cropWidth, cropHeight);

            // save the image to memory as JPEG
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // snapshotQuality must lie in 0..100; compress throws otherwise, which also ends in
            // null.
            image.compress(Bitmap.CompressFormat.JPEG, snapshotQuality, byteArrayOutputStream);
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();

            // return the JPEG data from the stream
            byte[] jpegData = byteArrayOutputStream.toByteArray();
            // The JPEG bytes are already copied out of the stream, so the bitmap's pixel memory
            // can be released here.
            image.recycle();
            return jpegData;
        } catch (Exception e) {
            HSMLog.e(e);
            return null;
        }
    }

    // create an ARGB image from the given greyscale byte array
    public static Bitmap CreateGreyscaleBitmap(byte[] pixels, int width, int height) {
        // This method never recycles the returned bitmap; that is left to the caller. A null
        // return means the conversion failed.
        try {
            // Convert grayscale pixels to ARGB
            int[] pixelsARGB = grayToArgbPixels(pixels, width, 0, 0, width, height);

            // create image from the pixel array
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.setPixels(pixelsARGB, 0, width, 0, 0, width, height);

            return image;
        } catch (Exception e) {
            HSMLog.e(e);
            return null;
        }
    }

    // create an image to save from the given greyscale byte array
    public static Boolean SaveImageAsJPG(String path, byte[] pixels, int width, int height, int quality) {
        try {
            // path is taken relative to the external storage directory.
            File file = new File(Environment.getExternalStorageDirectory(), path);

            // A leftover file is removed first so createNewFile below can succeed. Filesystem
            // failures are reported as false, not thrown.
            if (file.exists()){
                // If the file already exists, delete it
                if (!file.delete())
                {
                    return false;
                }
            }

            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    return false;
                }
            }

            // createNewFile returns false if the file exists again after the delete, and the save
            // is then abandoned.
            if (!file.createNewFile()) {
                return false;
            }

            // create image from the pixel array
            Bitmap image = CreateGreyscaleBitmap(pixels, width, height);

            // save the image
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // A null bitmap from a failed conversion throws here, and the method returns false.
                image.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                image.recycle();
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            return true;
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }

    // create an image to save from the given greyscale byte array
    public static Boolean SaveImageAsPNG(String path, byte[] pixels, int width, int height) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), path);

            if (file.exists()) {
                // If the file already exists, delete it
                if (!file.delete()) {
                    return false;
                }
            }

            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    return false;
                }
            }

            if (!file.createNewFile()) {
                return false;
            }

            // create image from the pixel array
            Bitmap image = CreateGreyscaleBitmap(pixels, width, height);

            // save the image
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                image.recycle();
                outputStream.flush();
                outputStream.close();

                return true;
            } finally {
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }

    // convert GRAY8 pixels to ARGB8888
    private static int[] grayToArgbPixels(byte[] pixels, int width, int top, int left, int cropWidth, int cropHeight) {
        // Reads a cropWidth x cropHeight window from a row-major buffer whose rows are width bytes
        // apart. The & 0xFF below keeps grey values 128-255 from sign-extending into every
        // channel.
        int[] pixelsARGB = new int[cropWidth * cropHeight];
        int argbPosition = 0;
        // Index of the window's first pixel: width 640, top 2, left 10 gives 2*640+10 = 1290.
        int pixelsPosition = top * width + left;

        // for each line
        for (int lineNumber = 0; lineNumber < cropHeight; lineNumber++) {
            // For each column
            for (int columnNumber = 0; columnNumber < cropWidth; columnNumber++) {
                // Copy the grey value into the red, green and blue channels with full alpha
                int pixel = pixels[pixelsPosition++] & 0xFF;
                // Example: grey 0x80 becomes 0xFF808080, the ARGB_8888 layout setPixels expects.
                pixel = pixel | pixel << 8 | pixel << 16 | 0xff << 24;
                pixelsARGB[argbPosition++] = pixel;
            }

            // Skips the bytes outside the window to reach the same column on the next row: with
            // width 640 and cropWidth 100, 1390 + 540 = 1930 = 3*640+10.
            pixelsPosition += width - cropWidth;
        }
        return pixelsARGB;
    }

    // create an image to save from the given Bitmap
    public static Boolean SaveImageAsJPG(String path, Bitmap image) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), path);

            if (file.exists()) {
                // If the file already exists, delete it
                if (!file.delete()) {
                    return false;
                }
            }

            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    return false;
                }
            }

            if (!file.createNewFile()) {
                return false;
            }

            // save the image
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Quality is fixed at 100. The caller's bitmap is not recycled here.
                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            return true;
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }

    // create an image to save from the given Bitmap
    public static Boolean SaveImageAsPNG(String path, Bitmap image) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), path);

            if (file.exists()){
                // If the file already exists, delete it
                if (!file.delete())
                {
                    return false;
                }
            }

            File parentDirectory = file.getParentFile();
            if (!parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    return false;
                }
            }

            if (!file.createNewFile()) {
                return false;
            }

            // save the image
            OutputStream outputStream = new FileOutputStream(file);
            try {
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            return true;
        } catch (Exception e) {
            HSMLog.e(e);
            return false;
        }
    }
}
