/*
 * Shows the radar map's style and opacity settings inside a BottomDialogFragment and reports each
 * change to whoever opened that dialog. The companion's bottomDialog packs the starting map type
 * and opacity into the fragment arguments. onAttach takes the listener from the parent dialog's
 * requester, and onCreatePreferences then reads and checks those arguments, inflates the
 * preference XML and wires the radio group and the percent preference. Both widgets send their
 * changes to the listener.
 */
package com.obdaro.android.mln.app.radar.settings

import android.content.Context
import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat

import com.obdaro.android.mln.R
import com.obdaro.android.mln.views.BottomDialogFragment
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.preferences.PercentPreference
import com.ixrotor.android.mln.views.preferences.RadioPreferenceGroupHelper

/**
 * Use [MapSettingsPreferenceFragment.bottomDialog]
 * with the [BottomDialogFragment] to create and host an instance of this PreferenceFragmentCompat.
 */
class MapSettingsPreferenceFragment : PreferenceFragmentCompat(),
    PercentPreference.OnPercentChangedListener {
    /**
     * Assigned in onAttach through the WeakRef delegate; every callback reaches it with ?. so a
     * null listener just drops the change.
     */
    private var listener: OnMapSettingsChangedListener? by WeakRef()
    private val parentDialog: BottomDialogFragment? get() = parentFragment as? BottomDialogFragment

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // onAttach runs before onCreatePreferences, so the listener is set before any preference
        // can fire; a fragment not hosted by a dialog whose requester implements the interface
        // fails here.
        listener =
            parentDialog?.requester as? OnMapSettingsChangedListener
                ?: throw IllegalStateException(
                    "Unable to show MapSettingsPreferenceFragment without being hosted in a dialog hosted by OnMapSettingsChangedListener"
                )
    }

    /**
     * Both are assigned only in onCreatePreferences, so reading opacity or mapType before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var radioGroup: RadioPreferenceGroupHelper<MapType>
    private lateinit var opacityPreference: PercentPreference

    val opacity: Float
        get() = opacityPreference.value

    val mapType: MapType
        get() = radioGroup.getSelectedValue()

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        // A missing argument bundle or key gives IllegalStateException, while a stored name that
        // is not a MapType constant makes valueOf throw IllegalArgumentException.
        val mapType = arguments?.getString(
            ARG_MAP_MODE_NAME
        )?.let { MapType.valueOf(it) } ?: throw IllegalStateException(
            "Must specify a valid map mode"
        )
        // The -1 default lies outside 0..1, so a missing opacity fails the check below; for
        // example 0.5 passes and 1.2 fails.
        val opacity = arguments?.getFloat(
            ARG_OPACITY,
            -1F
        ) ?: -1F
        check(opacity in 0.0F..1.0F) { "Must specify a valid opacity" }
        setPreferencesFromResource(
            R.xml.weather_radar_map_settings,
            null
        )

        // The builder starts with the argument's map type selected, each find pairs a preference
        // key resource with the enum value it stands for, and the build lambda receives the newly
        // chosen value.
        radioGroup = RadioPreferenceGroupHelper
            .Builder(
                preferenceManager,
                mapType
            )
            .find(
                R.string.map_settings_pref_style_standard,
                MapType.STANDARD
            )
            .find(
                R.string.map_settings_pref_style_satellite,
                MapType.SATELLITE
            )
            .find(
                R.string.map_settings_pref_style_hybrid,
                MapType.HYBRID
            )
            .build {
                listener?.onMapTypeChanged(
                    this,
                    it
                )
            }

        // A preference missing under that key, or of another type, casts to null and makes
        // checkNotNull throw with the key's resource entry name.
        opacityPreference = checkNotNull(
            findPreference(
                getString(
                    R.string.map_settings_pref_key_opacity
                )
            ) as? PercentPreference
        ) {
            "Unable to find preference for ${resources.getResourceEntryName(
                R.string.map_settings_pref_key_opacity
            )}"
        }
        opacityPreference.value = opacity
        opacityPreference.listener = this
    }

    override fun onPercentChanged(
        preference: PercentPreference,
        percent: Float
    ) {
        // Forwards the percent received here as the new opacity.
        listener?.onOpacityChanged(
            this,
            percent
        )
    }

    interface OnMapSettingsChangedListener {
        fun onMapTypeChanged(
            fragment: MapSettingsPreferenceFragment,
            mapType: MapType
        )

        fun onOpacityChanged(
            fragment: MapSettingsPreferenceFragment,
            opacity: Float
        )
    }

    companion object {
        private const val ARG_OPACITY = "ARG_OPACITY"
        private const val ARG_MAP_MODE_NAME = "ARG_MAP_MODE_NAME"

        /**
         * Callers must pass an opacity in 0..1, otherwise the hosted fragment throws when it
         * creates its preferences.
         */
        @JvmStatic
        fun bottomDialog(
            mapType: MapType,
            opacity: Float
        ): BottomDialogFragment.Builder {
            return BottomDialogFragment.Builder(MapSettingsPreferenceFragment::class.java)
                .contentArgs {
                    putString(
                        ARG_MAP_MODE_NAME,
                        mapType.name
                    )
                    putFloat(
                        ARG_OPACITY,
                        opacity
                    )
                }
        }
    }
}
