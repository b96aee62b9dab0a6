package com.obdaro.android.tools.picasso

import android.graphics.Bitmap
import android.graphics.Matrix
import com.squareup.picasso.Transformation

class BlurTransformation(private val radius: Float, private val scale: Float) : Transformation {

    /**
     * Shrinks the source by [scale] on each axis, e.g. 1000x500 at .1 becomes 100x50, then blurs
     * it by averaging each pixel with its neighbours within [radius], first along rows and then
     * along columns.
     */
    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height

        val matrix = Matrix()
        matrix.setScale(scale, scale)

        val scaledBitmap = Bitmap.createBitmap(
                source,
                0,
                0,
                width,
                height,
                matrix,
                false)

        val w = scaledBitmap.width
        val h = scaledBitmap.height
        val pixels = IntArray(w * h)
        scaledBitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // The result is always a new bitmap, so Picasso requires the source to be recycled; the
        // shrunk copy (which createBitmap can return as the source itself) is not needed either.
        source.recycle()
        scaledBitmap.recycle()
        val r = radius.toInt()
        for (alongColumns in listOf(false, true)) {
            val from = pixels.copyOf()
            for (y in 0 until h) for (x in 0 until w) {
                val sums = IntArray(4)
                var count = 0
                for (d in -r..r) {
                    val sx = if (alongColumns) x else x + d
                    val sy = if (alongColumns) y + d else y
                    if (sx < 0 || sx >= w || sy < 0 || sy >= h) continue
                    val color = from[sy * w + sx]
                    for (c in 0..3) sums[c] += color ushr (24 - c * 8) and 0xff
                    count++
                }
                pixels[y * w + x] = (0..3).fold(0) { color, c -> color or (sums[c] / count shl (24 - c * 8)) }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    override fun key(): String {
        // The random suffix makes the key differ on every call, so no two results share a cache
        // key.
        return BlurTransformation::class.java.simpleName + "-" + radius + "-" + scale + "-" + Math.random()
    }

    private fun configBitmap(bitmap: Bitmap, config: Bitmap.Config): Bitmap {
        var bitmap = bitmap
        // Converts only on a config mismatch and recycles the original, so callers must use only
        // the returned bitmap.
        if (bitmap.config != config) {
            val copy = bitmap.copy(config, true)
            bitmap.recycle()
            bitmap = copy
        }
        return bitmap
    }
}
