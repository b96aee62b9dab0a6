package com.obdaro.android.mln.app.activity

import android.content.Intent
import android.net.Uri
import android.preference.SwitchPreference
import com.google.gson.JsonParser
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.SettingsFragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    @Test
    fun tenTapsOnTheVersionBringTheDebugMenuAndContactSupportWithTheLog() {
        val home = AppStarter.startApp()
        home.onOptionsItemSelected(RoboMenuItem(R.id.menu_setting_id))
        val settings = AppStarter.next(home, SettingsActivity::class.java)
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val version = fragment.findPreference(settings.getString(R.string.PREFS_APP_VERSION))
        repeat(SettingsFragment.CLICKS_TO_ENABLE_DEBUG - 1) { fragment.onPreferenceClick(version) }
        assertNull(fragment.findPreference(SettingsFragment.KEY_DEBUG_PREF))
        fragment.onPreferenceClick(version)

        fragment.onPreferenceClick(fragment.findPreference(SettingsFragment.KEY_DEBUG_PREF))
        AppStarter.next(settings, DebugActivity::class.java)

        // contact support writes the log and mails it to the support address
        fragment.onPreferenceClick(fragment.findPreference(SettingsFragment.KEY_FEEDBACK_PREF))
        val chooser = AppStarter.await("the e-mail") { shadowOf(settings).nextStartedActivity }
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("help@newsapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val log = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(settings.contentResolver.openInputStream(log)!!.reader().readText().contains("] LOGS ["))
    }
}
