/*
 * Renders the temperature unit selector row and acts as the presenter's View. Two unit buttons
 * send IMPERIAL or METRIC to the presenter, a third asks it to add a location, and setUnits
 * restyles the buttons so the chosen unit looks active. setTint recolours the stored active and
 * location backgrounds with the stream tint. Views are looked up once at construction, and a
 * missing or wrongly typed view fails there with an IllegalStateException naming the resource
 * entry.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class WeatherUnitViewHolder(itemView: View) :
        PresentableViewHolder<WeatherUnitPresenter.View, WeatherUnitPresenter>(itemView),
        WeatherUnitPresenter.View, StreamTintHook.Tintable {

    private val activeColor = Color.WHITE
    private val inactiveColor = Color.parseColor("#B2B2B2")
    /**
     * This is a var because setTint replaces it with a tinted drawable, which setUnits then reads
     * each time it styles the active button.
     */
    private var activeUnitBackground: Drawable = context.findDrawable(R.drawable.draw_2dp_round_rect)
    /**
     * mutate gives this copy its own state, so the 20% alpha (0.2 × 255 = 51) does not spread to
     * other drawables loaded from the same resource.
     */
    private val inactiveUnitBackground: Drawable = context.findDrawable(R.drawable.draw_2dp_round_rect).mutate()
            .apply { alpha = (0.2f * 255).toInt() }
    private var locationBackground: Drawable = context.findDrawable(R.drawable.draw_2dp_round_rect)
    /**
     * Clicks go through the nullable presenter, so a tap while no presenter is bound does nothing.
     */
    private val fahrenheitButton: TextView = (itemView.findViewById(R.id.button_fahrenheit) as? TextView ?: let {
        throw IllegalStateException("Unable to find view with id " +
                itemView.getResources().getResourceEntryName(R.id.button_fahrenheit) +
                " and type " + TextView::class.java.simpleName)
    }).apply { setOnClickListener { presenter?.setUnits(Units.IMPERIAL) } }
    private val celsiusButton: TextView = (itemView.findViewById(R.id.button_celsius) as? TextView ?: let {
        throw IllegalStateException("Unable to find view with id " +
                itemView.getResources().getResourceEntryName(R.id.button_celsius) +
                " and type " + TextView::class.java.simpleName)
    }).apply { setOnClickListener { presenter?.setUnits(Units.METRIC) } }
    private val addLocation: TextView = (itemView.findViewById(R.id.button_add_location) as? TextView ?: let {
        throw IllegalStateException("Unable to find view with id " +
                itemView.getResources().getResourceEntryName(R.id.button_add_location) +
                " and type " + TextView::class.java.simpleName)
    }).apply { setOnClickListener { presenter?.addLocation() }
              setBackground(locationBackground) }

    /**
     * Tinting only stores new drawables in the fields; the unit buttons pick up the tinted active
     * background when setUnits next runs.
     */
    override fun setTint(tint: Int) {
        activeUnitBackground = AppThemeTinter.colorizeDrawable(activeUnitBackground, tint)
        locationBackground = AppThemeTinter.colorizeDrawable(locationBackground, tint)
    }

    override fun setUnits(unit: Units) {
        // The first view of the pair is styled active and the second inactive: IMPERIAL makes
        // fahrenheit active and celsius inactive, and METRIC does the reverse.
        val fahrenheit = when(unit) {
            Units.IMPERIAL -> fahrenheitButton to celsiusButton
            Units.METRIC -> celsiusButton to fahrenheitButton
        }

        fahrenheit.first.apply {
            setTextColor(activeColor)
            background = activeUnitBackground
        }

        fahrenheit.second.apply {
            setTextColor(inactiveColor)
            background = inactiveUnitBackground
        }

        // Elevation exists only from Lollipop on. The active button gets 2 dp, which is 4 pixels
        // at a density of 2.0, and the other is reset to 0 so a previous selection loses its
        // shadow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fahrenheit.first.elevation = context.density * 2
            fahrenheit.second.elevation = 0f
        }
    }

    class Factory : ViewHolderFactory<WeatherUnitViewHolder> {
        override fun getViewHolderType() = WeatherUnitViewHolder::class.java

        /**
         * Passing false lets the adapter add the view itself, while parent still supplies the
         * layout params used during inflation.
         */
        override fun createViewHolder(parent: ViewGroup) =
                WeatherUnitViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.wsf_unit_selector, parent, false))
    }
}
