/* Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the served library
   decodes GIFs in a native library that does not load on the JVM, so this is a plain ImageView
   that shows the still image of a resource. */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
