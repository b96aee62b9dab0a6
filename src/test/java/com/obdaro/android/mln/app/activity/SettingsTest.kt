package com.obdaro.android.mln.app.activity

import android.preference.SwitchPreference
import com.google.gson.JsonParser
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.SettingsFragment
import com.obdaro.android.mln.application.MobileLocalNews
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theSettingsMenuOpensTheSettingsWhoseNewsAlertsSwitchTurnsPushesOff() {
        val home = AppStarter.startApp()
        val pushManager = MobileLocalNews.getPushModule().pushManager
        pushManager.setPushEnabled(true)
        home.onOptionsItemSelected(RoboMenuItem(R.id.menu_setting_id))
        val settings = AppStarter.next(home, SettingsActivity::class.java)
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val newsAlerts = fragment.findPreference(settings.getString(R.string.ns_news_alerts)) as SwitchPreference
        AppStarter.await("the settings to show") { fragment.pushSwitch.takeIf { it.isChecked } }

        newsAlerts.onPreferenceChangeListener.onPreferenceChange(newsAlerts, false)
        assertFalse(pushManager.isPushEnabled)
        AppStarter.await("the push service to hear that pushes are off") {
            server.backend.posted("/push.example/register")
                    ?.takeUnless { JsonParser().parse(String(it)).asJsonObject.get("enabled").asBoolean }
        }
    }
}
