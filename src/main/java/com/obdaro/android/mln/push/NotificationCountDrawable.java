/*
 * Draws an icon tinted by the app's invertible filter and, when the text is present, a red circle
 * with bold white centred text at the top right. setIcon loads, mutates and tints the icon, and
 * onBoundsChange keeps its bounds equal to this drawable's. setText and setIcon invalidate so that
 * the host redraws. The intrinsic size comes from the icon, alpha reaches the icon and both
 * paints, and a color filter reaches only the icon.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Optional;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

/**
 * The alerts icon with a count badge: the icon in the app's (invertible) tint, and the text, when
 * there is one, in a red circle at its top right.
 */
public class NotificationCountDrawable extends Drawable {
    private final AppThemeTinter tinter;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * An absent value draws no badge.
     */
    private Optional<String> text;
    @Nullable private Drawable icon;

    public NotificationCountDrawable(Context context, Optional<String> text, @DrawableRes int icon,
                                     AppThemeTinter tinter) {
        this.tinter = tinter;
        this.text = text;
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        setIcon(context, icon);
    }

    public void setText(Optional<String> text) {
        this.text = text;
        invalidateSelf();
    }

    public void setIcon(Context context, @DrawableRes int iconRes) {
        icon = ContextCompat.getDrawable(context, iconRes);
        if (icon != null) {
            // mutate gives this icon its own state, so the color filter does not reach other
            // drawables loaded from the same resource.
            icon = icon.mutate();
            icon.setColorFilter(tinter.invertibleColorFilter());
            // The current bounds are copied because onBoundsChange runs only on later changes.
            icon.setBounds(getBounds());
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (icon != null) {
            icon.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1, the platform's value for no intrinsic size, when there is no icon.
        return icon != null ? icon.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return icon != null ? icon.getIntrinsicHeight() : -1;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (icon != null) {
            icon.draw(canvas);
        }
        if (text.isPresent()) {
            final Rect bounds = getBounds();
            // The radius is a quarter of the width, so the badge spans half of it; e.g. bounds
            // from 0 to 48 give radius 12, centre (36, 12) and a text size of 16.8.
            final float radius = bounds.width() / 4f;
            final float cx = bounds.right - radius;
            final float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            textPaint.setTextSize(radius * 1.4f);
            // ascent is negative and descent positive, so subtracting their average moves the
            // baseline down until the text's vertical middle sits at cy.
            canvas.drawText(text.get(), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        if (icon != null) {
            icon.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // A filter set here replaces the tint from setIcon until setIcon runs again.
        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // The badge and anti-aliased edges leave transparent pixels, so the drawable reports
        // itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
