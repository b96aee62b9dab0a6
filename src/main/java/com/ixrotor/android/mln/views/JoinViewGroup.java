/*
 * Lays out its children in one row or column. onMeasure splits the available main-axis length,
 * after padding and inner gaps, into equal shares and measures each visible child AT_MOST its
 * share minus margins. It then totals the children's sizes with margins, padding and gaps and
 * reconciles the totals with the incoming specs through MeasureUtils. onLayout places the visible
 * children in order from the padded top-left corner, using the measured sizes and margins with
 * innerSpace between them, so it depends on the preceding measure pass.
 */
package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixrotor.android.mln.views.utils.MeasureUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Simple joined view group that places its children in a single row or column
 */

public class JoinViewGroup extends ViewGroup {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HORIZONTAL, VERTICAL})
    public @interface Orientation { }

    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    private int orientation;

    /**
     * The gap between consecutive children along the main axis. It is read once at inflation.
     */
    private final int innerSpace;

    public JoinViewGroup(Context context) {
        this(context, null);
    }

    public JoinViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoinViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JoinViewGroup);
        innerSpace = (int) a.getDimension(R.styleable.JoinViewGroup_innerPadding, 0);
        orientation = a.getInt(R.styleable.JoinViewGroup_android_orientation, HORIZONTAL);
        a.recycle();
    }

    public void setOrientation(@Orientation int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Called first so that getMeasuredWidth and getMeasuredHeight reflect the incoming spec
        // sizes, which the lines below use as the available space.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // First pass to get minimum sizes necessary, bounded by passed down widthMeasureSpec and
        // heightMeasureSpec

        int count = getChildCount();
        int totalWidth = 0;
        int totalHeight = 0;
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // An UNSPECIFIED spec is treated as unbounded.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : getMeasuredWidth() - hPadding;
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : getMeasuredHeight() - vPadding;

        if (count > 1) {
            // Shares and gaps count every child, including GONE ones. For example, horizontal,
            // 300px wide, 10px padding on each side, innerSpace 8 and 3 children gives maxWidth
            // 280, combinedSpace 16 and a share of (280 - 16) / 3 = 88.
            int combinedSpace = innerSpace * (count - 1);

            if (orientation == VERTICAL) {
                maxHeight = (maxHeight - combinedSpace) / count;
                totalHeight += vPadding + combinedSpace;
                totalWidth += hPadding;
            } else {
                maxWidth = (maxWidth - combinedSpace) / count;
                totalWidth += hPadding + combinedSpace;
                totalHeight += vPadding;
            }
        } else {
            totalHeight += vPadding;
            totalWidth += hPadding;
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // Margins come out of each child's share, and totals below add measured sizes plus
            // margins.
            int currentMaxWidth = maxWidth - MeasureUtils.getMarginWidth(child);
            int currentMaxHeight = maxHeight - MeasureUtils.getMarginHeight(child);
            int wSpec = MeasureSpec.makeMeasureSpec(currentMaxWidth, MeasureSpec.AT_MOST);
            int hSpec = MeasureSpec.makeMeasureSpec(currentMaxHeight, MeasureSpec.AT_MOST);

            child.measure(wSpec, hSpec);

            // Bound the child's desired area dimensions by the available space
            int w = Math.min(currentMaxWidth, child.getMeasuredWidth())
                    + MeasureUtils.getMarginWidth(child);
            int h = Math.min(currentMaxHeight, child.getMeasuredHeight())
                    + MeasureUtils.getMarginHeight(child);

            // Vertical sums heights and takes the widest child plus padding, and horizontal does
            // the reverse.
            if (orientation == VERTICAL) {
                totalHeight += h;
                totalWidth = Math.max(totalWidth, w + hPadding);
            } else {
                totalWidth += w;
                totalHeight = Math.max(totalHeight, h + vPadding);
            }
        }

        totalWidth = MeasureUtils.clampToSpec(totalWidth, widthMeasureSpec);
        totalHeight = MeasureUtils.clampToSpec(totalHeight, heightMeasureSpec);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // On the cross axis, children sit at the padding edge without any centring or gravity.
        int lastLeftBound = getPaddingLeft();
        int lastTopBound = getPaddingTop();
        int layoutAxis = orientation == VERTICAL ? lastTopBound : lastLeftBound;
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            if (orientation == VERTICAL) {
                layoutView(child, lastLeftBound, layoutAxis);

                layoutAxis += MeasureUtils.getMarginHeight(child) + child.getMeasuredHeight();
            } else {
                layoutView(child, layoutAxis, lastTopBound);

                layoutAxis += MeasureUtils.getMarginWidth(child) + child.getMeasuredWidth();
            }

            // The gap is added only after visible children, because GONE children were skipped
            // above.
            layoutAxis += innerSpace;
        }
    }

    /**
     * Shifts the child by its left and top margins and gives it exactly its measured size.
     */
    private void layoutView(View child, int leftBound, int topBound) {
        leftBound += MeasureUtils.getMarginLeft(child);
        topBound += MeasureUtils.getMarginTop(child);
        int rightBound = leftBound + child.getMeasuredWidth();
        int bottomBound = topBound + child.getMeasuredHeight();

        child.layout(leftBound, topBound, rightBound, bottomBound);
    }

    /**
     * These overrides delegate to ViewGroup, so children get plain ViewGroup.LayoutParams.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return super.generateLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return super.generateLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

}
