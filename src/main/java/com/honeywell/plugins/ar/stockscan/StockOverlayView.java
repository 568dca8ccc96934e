/*
 * Renders stock details for a decoded barcode as a label image above it in the AR view, and
 * reports taps on that label. The plugin hands in results through setStockResultReturned. Each
 * onDraw then lays out the first custom layout at a fixed 560 by 200 pixels, rotates it to the
 * barcode's top edge, places it above the barcode centroid and reshapes the AR frame to the label
 * box. The label is drawn only when a result holds the decoded barcode as a key; that result is
 * remembered so a tap can send its data to the plugin's touch listener.
 */
package com.honeywell.plugins.ar.stockscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.ar.arbase.ARBasePlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockOverlayView extends AROverlayView {

	private ARBasePlugin plugin;
	private boolean stockFound;

	private Paint fillPaint;
	private Bitmap labelBitmap;
	/**
	 * StockResult objects set by the plugin; while null, no label is drawn.
	 */
	ArrayList stockResults;
	/**
	 * Last result whose keys matched this overlay's barcode; it stays set until another match
	 * replaces it.
	 */
	StockResult selectedResult;

	private TextView stockKeyView;
	private TextView stockValueView;
	private TextView deliveryKeyView;
	private TextView deliveryValueView;
	private ImageView labelImageView;

	/**
	 * The first inflated layout must contain the stock, delivery and label image views; a null
	 * image leaves the image view as inflated.
	 */
	public StockOverlayView(Context context, AttributeSet attrs, int[] layoutIDs, ARBasePlugin plugin, boolean hasStockResult, Bitmap image) {
		super(context, attrs, layoutIDs, plugin);
		this.plugin = plugin;
		this.stockFound = hasStockResult;

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);

		stockValueView = (TextView) customLayout[0].findViewById(R.id.stockValue);
		deliveryValueView = (TextView) customLayout[0].findViewById(R.id.deliveryValue);
		stockKeyView = (TextView) customLayout[0].findViewById(R.id.stockKey);
		deliveryKeyView = (TextView) customLayout[0].findViewById(R.id.deliveryKey);

		labelBitmap = image;
		labelImageView = (ImageView) customLayout[0].findViewById(R.id.stockLabelImageView);
		if (labelBitmap != null) {
				labelImageView.setImageDrawable(new BitmapDrawable(getResources(), labelBitmap));
		}

	}

	/**
	 * Sends the whole JSON object of a result, which may hold entries for several barcodes; the
	 * caller has already checked the touch listener for null.
	 */
	private void notifyResultSelected(JSONObject jsonObject) {
		ArrayList jsonObjects = new ArrayList();
		jsonObjects.add(jsonObject);
		((StockPlugin) plugin).touchListener.onResultSelected(jsonObjects);

	}

	@Override
	protected int getLayoutIndex() {
		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int layoutIndex = getLayoutIndex();
		try {
			if (customLayout[layoutIndex] != null) {
				if (oldARFrame.width > 0 && oldARFrame.height > 0) {

					Point centroid = oldARFrame.GetCentroid();

					int width = 560;
					int heigth = 200;
					customLayout[layoutIndex].measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heigth, MeasureSpec.EXACTLY));
					customLayout[layoutIndex].layout(0, 0, width, heigth);

					Bitmap theBitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);

					Canvas layoutCanvas = new Canvas(theBitmap);

					customLayout[layoutIndex].draw(layoutCanvas);

					// Angle of the barcode's top edge in degrees: for tl (0,0) and tr (100,100),
					// atan2 gives 45, so the label tilts with the code.
					double angle = Math.toDegrees(Math.atan2(oldARFrame.tr.y - oldARFrame.tl.y, oldARFrame.tr.x - oldARFrame.tl.x));

					rotationMatrix.setRotate((float) angle, width / 2, heigth / 2);

					// Rotation enlarges the bounding box: at 90 degrees the 560x200 bitmap becomes
					// 200x560, and the placement below uses the rotated sizes.
					Bitmap rotatedBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), rotationMatrix, true);

					// The label is placed above the barcode centroid
					float left = centroid.x - rotatedBitmap.getWidth() / 2;
					// For centroid (500,800) and an unrotated label, left is 220 and top is 500,
					// so the label spans y 500 to 700 and ends 100 pixels above the centroid.
					float top = centroid.y - rotatedBitmap.getHeight() - 100;
					Point tl = new Point((int) left, (int) top);
					Point tr = new Point(centroid.x + rotatedBitmap.getWidth() / 2, (int) top);
					Point bl = new Point((int) (left), (int) (top + rotatedBitmap.getHeight()));
					Point br = new Point(centroid.x + rotatedBitmap.getWidth() / 2, (int) (top + rotatedBitmap.getHeight()));

					// The frame corners become the label box, so the hit test in onTouchEvent
					// targets the label rather than the barcode.
					oldARFrame.setRectangePoints(tl, tr, bl, br);

					if (stockResults != null) {
						for (int stockIndex = 0; stockIndex < stockResults.size(); stockIndex++) {
							JSONObject j = ((StockResult) (stockResults.get(stockIndex))).data;
							Iterator keys = j.keys();

							while (keys.hasNext()) {
								String barcode = (String) keys.next();
								// Exact string match between the decoded barcode data and the
								// result key.
								if (((HSMDecodeResult) oldARFrame.decodeResult).getBarcodeData().equals(barcode)) {
									// The label bitmap was rendered before the text views below
									// are filled, so new text appears in the bitmap of a later
									// onDraw.
									canvas.drawBitmap(rotatedBitmap, left, top, null);

									// The value under the barcode key is JSON array text: index 0
									// holds stock pairs, the middle entries hold delivery pairs,
									// and the last entry holds the colors.
									JSONArray jsonArray = new JSONArray(((StockResult) (stockResults.get(stockIndex))).data.optString(barcode));

									selectedResult = ((StockResult) (stockResults.get(stockIndex)));

									// The last array entry holds the text colors
									JSONObject keyJsonObject = jsonArray.getJSONObject(jsonArray.length() - 1);

									Iterator itr = keyJsonObject.keys();

									// Each color key repeats the fill and each pair overwrites the
									// same views, so the last stock pair, in the last key's color,
									// remains shown.
									while (itr.hasNext()) {
										String colorkey = (String) itr.next();

										String colorCode = keyJsonObject.optString(colorkey, "#FF0000");

										JSONObject stockJsonObject = jsonArray.getJSONObject(0);

										Iterator stockItr = stockJsonObject.keys();

										while (stockItr.hasNext()) {
											String key = (String) stockItr.next();
											stockKeyView.setTextSize(12);
											stockKeyView.setText(key + " : ");
											stockKeyView.setTextColor(Color.parseColor(colorCode));
											stockValueView.setTextSize(12);
											stockValueView.setText(stockJsonObject.optString(key));
											stockValueView.setTextColor(Color.parseColor(colorCode));
										}

										// For an array of length 4, indices 1 and 2 are delivery
										// entries.
										for (int jsonIndex = 1; jsonIndex < (jsonArray.length() - 1); jsonIndex++) {
											JSONObject deliveryJsonObject = jsonArray.getJSONObject(jsonIndex);

											Iterator deliveryItr = deliveryJsonObject.keys();

											while (deliveryItr.hasNext()) {
												String key = (String) deliveryItr.next();
												deliveryKeyView.setTextSize(10);
												deliveryKeyView.setText(key + " : ");
												deliveryKeyView.setTextColor(Color.BLACK);
												deliveryValueView.setTextSize(10);
												deliveryValueView.setText(deliveryJsonObject.optString(key));
												deliveryValueView.setTextColor(Color.BLACK);
											}
										}
									}

								}
							}
						}
					}
					rotatedBitmap.recycle();
					theBitmap.recycle();
				}
			}

		} catch (Exception ex) {
			// Any failure, such as invalid JSON or an unparsable color string, is logged and ends
			// this draw.
			HSMLog.e(ex);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int[] coords = new int[2];
			getLocationOnScreen(coords);
			// Raw screen coordinates minus this view's screen position give view-local
			// coordinates.
			int x = (int) event.getRawX() - coords[0];
			int y = (int) event.getRawY() - coords[1];

			// Taps inside the label are consumed even when no listener is set or nothing has
			// matched.
			if (oldARFrame.isPointWithinView(x, y)) {
				if (((StockPlugin) plugin).touchListener != null && selectedResult != null) {
					notifyResultSelected(selectedResult.data);
				}
				return true;
			}
		}
		return false;
	}

	public void setStockResultReturned(ArrayList stockResults) {
		this.stockResults = stockResults;
	}
}
