/* Stand-in for the Baron weather SDK: the popup naming the legend value under the finger. */
package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LegendInfoLayout extends TextView {
    public LegendInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParams(String value, Integer color) {
        setText(value);
        if (color != null) setBackgroundColor(color);
    }
}
