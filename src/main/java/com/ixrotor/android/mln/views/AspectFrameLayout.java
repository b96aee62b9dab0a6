package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A frame layout that is able to enforce an aspect ratio on itself.
 * <p>
 * Set the aspectRatio attribute to change the ratio of the constrained side to the base side
 * (determined by constrain). The constrain attribute affects which side is constrained by the ratio.
 * </p>
 */

public class AspectFrameLayout extends FrameLayout {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONSTRAIN_WIDTH, CONSTRAIN_HEIGHT})
    public @interface ConstrainedDimension { }

    /**
     * The height of this view will be the base size. The width will be {@code ratio} times the base size.
     */
    private static final int CONSTRAIN_WIDTH = 0;

    /**
     * The width of this view will be the base size. The height will be {@code ratio} times the base size.
     */
    private static final int CONSTRAIN_HEIGHT = 1;

    private static class Spec {
        int reference;
        int constraint;
    }

    private boolean fitSpace;
    private boolean fillSpace;
    private boolean enableRatio;
    private int constraint;
    private float ratio;
    /**
     * Reused for every measure pass to avoid allocating during layout.
     */
    private Spec spec = new Spec();

    public AspectFrameLayout(Context context) {
        this(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
        ratio = a.getFloat(R.styleable.AspectFrameLayout_aspectRatio, 1f);
        // Any value other than the two constants makes the constructor throw.
        @ConstrainedDimension int constrain = a.getInt(R.styleable.AspectFrameLayout_constrain, CONSTRAIN_WIDTH);
        fillSpace = a.getBoolean(R.styleable.AspectFrameLayout_fillSpace, false);
        fitSpace = a.getBoolean(R.styleable.AspectFrameLayout_fitSpace, false);
        enableRatio = a.getBoolean(R.styleable.AspectFrameLayout_enableAspect, true);
        a.recycle();

        switch (constrain) {
            case CONSTRAIN_WIDTH:
                this.constraint = CONSTRAIN_WIDTH;
                break;
            case CONSTRAIN_HEIGHT:
                this.constraint = CONSTRAIN_HEIGHT;
                break;
            default:
               throw new IllegalArgumentException("Reference dimension must be width or height");
        }
    }

    /**
     * Four-argument constructor; defStyleRes is ignored.
     */
    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }
    
    @ConstrainedDimension
    public int getConstraint() {
        return constraint;
    }

    public void setConstraint(@ConstrainedDimension int constraint) {
        this.constraint = constraint;
        requestLayout();
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Determine the constrained dimension based on the base ratio
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Both sides are forced to EXACTLY so the view takes the full offered size.
        if (fillSpace) {
            wMode = MeasureSpec.EXACTLY;
            hMode = MeasureSpec.EXACTLY;
        }

        if (enableRatio) {
            switch (constraint) {
                case CONSTRAIN_WIDTH:
                    // Width is derived from height; with fitSpace a too-wide result shrinks height
                    // to fit the offered width.
                    if (constrain(h, w, spec)) {
                        h = spec.reference;
                    }

                    w = spec.constraint;
                    // The derived side takes the mode of the side it came from.
                    wMode = hMode;

                    break;
                case CONSTRAIN_HEIGHT:
                    if (constrain(w, h, spec)) {
                        w = spec.reference;
                    }

                    h = spec.constraint;
                    hMode = wMode;
                    break;
            }
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, wMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, hMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns true only when fitSpace shrank the reference side; out always holds the final pair.
     * With ratio 2, ref 300, max 400: constraint 600 exceeds 400, so reference 200, constraint
     * 400.
     */
    private boolean constrain(int ref, int max, Spec out) {
        out.reference = ref;
        out.constraint = (int) (out.reference * ratio);

        if (fitSpace && out.constraint > max) {
            out.reference = (int) (max / ratio);
            out.constraint = (int) (out.reference * ratio);
            return true;
        }

        return false;
    }

}
