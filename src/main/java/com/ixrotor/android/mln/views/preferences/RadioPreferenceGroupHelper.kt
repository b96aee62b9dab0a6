/*
 * Keeps a group of RadioPreference items mutually exclusive and maps each item's key to a typed
 * value. The Builder gathers items by looking up a string-resource key, by creating one on a
 * screen, or directly, and checks each item whose value equals startValue. build copies the list
 * and map into a helper. The helper requires exactly one checked item and registers itself as
 * click listener on every item. Each click moves the check mark and passes the new item's value to
 * the optional listener.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager
import android.support.v7.preference.PreferenceScreen

class RadioPreferenceGroupHelper<VALUE>(prefList: List<RadioPreference>,
                                        val valueMap: Map<String, VALUE>,
                                        val listener: ((value: VALUE) -> Unit)?) :
        Preference.OnPreferenceClickListener {
    /**
     * singleOrNull gives null for zero or for two or more checked items, so construction throws if
     * no value or several values equal startValue.
     */
    var selectedPreference: RadioPreference = prefList.singleOrNull { it.isChecked }
            ?: throw IllegalStateException("One and only one preference needs to be checked")
        private set

    init {
        prefList.forEach { it.onPreferenceClickListener = this }
    }

    fun getSelectedValue(): VALUE =
            valueMap[selectedPreference.key] ?: throw IllegalStateException("No value was specified " +
                                                                                    "for selected key ${selectedPreference.key}")

    /**
     * Clicking the already selected item unchecks and rechecks it, and still calls the listener.
     */
    override fun onPreferenceClick(newSelection: Preference?): Boolean {
        selectedPreference.isChecked = false
        // The cast holds for the items given at construction, since init registers this listener
        // only on them.
        selectedPreference = newSelection as RadioPreference
        selectedPreference.isChecked = true

        listener?.invoke(getSelectedValue())

        return true
    }

    class Builder<VALUE>(val manager: PreferenceManager,
                         val startValue: VALUE) {

        private val preferenceList = mutableListOf<RadioPreference>()
        private val valueMap = mutableMapOf<String, VALUE>()

        /**
         * lazy delays reading the manager's context until find or create first needs it.
         */
        private val context: Context by lazy { manager.context }

        fun find(@StringRes keyRes: Int, value: VALUE): Builder<VALUE> {

            val key = context.getString(keyRes)
            val radioPreference = manager.findPreference(key) as? RadioPreference
                    ?: throw IllegalStateException("Unable to find preference with key $key")

            return add(radioPreference, value)
        }

        fun create(screen: PreferenceScreen,
                   key: String,
                   value: VALUE,
                   preferenceInit: RadioPreference.() -> Unit): Builder<VALUE> {

            val radioPreference = RadioPreference(context).apply(preferenceInit)
            // The key is set after preferenceInit runs, so any key set inside that block is
            // replaced.
            radioPreference.key = key
            screen.addPreference(radioPreference)

            return add(radioPreference, value)
        }

        fun add(radioPreference: RadioPreference, value: VALUE): Builder<VALUE> {
            // A repeated key throws here instead of replacing the earlier value.
            if (valueMap.containsKey(radioPreference.key)) {
                throw IllegalStateException("Unable to add a radio preference with already defined key " +
                                                    radioPreference.key)
            }

            preferenceList.add(radioPreference)
            valueMap[radioPreference.key] = value

            // With startValue "b", adding "a" then "b" leaves only the second item checked.
            radioPreference.isChecked = value == startValue

            return this
        }

        /**
         * Copies the collections, so calling add after build does not change a helper already
         * built.
         */
        fun build(listener: ((value: VALUE) -> Unit)? = null): RadioPreferenceGroupHelper<VALUE> =
                RadioPreferenceGroupHelper(ArrayList(preferenceList),
                                           HashMap(valueMap),
                                           listener)
    }
}
