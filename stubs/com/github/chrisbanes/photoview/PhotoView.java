/* Stand-in for PhotoView (com.github.chrisbanes.photoview, not served): an ImageView with the
   called members; it keeps a zoom scale (1 = not zoomed) but draws no gestures. */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float scale = 1f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Stored unchecked; draws no zoom.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
