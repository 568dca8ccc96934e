package com.honeywell.plugins.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.Size;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.SwiftPluginHelper;

/**
 * This plugin displays a rectangular area in which the decoder will search for
 * barcodes to decode. There are two styles currently supported by this plugin:
 * 
 * <ol>
 * <li><b>WindowMode.CENTERING:</b> displays a rectangle of the target size in
 * the center of the preview area.</li>
 * 
 * <li><b>WindowMode.WINDOWING:</b> displays a rectangle that can be moved and
 * resized by touch. The decoder will only search for barcodes within the
 * specified rectangular area.</li>
 * </ol>
 * 
 * <p>
 * See {@link DecodeBasePlugin} for more information
 * </p>
 * 
 * 
 */
public class WindowingPlugin extends DecodeBasePlugin
{

	/**
	 * Modify this to change the default presentation to Full Window View (true)
	 * or Preview View (false)
	 */
	private static Boolean fullWindow = false;

	/**
	 * Holds the rectangle defining the targeting window
	 */
	private Rect			window;

	/**
	 * The view width
	 */
	private int				viewWidth	= 0;

	/**
	 * The view height
	 */
	private int				viewHeight	= 0;

	/**
	 * Determines the type of window to display and use
	 */
	private WindowMode		windowMode	= WindowMode.CENTERING;

	/**
	 * Enable/Disable touch resizing on the targeting window
	 */
	private Boolean			touchResizingEnabled = true;

	/**
	 * Used to determine if the screen has changed its rotation
	 */
	private int				rotation	= -1;

	/**
	 * Side length in pixels of the centered targeting window
	 */
	private int				targetSize	= 0;

	private Context			context;

	private Paint			borderPaint;
	private Paint			textPaint;
	private Paint			accentPaint;
	private Paint			shadePaint;
	private Rect			topShade;
	private Rect			bottomShade;
	private Rect			leftShade;
	private Rect			rightShade;

	private HSMDecoder		decoder;

	private int				aimerSize;

