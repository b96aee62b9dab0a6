package com.ixrotor.android.mln.views.picasso

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Picasso target that hands the loaded image on as a drawable; a failed load hands on the error
 * drawable (null without one). Picasso holds targets weakly, so the owner must keep this one.
 */
class DrawableTarget(private val resources: Resources, private val onLoad: (Drawable?) -> Unit) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
        onLoad(BitmapDrawable(resources, bitmap))
    }

    override fun onBitmapFailed(error: Exception?, errorDrawable: Drawable?) {
        // onLoad may get null here, so the receiver must handle a missing drawable.
        onLoad(errorDrawable)
    }

    /**
     * Nothing is shown while loading; the placeholder is not handed on.
     */
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
