/*
 * Builds a one-switch tester screen that stores whether hidden content is shown. The companion
 * helpers read and write the same key, so code outside the screen can check or change the setting.
 */
package com.obdaro.android.mln.tester

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.SwitchPreferenceCompat
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * Tester settings: whether the app also shows the content its settings hide.
 */
class AdvancedSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the screen is built, so the switch stores its value in the app's named
        // preferences file; callers of the helpers must pass that same file for both to agree.
        preferenceManager.sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
        val context = preferenceManager.context
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            addPreference(SwitchPreferenceCompat(context).apply {
                key = KEY_SHOW_HIDDEN_CONTENT
                title = "Show hidden content"
            })
        }
    }

    companion object {
        private const val KEY_SHOW_HIDDEN_CONTENT = "AdvancedSettings.SHOW_HIDDEN_CONTENT"

        /**
         * Returns false until the switch or setShowHiddenContent has stored a value.
         */
        @JvmStatic
        fun shouldShowHiddenContent(prefs: SharedPreferences) = prefs.getBoolean(KEY_SHOW_HIDDEN_CONTENT, false)

        @JvmStatic
        fun setShowHiddenContent(prefs: SharedPreferences, show: Boolean) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putBoolean(KEY_SHOW_HIDDEN_CONTENT, show).apply()
        }
    }
}
