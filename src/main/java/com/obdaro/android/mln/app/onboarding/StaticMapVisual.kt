/*
 * Supplies a map visual that only shows a fixed map graphic, loaded by Picasso into an ImageView,
 * and ignores any location set on it.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.obdaro.android.mln.R
import com.squareup.picasso.Picasso

class StaticMapVisual(context: Context) : OnboardingWeatherLocationFragment.MapVisual {
    private val imageView = ImageView(context)
    init {
        Picasso.get().load(R.drawable.map_graphic).into(imageView)
    }

    override fun getView(): View = imageView
    override public fun setLocation(latitude: Double, longitude: Double) {}
}
