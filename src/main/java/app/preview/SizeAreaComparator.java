package app.preview;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares two {@code Size}s based on their areas.
 */
public class SizeAreaComparator implements Comparator<Size> {

    /**
     * Orders by width times height; for example 1920x1080 sorts after 1280x960 because 2073600
     * exceeds 1228800.
     */
    @Override
    public int compare(Size lhs, Size rhs) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                (long) rhs.getWidth() * rhs.getHeight());
    }

}
