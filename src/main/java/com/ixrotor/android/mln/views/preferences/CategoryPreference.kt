/*
 * Preference category whose rows are styled by a PreferenceConfig read from its XML attributes
 * each time a row is bound.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.PreferenceCategory
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet

/**
 * Category header that takes the showBorder and textSize attributes (see [PreferenceConfig]).
 */
class CategoryPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PreferenceCategory(context, attrs) {

    private val config = PreferenceConfig.from(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // The config runs after super, so its settings land on the views super just bound;
        // holder!! throws if the holder is null.
        config.configHolder(holder!!)
    }
}
