/* Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the served library
   decodes GIFs in a native library that does not load on the JVM. This one shows the first frame
   (decoded by BitmapFactory) and keeps the animation's state: running, speed; a still image lasts
   no time. */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;
    private float speed = 1f;

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Not an image");
        }
        return bitmap;
    }

    public void setSpeed(float factor) {
        speed = factor;
    }

    public float getSpeed() {
        return speed;
    }

    public int getDuration() {
        return 0;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
