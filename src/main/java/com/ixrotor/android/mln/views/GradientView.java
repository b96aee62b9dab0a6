/*
 * View that paints a two-colour GradientDrawable background and measures itself as a fraction of
 * the space it is offered. init reads the orientation, type, colours, ratios and clamp sizes from
 * XML attributes and then builds the drawable once. onMeasure only sizes the view: the ratios
 * scale the offered size, and non-zero clamp values cap it.
 */
package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {

    public static final int DEFAULT_TYPE = 0;

    /**
     * A colour int of 0 is fully transparent.
     */
    public static final int DEFAULT_COLOR = 0;

    public static final int DEFAULT_ORIENTATION = 0;

    /**
     * The orientation attribute indexes this array, and the chosen name goes to
     * Orientation.valueOf, so each entry must match a GradientDrawable.Orientation constant.
     */
    private static final String[] ORIENTATION_NAMES = new String[]{
            "BL_TR",
            "BOTTOM_TOP",
            "BR_TL",
            "LEFT_RIGHT",
            "RIGHT_LEFT",
            "TL_BR",
            "TOP_BOTTOM",
            "TR_BL",
    };

    /**
     * The type attribute indexes this array, and it has only index 0, so any other type value
     * fails in buildGradient.
     */
    private static final int[] GRADIENT_TYPES = new int[]{
        GradientDrawable.LINEAR_GRADIENT,
    };

    private int mGradientOrientation;

    private int mGradientType;

    private int[] mGradientColors;

    private float mGradientHeightRatio;

    private float mGradientWidthRatio;

    private int mMaxWidth;

    private int mMaxHeight;

    private GradientDrawable mGradient;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView);
        init(a);
        a.recycle();
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView, defStyleAttr, 0);
        init(a);
        a.recycle();
    }

    private void init(TypedArray a) {
        mGradientOrientation = a.getInt(R.styleable.GradientView_orientation, DEFAULT_ORIENTATION);
        mGradientType = a.getInt(R.styleable.GradientView_type, DEFAULT_TYPE);

        int start = a.getColor(R.styleable.GradientView_startColor, DEFAULT_COLOR);
        int stop = a.getColor(R.styleable.GradientView_stopColor, DEFAULT_COLOR);

        mGradientColors = new int[] { start, stop };

        mGradientHeightRatio = a.getFloat(R.styleable.GradientView_gradientHeightRatio, 1f);
        mGradientWidthRatio = a.getFloat(R.styleable.GradientView_gradientWidthRatio, 1f);

        // A clamp of 0 means no cap, because onMeasure applies a clamp only when it is above 0.
        mMaxWidth = (int) a.getDimension(R.styleable.GradientView_clampWidth, 0);
        mMaxHeight = (int) a.getDimension(R.styleable.GradientView_clampHeight, 0);

        buildGradient();
    }

    private void buildGradient() {
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.valueOf(ORIENTATION_NAMES[mGradientOrientation]);
        int gradientType = GRADIENT_TYPES[mGradientType];
        mGradient = new GradientDrawable(orientation, mGradientColors);
        mGradient.setGradientType(gradientType);

        setBackground(mGradient);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure modes are ignored and only the sizes are used. For example, with 400x200
        // offered, a width ratio of 0.5, a height ratio of 1 and a clampHeight of 120, the limits
        // are 200 and min(200, 120) = 120, so the view measures 200x120.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int maxWidth = (int) (w * mGradientWidthRatio);
        int maxHeight = (int) (h * mGradientHeightRatio);

        if (mMaxWidth > 0) {
            maxWidth = Math.min(maxWidth, mMaxWidth);
        }

        if (mMaxHeight > 0) {
            maxHeight = Math.min(maxHeight, mMaxHeight);
        }

        // Don't exceed the current size
        w = Math.min(maxWidth, w);
        // A ratio above 1 therefore cannot grow the view past the offered size.
        h = Math.min(maxHeight, h);
        
        setMeasuredDimension(w, h);
    }
}
