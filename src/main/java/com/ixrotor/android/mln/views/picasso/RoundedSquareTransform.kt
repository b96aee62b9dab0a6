/*
 * Turns each loaded bitmap into a square with rounded corners. It cuts the centred square out of
 * the source, paints that square through a clamped bitmap shader into a new bitmap of the same
 * side, and recycles the bitmaps it no longer needs. key() includes the radius ratio, so Picasso
 * caches results for different ratios apart.
 */
package com.ixrotor.android.mln.views.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to its centred square and rounds the corners by radiusRatio of the side.
 */
class RoundedSquareTransform(private val radiusRatio: Float = 0.1f) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val side = Math.min(source.width, source.height)
        // A 300×200 source gives side 200, an x offset of 50 and a y offset of 0.
        val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val result = Bitmap.createBitmap(side, side, source.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = side * radiusRatio
        Canvas(result).drawRoundRect(RectF(0f, 0f, side.toFloat(), side.toFloat()), radius, radius, paint)
        // createBitmap can return the source itself when the square is the whole image, so it is
        // recycled only once.
        if (square != source) square.recycle()
        source.recycle()
        return result
    }

    override fun key() = "rounded_square($radiusRatio)"
}
