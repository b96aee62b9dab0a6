/*
 * A frame layout that passes horizontal translation to each child while the container itself stays
 * put.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlideView extends FrameLayout {
    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTranslationX(float translationX) {
        // There is no super call, so the layout's own translation never changes.
        for (int i = 0, nCount = getChildCount(); i < nCount; i++) {
            getChildAt(i).setTranslationX(translationX);
        }
    }
}
