package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView
import com.ixrotor.android.mln.views.R


/**
 * Radio preference whose title may wrap over up to three lines.
 * Can be configured with the following attributes:
 *
 * @attr showBorder - flags to include a divider above and/or below the View
 * @attr textSize - set the size of the title (text size)
 */
class RadioPreference @JvmOverloads constructor(context:Context, attrs: AttributeSet?=null, defStyle:Int = R.attr.preferenceStyle):CheckBoxPreference(context,attrs,defStyle) {

    private val config = PreferenceConfig.from(context,attrs)

    init {
        // Swaps the checkbox widget for a radio button layout while keeping the checkbox checked
        // behaviour.
        widgetLayoutResource = R.layout.preference_widget_radio
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Requires a non-null holder; a null one throws here.
        config.configHolder(holder!!)
        holder.findViewById(R.id.title)?.let{
            if(it is TextView){
                // Single line is turned off first so the maxLines limit of three can take effect
                // and the title wraps.
                it.isSingleLine = false
                it.maxLines = 3
            }
        }
    }


}
