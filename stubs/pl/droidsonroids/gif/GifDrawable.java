/* Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the served library
   decodes GIFs in a native library that does not load on the JVM. This one shows the first frame
   (decoded by BitmapFactory), keeps the animation's state (running, speed) and reads the loop's
   length from the frames' delays; a still image lasts no time. */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;
    private float speed = 1f;

    private final int duration;

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
        duration = frameDelays(bytes);
    }

    /** the length of one loop: the frames' delays (hundredths of a second) from their control blocks */
    private static int frameDelays(byte[] bytes) {
        int total = 0;
        for (int i = 0; i + 5 < bytes.length; i++) {
            if ((bytes[i] & 0xff) == 0x21 && (bytes[i + 1] & 0xff) == 0xF9 && bytes[i + 2] == 4) {
                total += ((bytes[i + 4] & 0xff) | (bytes[i + 5] & 0xff) << 8) * 10;
                i += 7;
            }
        }
        return total;
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        // Any format BitmapFactory reads is accepted; the library takes only GIF data.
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
        return duration;
    }

    /** frees the frame; nothing is drawn afterwards */
    public void recycle() {
        running = false;
        getBitmap().recycle();
    }

    @Override
    public void start() {
        // Only sets the flag; frames never advance, unlike the library.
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
