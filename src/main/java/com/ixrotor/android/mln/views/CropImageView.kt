package com.ixrotor.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.squareup.picasso.Picasso

/**
 * Aspect image view that crops the loaded image towards a gravity (e.g. Gravity.TOP keeps the top
 * of the picture).
 */
class CropImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AspectImageView(context, attrs, defStyleAttr) {

    /**
     * How far the article card around the image is revealed (0 to 1); the image fades in with it.
     */
    var previewPercent: Float = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
            // Alpha runs from half at 0 to full at 1. At 0.5 it is 255 * 0.75 = 191.
            imageAlpha = (255 * (0.5f + 0.5f * field)).toInt()
        }

    /**
     * Waits for the view's width, then loads the url resized to it and cropped towards gravity.
     */
    fun loadImage(url: String, ratio: Float, gravity: Int = Gravity.CENTER) {
        this.ratio = ratio
        if (width > 0) {
            // The max keeps the resize height at least 1. Width 100 at ratio 0.001 would give 0.
            Picasso.get().load(url).resize(width, Math.max(1, (width * ratio).toInt())).centerCrop(gravity).into(this)
        } else {
            // Before the first layout the width is 0. Loading is retried once after layout and
            // dropped if the width is still 0.
            post { if (width > 0) loadImage(url, ratio, gravity) }
        }
    }
}
