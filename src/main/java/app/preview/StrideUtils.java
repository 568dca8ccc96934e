package app.preview;

/**
 * Static helpers only; the class is abstract so it is never instantiated.
 */
public abstract class StrideUtils {

    /**
     * Removes the padding bytes at the end of each row of an image buffer.
     *
     * @param src the source byte array
     * @param w original buffer width
     * @param h original buffer height
     * @param rowStride rowStride of the source buffer
     * @return a buffer containing the trimmed data
     */
    public static byte[] removeRowPadding(byte[] src, final int w, final int h, final int rowStride) {
        // Bytes to skip after each row; for example w 640 with rowStride 704 skips 64 per row.
        final int rowPadding = rowStride - w;
        // Assumes src holds at least (h-1)*rowStride + w bytes and rowStride >= w.
        byte[] flatRes = new byte[w*h];
        int destPointer = 0;
        int srcPointer = 0;

        for (int i = 0; i < h; i++) { // for each row [0..h)
            for (int j = 0; j < w; j++) { //copy the row bytes; copy with offset needed
                flatRes[destPointer+j] = src[srcPointer+j];
            }
            destPointer += w;
            // Source advances by the full stride while the destination advances by w only.
            srcPointer += rowPadding+w;
        }
        return flatRes;
    }
}
