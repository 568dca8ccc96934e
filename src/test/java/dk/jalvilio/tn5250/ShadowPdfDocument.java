package dk.jalvilio.tn5250;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test support: PdfDocument is native code that Robolectric lacks (a new document counts as
 * closed). This gives the document and its pages handles, writes a placeholder file, and keeps the
 * last page's canvas, where Robolectric's canvas records what is drawn. Use with
 * @Config(shadows = ShadowPdfDocument.class).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	/**
	 * Static: the canvas of the last page any document started; it outlives the page's finish.
	 */
	static Canvas page_canvas;
	@RealObject
	private PdfDocument real;

	@Implementation
	protected long nativeCreateDocument() {
		// Any non-zero handle will do; a 0 one makes the document count as closed.
		return 1;
	}

	@Implementation
	protected static long nativeStartPage(long doc, int w, int h, int left, int top, int right, int bottom) {
		return 1;
	}

	@Implementation
	protected void nativeFinishPage(long doc) {
	}

	@Implementation
	protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
		// Only the PDF header line is written, so the file is not a readable PDF.
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
	}

	@Implementation
	protected void nativeClose(long doc) {
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		// @Direct calls the real startPage; going through this shadow again would recurse.
		PdfDocument.Page page = reflector(Real.class, real).startPage(info);
		page_canvas = page.getCanvas();
		return page;
	}

	@ForType(PdfDocument.class)
	interface Real {
		@Direct
		PdfDocument.Page startPage(PdfDocument.PageInfo info);
	}
}
