package dk.jalvilio.tn5250;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Colour picker dialog: a slider each for red, green and blue, starting from the given colour.
 * Ok hands the colour to the listener; its alpha is the one the dialog was given.
 */
public class ColorDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final int mAlpha;
	private final String mTitle;
	private SeekBar red, green, blue;
	private View preview;
	private int mColor;

	public ColorDialog(Context context, OnColorChangedListener listener, int color, String title) {
		super(context);
		mListener = listener;
		mColor = color;
		// Alpha is taken once here; the sliders change only red, green and blue. For example,
		// 0x80FF0000 with red slid to 0 gives 0x80000000.
		mAlpha = Color.alpha(color);
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colordialog);
		setTitle(mTitle);
		preview = findViewById(R.id.color_preview);
		red = (SeekBar) findViewById(R.id.color_red);
		green = (SeekBar) findViewById(R.id.color_green);
		blue = (SeekBar) findViewById(R.id.color_blue);
		red.setProgress(Color.red(mColor));
		green.setProgress(Color.green(mColor));
		blue.setProgress(Color.blue(mColor));
		show_color();
		// The listeners are attached after the initial setProgress calls, so setting the sliders
		// up does not go through them.
		SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mColor = Color.argb(mAlpha, red.getProgress(), green.getProgress(), blue.getProgress());
				show_color();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		red.setOnSeekBarChangeListener(change);
		green.setOnSeekBarChangeListener(change);
		blue.setOnSeekBarChangeListener(change);
		findViewById(R.id.color_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only Ok reports a colour; Cancel and Back leave the listener uncalled.
				mListener.colorChanged(mColor);
				dismiss();
			}
		});
		findViewById(R.id.color_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	// The preview shows the colour as the terminal will draw it, opaque.
	private void show_color() {
		// Forcing alpha to 0xFF affects the preview only; mColor keeps mAlpha.
		preview.setBackgroundColor(mColor | 0xFF000000);
	}
}
