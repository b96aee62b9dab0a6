/*
 * Draws a source drawable through a color filter. The source is rendered into an offscreen
 * ARGB_4444 bitmap sized to this drawable's bounds, and that bitmap is drawn with a Paint holding
 * the filter and alpha. The bitmap is re-rendered only while sourceInvalid is set, which happens
 * when the source is replaced, when the bounds change, or when the current source invalidates
 * itself through the callback. A bounds change also recreates the bitmap. Scheduling requests from
 * the source are forwarded to this drawable's own callback.
 */
package com.ixrotor.android.mln.views.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Filter logic/properties for a Drawable
 * through the provided color filter
 */
public class FilterDrawable extends Drawable implements Drawable.Callback {
    @Nullable
    private Drawable source;
    /**
     * Starts true so that the first draw renders the source. Anything that changes the source's
     * pixels must set it again, or a stale bitmap is shown.
     */
    private boolean sourceInvalid = true;
    @NonNull
    private final Paint paint = new Paint();

    @Nullable
    private Bitmap bitmap;
    @NonNull
    private final Canvas canvas = new Canvas();

    public FilterDrawable(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public void setSourceDrawable(Drawable sourceDrawable) {
        // A drawable that is its own source would become its own callback and draw into itself.
        if (this.equals(sourceDrawable)) {
            throw new IllegalArgumentException("Unable to set FilterDrawable source to itself");
        }

        // Detaching the old source stops its invalidations from marking this drawable's bitmap
        // stale.
        if (source != null) {
            source.setCallback(null);
        }

        if (sourceDrawable != null) {
            sourceDrawable.setBounds(getBounds());
            sourceDrawable.setCallback(this);
        }

        source = sourceDrawable;
        sourceInvalid = true;
        // An existing bitmap of the current size is reused for the new source. A bitmap is only
        // created here when none exists, for example when bounds were set before any source.
        if (bitmap == null) {
            resetBitmap();
        }
        invalidateSelf();
    }

    @Nullable public Drawable getSourceDrawable(){
        return source;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (source != null) {
            source.setBounds(bounds);
        }

        sourceInvalid = true;
        resetBitmap();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Nothing is drawn until a source and non-empty bounds exist, because resetBitmap
        // allocates only then.
        if (bitmap == null || source == null) return;

        if (sourceInvalid) {
            sourceInvalid = false;
            bitmap.eraseColor(Color.TRANSPARENT);
            int saveCount = this.canvas.save();
            // The source draws at its own bounds, for example left 10 and top 20. Translating by
            // -10,-20 puts that corner at bitmap pixel 0,0, and the bitmap is drawn back at 10,20
            // below.
            this.canvas.translate(-getBounds().left, -getBounds().top);
            source.draw(this.canvas);
            this.canvas.restoreToCount(saveCount);
        }

        canvas.drawBitmap(bitmap, getBounds().left, getBounds().top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    //
    // Drawable.Callback
    //
    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        // Only the current source marks the cached bitmap stale, but every call still asks this
        // drawable's host to redraw.
        if (who.equals(source)) {
            sourceInvalid = true;
        }
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        // Animation scheduling goes to this drawable's own callback and is dropped when none is
        // attached.
        Drawable.Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        Drawable.Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(who, what);
        }
    }

    //
    // Privates
    //

    private void resetBitmap() {
        sourceInvalid = true;
        if (bitmap != null) {
            // The canvas is detached before recycling so it no longer points at the recycled
            // bitmap.
            canvas.setBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }

        Rect bounds = getBounds();
        // createBitmap rejects a zero width or height, so the bitmap stays null and draw does
        // nothing until bounds of at least 1x1 arrive.
        if (source != null && bounds.width() > 0 && bounds.height() > 0) {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
            canvas.setBitmap(bitmap);
        }
    }
}