	public WindowingPlugin(Context context)
	{
		super(context);
		setPluginType(SwiftPlugin.PLUGIN_TYPE.WINDOWING_TARGETING);

		this.context = context;
		// Captures the starting rotation so onDraw can tell when the display has been rotated and
		// rebuild a WINDOWING rectangle.
		rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		borderPaint = new Paint();

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(5);
		borderPaint.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));

		Typeface tf = Typeface.create("Arial", Typeface.NORMAL);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.argb(255, 238, 49, 36));
		textPaint.setStrokeWidth(0);
		if (fullWindow)
			textPaint.setTextSize(5);
		else
			textPaint.setTextSize(30);
		textPaint.setTypeface(tf);

		accentPaint = new Paint();
		accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		accentPaint.setColor(Color.argb(255, 238, 49, 36));
		accentPaint.setStrokeWidth(3);
		accentPaint.setTextSize(30);
		accentPaint.setTypeface(tf);

		shadePaint = new Paint();
		shadePaint.setAlpha(100);
		topShade = new Rect();
		bottomShade = new Rect();
		leftShade = new Rect();
		rightShade = new Rect();

		// The aimer and overlay text start hidden; the targeting box itself is the visual guide.
		hideAimer = true;
		setText("Place barcode at least partially within box");
		hideOverlayText = true;

		decoder = HSMDecoder.getInstance(this.context);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The mode and window are pushed on start because onStop switches the decoder to
		// WindowMode.OFF.
		decoder.setWindowMode(windowMode);
		pushWindowToDecoder();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Leaves the shared decoder instance unwindowed after this plugin stops.
		decoder.setWindowMode(WindowMode.OFF);
	}

	/**
	 * fullWindow is static, so this setting applies to every instance, including ones already
	 * created.
	 */
	public void fullWindowTextureView(boolean value)
	{
		fullWindow = value;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		//applies transform matrix, centers crop and scales preview bitmap
		if(fullWindow){
			// The preview matrix is applied before drawing so the overlay shares the scaled
			// preview coordinates.
			applyPreviewMatrix(canvas);
		}
		
		super.onDraw(canvas);
		adjustGUIScalars(getWidth(), getHeight());
		
		// Read on every frame and compared against the stored rotation to detect a screen
		// rotation.
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		if (windowMode == WindowMode.CENTERING)
		{
			// A zero target size means none was set; it defaults to 4% of the shorter side, e.g.
			// 1080x1920 gives 43 px.
			if (targetSize == 0)
				targetSize = (int) (Math.min(getWidth(), getHeight()) * .04);

			// CENTERING rebuilds the window each frame, so any touch edits or setWindow values are
			// overwritten.
			window = createCenteredWindow(getWidth(), getHeight());
		}

		if (window != null && (rotation != this.rotation || !isRectWithinView(window, getWidth(), getHeight())))
		{
			// Only a WINDOWING rectangle is discarded after rotation or when it leaves the view;
			// it is rebuilt below with the default margins.
			if (windowMode == WindowMode.WINDOWING)
				window = null;
		}

		if (window == null)
		{
			if (windowMode == WindowMode.WINDOWING)
			{
				// Set the rotation to force this to only be performed once
				// rotation
				this.rotation = rotation;

				int hSpace;
				int vSpace;

				if (fullWindow)
				{
					// Margins are a third of each side in full-window mode and a quarter
					// otherwise; e.g. a 1200 px wide view gives left 300, right 900.
					hSpace = getWidth() / 3;
					vSpace = getHeight() / 3;
				}
				else
				{
					hSpace = getWidth() / 4;
					vSpace = getHeight() / 4;
				}

				window = new Rect();

				window.left = hSpace;
				window.right = getWidth() - window.left;

				window.top = vSpace;
				window.bottom = getHeight() - window.top;
			}

			// The window is pushed to the decoder on every frame in both branches, so touch edits
			// take effect on the next draw.
			pushWindowToDecoder();
		}
		else
		{
			pushWindowToDecoder();
		}

		// With no window (OFF mode and none set) there is nothing to shade or outline.
		if (window == null)
			return;

		// Four rectangles shade everything outside the window.
		topShade.set(0, 0, getWidth(), window.top);
		bottomShade.set(0, window.bottom, getWidth(), getHeight());
		leftShade.set(0, window.top, window.left, window.bottom);
		rightShade.set(window.right, window.top, getWidth(), window.bottom);

		canvas.drawRect(topShade, shadePaint);
		canvas.drawRect(bottomShade, shadePaint);
		canvas.drawRect(leftShade, shadePaint);
		canvas.drawRect(rightShade, shadePaint);

		canvas.drawRect(window, borderPaint);

		// Corner accents are at most 100 px long and never longer than the window's shorter side.
		int accentSize = Math.min(100, Math.min(window.right - window.left, window.bottom - window.top));

		// Draw accents
		canvas.drawLine(window.left, window.top, window.left + accentSize, window.top, accentPaint);
		canvas.drawLine(window.left, window.top, window.left, window.top + accentSize, accentPaint);

		canvas.drawLine(window.right, window.top, window.right - accentSize, window.top, accentPaint);
		canvas.drawLine(window.right, window.top, window.right, window.top + accentSize, accentPaint);

		canvas.drawLine(window.left, window.bottom, window.left + accentSize, window.bottom, accentPaint);
		canvas.drawLine(window.left, window.bottom, window.left, window.bottom - accentSize, accentPaint);

		canvas.drawLine(window.right, window.bottom, window.right - accentSize, window.bottom, accentPaint);
		canvas.drawLine(window.right, window.bottom, window.right, window.bottom - accentSize, accentPaint);

		float aimerX = (window.width() / 2) + window.left;
		float aimerY = (window.height() / 2) + window.top;

		if (enableAimer)
			SwiftPluginHelper.drawAimer(canvas, (int) aimerX, (int) aimerY, aimerSize);

		int targetingTextWidth = (int) textPaint.measureText(overlayText);
		// The overlay text is centered horizontally under the window, one text height below its
		// bottom edge.
		float x_orig = aimerX - (targetingTextWidth / 2);
		float y_orig = window.bottom + textPaint.getTextSize();

		canvas.drawText(overlayText, x_orig, y_orig, textPaint);

		// Invalidating at the end of every draw keeps the overlay redrawing continuously.
		invalidate();
	}

	/**
	 * Checks whether the rectangle lies completely within the view
	 * 
	 * @param r
	 *            - Rectangle defining the preview window
	 * @param viewWidth
	 *            - The view width
	 * @param viewHeight
	 *            - The view height
	 * @return True if within the view, false otherwise
	 */
	public static boolean isRectWithinView(Rect r, int viewWidth, int viewHeight)
	{
		// Left and top must be strictly inside the view, while right and bottom may equal its
		// width or height.
		if (r.left >= 0 && r.left < viewWidth && r.right >= 0 && r.right <= viewWidth && r.top >= 0 && r.top < viewHeight
				&& r.bottom >= 0 && r.bottom <= viewHeight)
			return true;
		return false;
	}

	/**
	 * Stores the view size and scales the aimer size and text size to it
	 * 
	 * @param viewWidth
	 * @param viewHeight
	 */
	private void adjustGUIScalars(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		if (fullWindow)
		{
			// Aimer and text sizes scale with the shorter side; e.g. 1080 px gives aimer 98 and
			// text 36 px in preview mode, 32 and 27 px in full-window mode.
			aimerSize = Math.min(viewHeight, viewWidth) / 33;
			textPaint.setTextSize(Math.min(viewHeight, viewWidth) / 40);
		}
		else
		{
			aimerSize = Math.min(viewHeight, viewWidth) / 11;
			textPaint.setTextSize(Math.min(viewHeight, viewWidth) / 30);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		adjustGUIScalars(w, h);
	}

	/**
	 * Offsets the bounds of each barcode result by the targeting window's
	 * position in the image.
	 * 
	 * @param results
	 *            - The results to adjust the barcode bounds for
	 * @param rotation
	 *            - The screen rotation
	 * @param cameraPreviewSize
	 *            - The size of the camera preview
	 */
	@SuppressWarnings("unused")
	private void adjustResultBounds(HSMDecodeResult[] results, int rotation, Camera.Size cameraPreviewSize)
	{
		Bitmap bmp = decoder.getLastProcessedImage();

		for (HSMDecodeResult result : results)
		{
			int[] arr = new int[8];
			int[] topLeft = new int[2];
			int[] topRight = new int[2];
			int[] bottomRight = new int[2];
			int[] bottomLeft = new int[2];

			BarcodeBounds bounds = result.getBarcodeBounds();

			// Screen corners map to image coordinates; the smallest x and y of the four become the
			// window origin in the image, since rotation can reorder the corners.
			Point targetTopLeft = SwiftPluginHelper.convertScreenToImage(new Point(window.left, window.top), viewWidth,
					viewHeight, cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			Point targetTopRight = SwiftPluginHelper.convertScreenToImage(new Point(window.right, window.top), viewWidth,
					viewHeight, cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			Point targetBottomRight = SwiftPluginHelper.convertScreenToImage(new Point(window.right, window.bottom),
					viewWidth, viewHeight, cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			Point targetBottomLeft = SwiftPluginHelper.convertScreenToImage(new Point(window.left, window.bottom),
					viewWidth, viewHeight, cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			int x = Math.min(targetTopLeft.x, Math.min(targetTopRight.x, Math.min(targetBottomRight.x, targetBottomLeft.x)));
			int y = Math.min(targetTopLeft.y, Math.min(targetTopRight.y, Math.min(targetBottomRight.y, targetBottomLeft.y)));

			topLeft[0] = x + bounds.getTopLeft().x;
			topLeft[1] = y + bounds.getTopLeft().y;

			topRight[0] = x + bounds.getTopRight().x;
			topRight[1] = y + bounds.getTopRight().y;

			bottomRight[0] = x + bounds.getBottomRight().x;
			bottomRight[1] = y + bounds.getBottomRight().y;

			bottomLeft[0] = x + bounds.getBottomLeft().x;
			bottomLeft[1] = y + bounds.getBottomLeft().y;

			arr[0] = topLeft[0];
			arr[1] = topLeft[1];

			arr[2] = topRight[0];
			arr[3] = topRight[1];

			arr[4] = bottomRight[0];
			arr[5] = bottomRight[1];

			arr[6] = bottomLeft[0];
			arr[7] = bottomLeft[1];

			// The offset bounds are rebuilt against the last processed image's size.
			bounds = new BarcodeBounds(arr, bmp.getWidth(), bmp.getHeight());
			result.setBarcodeBounds(bounds);
		}
	}

	@Override
	protected void onDecode(HSMDecodeResult[] decodeResults)
	{
		try
		{
			super.onDecode(decodeResults);
			// Results are reported only while a window exists; with no window the decode is
			// ignored and no feedback is given.
			if (window != null)
			{
				beepIfSoundEnabled();
				vibrateIfEnabled();

				if (windowMode == WindowMode.WINDOWING)
				{
					@SuppressWarnings("unused")
					int rotation = SwiftPluginHelper.getScreenRotation(context);
				}

				notifyResultListeners(decodeResults);
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	@Override
	protected void onImage(byte[] data, int width, int height)
	{
		super.onImage(data, width, height);
	}

	@Override
	protected void onDecodeFailed()
	{
		super.onDecodeFailed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);

		if (!touchResizingEnabled || window == null)
		{
			return false;
		}

		if (event.getPointerCount() == 2)
		{
			float x0 = event.getX(0);
			float y0 = event.getY(0);

			float x1 = event.getX(1);
			float y1 = event.getY(1);

			// With two fingers the window spans the two touch points directly, in any order.
			window.bottom = (int) Math.max(y0, y1);
			window.top = (int) Math.min(y0, y1);

			window.right = (int) Math.max(x0, x1);
			window.left = (int) Math.min(x0, x1);
		}
		else if (event.getPointerCount() == 1)
		{
			// calculate the distance between the touch point and corner/center
			// point of the target

			float currentX = event.getX(0);
			float currentY = event.getY(0);

			// These are square roots of Manhattan distances, used only for comparison; the square
			// root preserves the order, so the nearest point is the same.
			double d1 = Math.sqrt(Math.abs(window.centerX() - currentX) + Math.abs(window.centerY() - currentY));
			double d2 = Math.sqrt(Math.abs(window.left - currentX) + Math.abs(window.top - currentY));
			double d3 = Math.sqrt(Math.abs(window.right - currentX) + Math.abs(window.top - currentY));
			double d4 = Math.sqrt(Math.abs(window.right - currentX) + Math.abs(window.bottom - currentY));
			double d5 = Math.sqrt(Math.abs(window.left - currentX) + Math.abs(window.bottom - currentY));

			// A touch nearest the center moves the window so that its center follows the finger.
			if (isClosestCorner(d1, d2, d3, d4, d5))
			{
				int offsetX = (int) (currentX - window.centerX());
				int offsetY = (int) (currentY - window.centerY());

				// Each edge is clamped to the range 0 to the view size on its own, so at a border
				// the window shrinks instead of sliding.
				window.left = (window.left + offsetX) <= viewWidth ? Math.max(0, window.left + offsetX) : viewWidth;
				window.right = (window.right + offsetX) <= viewWidth ? Math.max(0, window.right + offsetX) : viewWidth;
				window.top = (window.top + offsetY) <= viewHeight ? Math.max(0, window.top + offsetY) : viewHeight;
				window.bottom = (window.bottom + offsetY) <= viewHeight ? Math.max(0, window.bottom + offsetY)
						: viewHeight;
			}
			else if (isClosestCorner(d2, d1, d3, d4, d5))
			{
				// A corner drag moves only that corner's two edges; nothing prevents the edges
				// from crossing each other.
				window.top = (int) currentY;
				window.left = (int) currentX;
			}
			else if (isClosestCorner(d3, d1, d2, d4, d5))
			{
				window.top = (int) currentY;
				window.right = (int) currentX;
			}
			else if (isClosestCorner(d4, d1, d2, d3, d5))
			{
				window.bottom = (int) currentY;
				window.right = (int) currentX;
			}
			else if (isClosestCorner(d5, d1, d2, d3, d4))
			{
				window.bottom = (int) currentY;
				window.left = (int) currentX;
			}
		}

		return true;
	}

	/**
	 * Determines if this corner was closest to the touch point
	 * 
	 * @return True if closest, false otherwise
	 */
	private boolean isClosestCorner(double d1, double d2, double d3, double d4, double d5)
	{
		// Returns true when the first distance is no larger than the others; on a tie the earliest
		// check in onTouchEvent wins.
		return (d1 == Math.min(d1, Math.min(d2, Math.min(d3, Math.min(d4, d5)))));
	}

	/**
	 * Notifies all of the result listeners
	 * 
	 * @param result
	 *            - Barcode data
	 */
	private void notifyResultListeners(HSMDecodeResult[] result)
	{
		finish();

		for (PluginResultListener listener : getResultListeners())
		{
			((DecodeResultListener) listener).onHSMDecodeResult(result);
		}
	}

	/**
	 * Translates the targeting window from screen pixel positions to image
	 * pixel positions and sends them to the decoder as a percentage based on
	 * the image size. The percentage is obtained by dividing the window
	 * dimension by the camera resolution and multiplying by 100.
	 */
	private void pushWindowToDecoder()
	{
		if (decoder != null && window != null)
		{
			// Rotation is read at push time so the conversion matches the current orientation.
			int rotation = SwiftPluginHelper.getScreenRotation(context);
			Size cameraPreviewSize = decoder.getCurrentPreviewSize();

			Point topLeft = new Point(window.left, window.top);
			Point topRight = new Point(window.right, window.top);
			Point bottomRight = new Point(window.right, window.bottom);
			Point bottomLeft = new Point(window.left, window.bottom);

			Point targetTopLeft = SwiftPluginHelper.convertScreenToImage(topLeft, viewWidth, viewHeight,
					cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			Point targetTopRight = SwiftPluginHelper.convertScreenToImage(topRight, viewWidth, viewHeight,
					cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			Point targetBottomRight = SwiftPluginHelper.convertScreenToImage(bottomRight, viewWidth, viewHeight,
					cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			Point targetBottomLeft = SwiftPluginHelper.convertScreenToImage(bottomLeft, viewWidth, viewHeight,
					cameraPreviewSize.width, cameraPreviewSize.height, rotation);

			// The image-space bounding box is taken from all four converted corners, because
			// rotation can swap axes.
			int minX = Math.min(targetTopLeft.x, Math.min(targetTopRight.x, Math.min(targetBottomRight.x, targetBottomLeft.x)));
			int maxX = Math.max(targetTopLeft.x, Math.max(targetTopRight.x, Math.max(targetBottomRight.x, targetBottomLeft.x)));

			int minY = Math.min(targetTopLeft.y, Math.min(targetTopRight.y, Math.min(targetBottomRight.y, targetBottomLeft.y)));
			int maxY = Math.max(targetTopLeft.y, Math.max(targetTopRight.y, Math.max(targetBottomRight.y, targetBottomLeft.y)));

			// Each bound is a whole percent of the preview size; e.g. minX 320 of width 1280 gives
			// 25.
			int left = (int) ((minX / (float) cameraPreviewSize.width) * 100);
			int right = (int) ((maxX / (float) cameraPreviewSize.width) * 100);
			int top = (int) ((minY / (float) cameraPreviewSize.height) * 100);
			int bottom = (int) ((maxY / (float) cameraPreviewSize.height) * 100);

			// An empty or inverted window, which truncation to whole percents can also produce, is
			// never sent to the decoder.
			if (right > left && bottom > top)
			{
				decoder.setWindow(left, right, top, bottom);
			}
		}
	}

	private Rect createCenteredWindow(int width, int height)
	{
		int size = targetSize;

		// Integer halving can shift the square one pixel toward the top left on odd sizes.
		int x = (width / 2) - (size / 2);
		int y = (height / 2) - (size / 2);

		return new Rect(x, y, x + size, y + size);
	}

	/**
	 * Sets the targeting window's size
	 * 
	 * @param targetSize
	 */
	public void setTargetSize(int targetSize)
	{
		this.targetSize = targetSize;
	}

	/**
	 * Gets the targeting window
	 * 
	 * @return Rect containing the current size of the targeting box
	 */
	public Rect getWindow()
	{
		return window;
	}

	/**
	 * Sets the targeting window
	 * 
	 * @param r
	 *            - Rect of the targeting box
	 */
	public void setWindow(Rect r)
	{
		// The rectangle is stored as given; CENTERING mode replaces it on the next draw.
		this.window = r;
	}

	/**
	 * Gets the windowing mode currently being used
	 * 
	 * @return mode - The windowing mode
	 */
	public WindowMode getWindowMode()
	{
		return windowMode;
	}

	/**
	 * Sets the window mode
	 * 
	 * @param mode
	 *            - The targeting window mode (OFF, WINDOWING or CENTERING)
	 */
	public void setWindowMode(WindowMode mode)
	{
		this.windowMode = mode;
	}

	/**
	 * Enable or disable touch resizing on the target window
	 * 
	 * @param enabled
	 */
	public void enableTouchResizing(Boolean enabled)
	{
		this.touchResizingEnabled = enabled;
	}

	/**
	 * Returns true if touch resizing is enabled.
	 * 
	 * @return Returns true if touch resizing enabled
	 */
	public Boolean isTouchResizingEnabled()
	{
		return touchResizingEnabled;
	}

	@Override
	public void setAccentColor(int accentColor)
	{
		super.setAccentColor(accentColor);
		accentPaint.setColor(accentColor);
	}

	@Override
	public void setTextColor(int textColor)
	{
		super.setTextColor(textColor);
		textPaint.setColor(textColor);
	}
	
	private void applyPreviewMatrix(Canvas canvas){
		Size previewSize = decoder.getCurrentPreviewSize();
		
		RectF previewRect = new RectF(0, 0, getWidth(),getHeight());
		float previewWidth = previewSize.width;
		float previewHeight = previewSize.height;

		int screenRotation = SwiftPluginHelper.getScreenRotation(context);
		
		// At 90 or 270 degrees the preview's width and height are swapped to match the screen
		// orientation.
		if (screenRotation % 180 != 0)
		{
			previewWidth = previewSize.height;
			previewHeight = previewSize.width;
		}

		float previewAspectRatio = previewRect.width() / previewRect.height();

		PointF scale;
		
		Matrix mtx = new Matrix();

		// When the view is narrower than the preview, x is scaled about the center to keep the
		// preview's aspect ratio; otherwise no scaling is applied.
		if (previewAspectRatio < (previewWidth / previewHeight))
		{
			// This uses the unswapped preview ratio, e.g. a 1080x1920 view with a 1280x720 preview
			// gives 1.778 * 0.5625 = 1.0.
			float scaleFactor = (previewRect.height() / previewRect.width()) * ((float) previewSize.height / previewSize.width);

			scale = new PointF(scaleFactor, 1.0f);
		}
		else
		{
			scale = new PointF(1.0f, 1.0f);
		}

		mtx.setScale(scale.x, scale.y, previewRect.centerX(), previewRect.centerY());

		canvas.setMatrix(mtx);
	}
}
