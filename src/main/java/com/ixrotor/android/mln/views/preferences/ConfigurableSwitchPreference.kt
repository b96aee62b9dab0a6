/*
 * Switch preference styled by a PreferenceConfig that is built once from its attributes and
 * applied on every bind.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.support.v7.preference.SwitchPreferenceCompat
import android.util.AttributeSet

/**
 * Switch preference that takes the showBorder and textSize attributes (see [PreferenceConfig]).
 */
class ConfigurableSwitchPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchPreferenceCompat(context, attrs) {

    private val config = PreferenceConfig.from(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Applying the config after the default binding keeps the framework from overwriting it; a
        // null holder throws here.
        config.configHolder(holder!!)
    }
}
