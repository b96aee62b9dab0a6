/*
 * Dialog that lets the user choose an RGB color with three seek bars or by typing six hex digits,
 * then passes it to a listener. The color field is the shared state: moving a bar rebuilds it from
 * all three bars, a complete hex entry parses it, and updateColors pushes it back to the bars, the
 * hex hint and the swatch. The set button and the keyboard's done action both report the current
 * color, and setListener and setColor return the dialog so calls can be chained.
 */
package com.obdaro.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belo.id3034.R;
import com.ixrotor.android.mln.views.LabeledSeekBar;


public class ColorPicker extends Dialog implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	public interface OnColorSelected {
		public void onColorSelected(@ColorInt int color);
	}

	private View swatch;
	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
	private EditText hexEntry;
	@ColorInt
	private int color;
	/**
	 * The listener is held strongly, so it stays alive as long as the dialog does.
	 */
	private OnColorSelected listener;

	public ColorPicker(@NonNull Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_color_picker);
		swatch = findViewById(R.id.picker_swatch);

		redBar = configureSeekBar(R.id.picker_red_seek, Color.RED);
		greenBar = configureSeekBar(R.id.picker_green_seek, Color.GREEN);
		blueBar = configureSeekBar(R.id.picker_blue_seek, Color.BLUE);

		hexEntry = (EditText) findViewById(R.id.picker_hex_edit);
		hexEntry.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Strip any non-hex characters; parse once six hex digits are entered
				String text = s.toString();
				StringBuilder replacement = new StringBuilder(text.length());
				for (int ii = 0; ii < text.length(); ++ii) {
					if (Character.digit(text.charAt(ii), 16) > -1)
						replacement.append(text.charAt(ii));
				}

				if (replacement.toString().equals(text)) {
					// Only exactly six digits are parsed, so "FF8000" sets the color while five or
					// seven digits leave it unchanged.
					if (text.length() == 6)
						parseColor("#" + s.toString());
				} else {
					// Replacing the text fires afterTextChanged again with the filtered text,
					// which then matches and is parsed if six digits long; typing "12G4" becomes
					// "124".
					s.clear();
					s.append(replacement.toString());
				}
			}
		});
		hexEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					notifySelected();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.picker_set_color).setOnClickListener(this);
	}

	public ColorPicker setListener(OnColorSelected listenerRef) {
		this.listener = listenerRef;
		return this;
	}

	public ColorPicker setColor(@ColorInt int color) {
		this.color = color;
		updateColors(true);
		return this;
	}

	@ColorInt
	public int getColor() {
		return color;
	}

	/**
	 * Returns false and keeps the previous color when Color.parseColor rejects the string.
	 */
	private boolean parseColor(String s) {
		boolean result = true;
		try {
			color = Color.parseColor(s);
		} catch (IllegalArgumentException e) {
			result = false;
		}

		if (result)
			updateColors(true);
		return result;
	}

	private LabeledSeekBar configureSeekBar(@IdRes int resId,
			@ColorInt int color) {
		LabeledSeekBar bar = (LabeledSeekBar) findViewById(resId);
		bar.setOnSeekBarChangeListener(this);
		bar.getProgressDrawable().setColorFilter(color,
				PorterDuff.Mode.SRC_IN);
		bar.getThumb().setColorFilter(color,
				PorterDuff.Mode.SRC_IN);
		bar.setTextPaint(color, getContext().getResources().getDimension(
				R.dimen.picker_label_size), Typeface.DEFAULT_BOLD);
		return bar;
	}

	private void updateColors(boolean updateBars) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		if (updateBars) {
			// Each setProgress that changes a bar fires onProgressChanged with fromUser false,
			// which rebuilds color from the bars; the locals read above keep the target channels,
			// so the final color matches them.
			redBar.setProgress(red);
			greenBar.setProgress(green);
			blueBar.setProgress(blue);
		}

		// Red 255, green 0, blue 128 give the hint "FF0080", which shows whenever the hex field is
		// empty.
		hexEntry.setHint(String.format("%02X%02X%02X", red, green, blue));
		swatch.setBackgroundColor(color);
	}

	@Override
	public void onClick(View v) {
		notifySelected();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Color.rgb yields an opaque color, so any alpha passed to setColor is lost once a bar
		// moves.
		this.color = Color.rgb(redBar.getProgress(), greenBar.getProgress(),
				blueBar.getProgress());

		if (fromUser) {
			// Clearing the typed hex lets the hint show the new value; the bars are not reset
			// here, so the drag is not disturbed.
			hexEntry.getEditableText().clear();
			hexEntry.setError(null);
			updateColors(false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void notifySelected() {
		if (listener != null)
			listener.onColorSelected(color);
	}
}
