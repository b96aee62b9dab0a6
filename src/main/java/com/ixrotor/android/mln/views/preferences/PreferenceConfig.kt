/*
 * Reads a title text size and divider flags from a preference's XML attributes and applies them to
 * its view holder, letting several preference classes share this styling. Preferences call from
 * once at construction and configHolder on each bind.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.views.R
import kotlin.jvm.JvmStatic


/**
 * Generic config for preferences - provides the ability to apply styled attributes across
 * different preference types, without using inheritance.
 */
class PreferenceConfig(var titleSize:Float = -1f,var borderTop:Boolean=false, var borderBottom:Boolean=false) {

    fun configHolder(holder: PreferenceViewHolder){
        // The -1 default, used when the attribute is absent, leaves the title size untouched;
        // getDimension yields pixels, hence COMPLEX_UNIT_PX.
        if(titleSize>0){
            holder.findViewById(android.R.id.title)?.let{
                if(it is TextView) it.setTextSize(TypedValue.COMPLEX_UNIT_PX,titleSize)
            }
        }
        holder.setDividerAllowedAbove(borderTop)
        holder.setDividerAllowedBelow(borderBottom)
    }

    companion object {
        /**
         * showBorder is a bit mask: 1 means top, 2 means bottom, 3 means both.
         */
        private const val BORDER_TOP_FLAG = 0b1
        private const val BORDER_BOTTOM_FLAG = 0b10
        @JvmStatic
        fun from(context: Context, attributes: AttributeSet?):PreferenceConfig{
            val defaultTitleSize = attributes.styledAttributes(context,R.styleable.TextPreference){
                getDimension(R.styleable.TextPreference_textSize,-1f)
            }

            val borders = attributes.styledAttributes(context,R.styleable.BorderPreference){
                getInt(R.styleable.BorderPreference_showBorder,0)
            }

            // Infix and binds tighter than !=, so borders of 2 gives top false and bottom true.
            return PreferenceConfig(defaultTitleSize, BORDER_TOP_FLAG and borders!=0,BORDER_BOTTOM_FLAG and borders!=0)
        }
    }

}
