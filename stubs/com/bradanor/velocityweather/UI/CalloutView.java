/* Stand-in for the Baron weather SDK: the callout shown over a map point. */
package com.bradanor.velocityweather.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalloutView extends LinearLayout {
    public CalloutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
