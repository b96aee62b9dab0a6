package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Dimension;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;


/**
 * A subclass of {@link AppCompatSeekBar} that can draw the current progress
 * position as text above the progress indicator.
 */
public class LabeledSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Turns the raw progress into the text drawn above the indicator.
     */
    public interface ProgressConverter {
        String convertProgress(int progress);
    }

    @Nullable
    private SeekBar.OnSeekBarChangeListener delegateListener;
    /**
     * Held strongly, so the converter stays alive as long as the view uses it.
     */
    @Nullable
    private ProgressConverter converter;

    private TextPaint textPaint = new TextPaint();
    private Rect bounds = new Rect();
    private String progressLabel;

    /**
     * Extra top padding reserved for the label. It is kept separately so it can be taken off again
     * before a new value is added.
     */
    private int internalPadding;
    private int labelPadding;

    public LabeledSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public LabeledSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LabeledSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LabeledSeekBar);
        labelPadding = (int) array.getDimension(R.styleable.LabeledSeekBar_labelPadding, 0);
        array.recycle();

        // This must run before setTextPaint, which measures progressLabel and would fail if the
        // label were still null.
        updateProgressLabel();

        // Default label is black, 8dp in pixels for the current screen density.
        setTextPaint(Color.BLACK, 8 * getResources().getDisplayMetrics().density, Typeface.DEFAULT);

        // With centred text, textX in onDraw is the middle of the label, so the label is centred
        // over the indicator.
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The view registers itself as the real listener. The public setter below only stores the
        // caller's listener as a delegate.
        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Set the paint properties used to draw the text above the progress indicator.
     * @param color The color of the text
     * @param textSize The size of the text
     * @param typeface The typeface of the text
     */
    public void setTextPaint(@ColorInt int color, @Dimension float textSize, Typeface typeface) {
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.getTextBounds(progressLabel, 0, progressLabel.length(), bounds);

        // Removes the previous label space first so repeated calls don't stack it. With top 30 and
        // old internal 20, the base is 10. A new internal of 25 gives a top of 35.
        int paddingTop = getPaddingTop() - internalPadding;
        // Label height plus labelPadding plus 5px.
        internalPadding = bounds.height() + labelPadding + 5; // 5px additional spacing
        // Calls super directly, because the override would add internalPadding a second time.
        super.setPadding(
            getPaddingLeft(),
            paddingTop + internalPadding,
            getPaddingRight(),
            getPaddingBottom()
        );

        invalidate();
    }

    /**
     * Sets the progress converter (see: {@link ProgressConverter}) that will be used to convert the
     * current progress into the string that gets drawn above the progress indicator. Examples
     * include durations, percentages, etc.
     *
     * @param converter The converter to use. Can be null to fall back to the default of just the
     *        integer value of the current progress.
     */
    public void setProgressConverter(@Nullable ProgressConverter converter) {
        this.converter = converter;
        updateProgressLabel();
    }

    private void updateProgressLabel() {
        int internalProgress = getProgress();
        if (converter != null) {
            progressLabel = converter.convertProgress(internalProgress);
        } else {
            progressLabel = Integer.toString(internalProgress);
        }
    }

    /**
     * Callers pass the padding they want. The label space is always added on top.
     */
    @Override
    public void setPadding(@Px int left, @Px int top, @Px int right, @Px int bottom) {
        // adjust provided padding so that we have room to draw the text
        super.setPadding(left, top + internalPadding, right, bottom);
    }

    /**
     * Only the delegate is replaced; this view stays registered with the superclass.
     */
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        // delegate should not be this or we'll have an infinite loop of updates
        this.delegateListener = onSeekBarChangeListener;
    }

    /*
    SeekBar.OnSeekBarChangeListener
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label is updated before the delegate runs, so the delegate already sees the new
        // text.
        updateProgressLabel();

        if (delegateListener != null) {
            delegateListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (delegateListener != null) {
            delegateListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (delegateListener != null) {
            delegateListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Measures again because the label may have changed since setTextPaint.
        textPaint.getTextBounds(progressLabel, 0, progressLabel.length(), bounds);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        // The track width is scaled by progress/max and shifted by the left padding. With width
        // 200, padding 10/10, progress 25 and max 100: 180 * 0.25 + 10 = 55.
        int textX = (int) (
            ((getMeasuredWidth() - paddingLeft - paddingRight) * ((float) getProgress() / getMax())) + paddingLeft
        );

        // The baseline sits at the text height, so the label's top lies near y = 0, inside the
        // reserved padding.
        int textY = bounds.height();

        canvas.drawText(progressLabel, textX, textY, textPaint);
    }

}
