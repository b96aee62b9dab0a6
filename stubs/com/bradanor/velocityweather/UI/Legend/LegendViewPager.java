/* Stand-in for the Baron weather SDK: the legend strip; a point on it names its value and colour. */
package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

public class LegendViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public LegendViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Pair<Integer, String> getColor(int x) {
        return new Pair<>(Color.TRANSPARENT, "");
    }

    public boolean isScrolling() {
        return getScrollX() % Math.max(1, getWidth()) != 0;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
