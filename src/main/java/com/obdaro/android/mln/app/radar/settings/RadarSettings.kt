/*
 * Defines the radar map settings (map type, opacity, primary layer and secondary layers) behind
 * one interface with two stores. FakeRadar keeps the values in an in-memory map keyed by the
 * interface's property names, while Preferences persists them in a private SharedPreferences file
 * keyed by the KEYS enum names and supplies defaults when nothing is stored.
 */
package com.obdaro.android.mln.app.radar.settings

import android.content.Context
import android.content.SharedPreferences

interface RadarSettings {
    var mapType: MapType
    var opacity: Float
    var primaryLayerCode: String?
    var secondaryLayerCodes: Set<String>

    class FakeRadar : RadarSettings {
        // Keys come from the property references' names, and the starting values are 0.13, HYBRID,
        // no primary layer and an empty set.
        val backing = mutableMapOf<String, Any?>(
            RadarSettings::opacity.name to 0.13f,
            RadarSettings::mapType.name to MapType.HYBRID,
            RadarSettings::primaryLayerCode.name to null,
            RadarSettings::secondaryLayerCodes.name to setOf<String>()
        )
        override var mapType: MapType
            get() = backing[RadarSettings::mapType.name] as MapType
            set(value) { backing[RadarSettings::mapType.name] = value}

        // Casting to Number before toFloat also accepts other numeric types written into the map.
        override var opacity: Float
            get() = (backing[RadarSettings::opacity.name] as Number).toFloat()
            set(value) { backing[RadarSettings::opacity.name] = value}

        override var primaryLayerCode: String?
            get() = backing[RadarSettings::primaryLayerCode.name] as String?
            set(value) { backing[RadarSettings::primaryLayerCode.name] = value}

        override var secondaryLayerCodes: Set<String>
            get() = backing[RadarSettings::secondaryLayerCodes.name] as Set<String>
            set(value) { backing[RadarSettings::secondaryLayerCodes.name] = value}
    }

    class Preferences(
        val prefs: SharedPreferences
    ) : RadarSettings {
        /**
         * Defaults to 0.66 when nothing is stored; apply updates memory at once and writes to disk
         * in the background.
         */
        override var opacity: Float
            get() = prefs.getFloat(
                KEYS.OPACITY.name,
                0.66f
            )
            set(value) = prefs.edit()
                .putFloat(
                    KEYS.OPACITY.name,
                    value
                )
                .apply()

        override var mapType: MapType
            get() {
                // The inner return yields STANDARD when nothing is stored, but a stored name that
                // matches no MapType makes valueOf throw.
                return MapType.valueOf(
                    prefs.getString(
                        KEYS.MAP_TYPE.name,
                        null
                    )
                        ?: return MapType.STANDARD
                )
            }
            set(value) = prefs.edit()
                .putString(
                    KEYS.MAP_TYPE.name,
                    value.name
                )
                .apply()

        /**
         * Reads null when no layer is stored; writing null through putString removes the key.
         */
        override var primaryLayerCode: String?
            get() = prefs.getString(
                KEYS.PRIMARY_LAYER.name,
                null
            )
            set(value) = prefs.edit()
                .putString(
                    KEYS.PRIMARY_LAYER.name,
                    value
                )
                .apply()

        /**
         * A missing entry becomes an empty set, so callers never see null.
         */
        override var secondaryLayerCodes: Set<String>
            get() = prefs.getStringSet(
                KEYS.SECONDARY_LAYER_LIST.name,
                null
            )
                ?: setOf()
            set(value) = prefs.edit()
                .putStringSet(
                    KEYS.SECONDARY_LAYER_LIST.name,
                    value
                )
                .apply()

        /**
         * The constant names are the stored keys, so renaming one leaves values saved under the
         * old name unreachable.
         */
        private enum class KEYS {
            OPACITY,
            MAP_TYPE,
            PRIMARY_LAYER,
            SECONDARY_LAYER_LIST
        }

        companion object {
            @JvmStatic
            fun from(context: Context): Preferences {
                // The file is named after RadarSettings' canonical class name and opened in
                // private mode, so every instance made here shares the same stored values.
                val prefs = context.getSharedPreferences(
                    RadarSettings::class.java.canonicalName,
                    Context.MODE_PRIVATE
                )
                return Preferences(prefs)
            }
        }
    }
}
