package com.ixrotor.android.mln.views

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.ixrotor.android.mln.kotlin.extensions.changeWatcher
import com.squareup.picasso.Picasso

/**
 * Image view whose height follows its width by a ratio (height / width); without a ratio it
 * measures as a plain image view.
 */
open class AspectImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Any change of ratio remeasures the view. Null, or a ratio of zero or less, measures as a
     * plain image view.
     */
    var ratio: Float? by changeWatcher<Float?>(null) { _, _ -> requestLayout() }

    /**
     * Sets the ratio and loads the url, cropped to fill the view.
     */
    /** cancels a pending load and shows nothing */
    fun clearImage() {
        // Cancelling first keeps a late load from filling the view after it was cleared.
        Picasso.get().cancelRequest(this)
        setImageDrawable(null)
    }

    fun loadImage(url: String?, ratio: Float?) {
        this.ratio = ratio
        // Centre-crop fills the ratio-shaped box even when the image has another shape.
        scaleType = ScaleType.CENTER_CROP
        Picasso.get().load(url).into(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = ratio
        if (ratio == null || ratio <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Height follows width alone, and the height spec is ignored. 300px wide at ratio 0.5
            // gives 150px high.
            setMeasuredDimension(width, (width * ratio).toInt())
        }
    }
}
