/*
 * FrameLayout that slides its first child right by a clamped fraction of maxDistance and draws an
 * indicator drawable at its left edge. setIndicated stores the fraction, translates the child and
 * invalidates. dispatchDraw reads the child's current translation back, so the indicator's height
 * follows the child.
 */
package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class IndicatorFrame extends FrameLayout {

    private final Drawable indicator;

    private final float maxDistance;
    /**
     * The drawable's intrinsic width plus indicatorPad. The indicator's height is measured from
     * the point where the child's translation passes this space.
     */
    private final float indicatorSpace;

    private float percentIndicated;

    public IndicatorFrame(Context c) {
        super(c);

        indicator = null;
        indicatorSpace = 0f;
        // With no indicator and a negative distance, dispatchDraw never draws anything.
        maxDistance = -1f;
    }

    public IndicatorFrame(Context c, AttributeSet a) {
        this(c, a, 0);
    }

    public IndicatorFrame(Context c, AttributeSet a, int defStyleAttr) {
        super(c, a, defStyleAttr);

        TypedArray tArray = c.obtainStyledAttributes(a, R.styleable.IndicatorFrame);

        indicator = tArray.getDrawable(R.styleable.IndicatorFrame_indicator);
        maxDistance = tArray.getDimension(R.styleable.IndicatorFrame_maxDistance, -1f);
        percentIndicated = tArray.getFloat(R.styleable.IndicatorFrame_percentIndicated, 0f);
        float padding = tArray.getDimension(R.styleable.IndicatorFrame_indicatorPad, 0f);

        tArray.recycle();

        if (indicator != null) {
            indicatorSpace = indicator.getIntrinsicWidth() + padding;
        } else {
            indicatorSpace = 0f;
        }

        // This call runs before any XML children are added, so it only stores the clamped value.
        // onFinishInflate applies it again once the first child exists.
        setIndicated(percentIndicated);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setIndicated(percentIndicated);
    }

    public void setIndicated(float percent) {
        // Clamps to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0.
        percentIndicated = Math.min(1f, Math.max(0, percent));

        if (getChildCount() > 0) {
            View child = getChildAt(0);
            child.setTranslationX(maxDistance * percentIndicated);
        }

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (indicator != null && maxDistance > 0 && getChildCount() > 0) {
            int indicatorWidth = indicator.getIntrinsicWidth();
            int measuredHeight = getMeasuredHeight();
            int height = measuredHeight - getPaddingTop() - getPaddingBottom();

            // The adjusted child translation, transmuted from the space starting at the end of the indicator, and scaled to
            // the height of the indicator range.
            float visibleAmount = (getChildAt(0).getTranslationX() - indicatorSpace) / (maxDistance - indicatorSpace);
            // The shrunken height
            int indicatorHeight = (int) (height * visibleAmount);
            // Half the missing space
            int span = (measuredHeight - indicatorHeight) / 2;

            int left = getPaddingLeft();

            indicator.setBounds(left, span, indicatorWidth, measuredHeight - span);
            indicator.draw(canvas);
        }
    }
}
