package com.ixrotor.android.mln.views.picasso

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.annotation.ColorInt
import com.squareup.picasso.Transformation
import kotlin.jvm.JvmStatic


/**
 * A Simple Transformation for adding paint effects like alpha and color filters
 *
 * allows for alpha values 0-255
 * can be used statically with a Picasso Request, or non static by holding on to the instance
 */
class PaintTransformation(val paint:Paint):Transformation {
    companion object {
        /**
         * Create a transformation for use statically with Picasso
         */
        @JvmStatic
        fun withAlpha(alpha:Int):PaintTransformation{
            return Paint().apply {
                // Clamped to 0-255 so out-of-range input saturates, e.g. 300 becomes 255 and -5
                // becomes 0.
                this.alpha = Math.max(0, Math.min(alpha, 255))
            }.let{ PaintTransformation(it) }
        }


        @JvmStatic
        fun withAlpha(alpha:Float):PaintTransformation{
            // Maps a 0-1 fraction onto 0-255 by truncation, e.g. 0.5f gives 127; values outside
            // 0-1 are clamped by the Int overload.
            return withAlpha((alpha*255).toInt())
        }
        /**
         * Create a transformation with a color filter
         */
        @JvmStatic
        fun withFilter(filter: ColorFilter):PaintTransformation{
            return Paint().apply {
                colorFilter = filter
            }.let{ PaintTransformation(it) }
        }

        /**
         * Create a transformation with a color filter and porter duff mode
         */
        @JvmStatic
        fun withFilter(@ColorInt color:Int, mode:PorterDuff.Mode):PaintTransformation{
            // Tints with a single color using the given blend mode, e.g. SRC_IN replaces every
            // opaque pixel with the color.
            return withFilter(PorterDuffColorFilter(color, mode))
        }
    }

    var alpha:Int get() = paint.alpha
    set(value) {
        paint.alpha = value
    }

    var filter:ColorFilter? get() = paint.colorFilter
    set(value) {
        paint.colorFilter = value
    }

    /**
     * Picasso caches results by this key, so it must change whenever alpha or the filter changes;
     * filters are told apart only by hashCode.
     */
    override fun key() = "${PaintTransformation::class.java.simpleName}-${paint.colorFilter?.hashCode()}-${paint.alpha}"


    override fun transform(source: Bitmap?): Bitmap {
        source?.let{
            // Always ARGB_8888 so the result can hold the reduced alpha even when the source has
            // no alpha channel.
            val result = Bitmap.createBitmap(it.width,it.height,Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawBitmap(it,0f,0f,paint)
            // The source is recycled once drawn, since Picasso expects a transformation to free a
            // source it replaces.
            it.recycle()
            return result
        } ?: throw IllegalStateException("Unable to transform null source bitmap")
    }
}
