/*
 * Robolectric tests that open the settings screen from the home toolbar and drive its preferences
 * directly. They cover turning news alerts off, the switch's absence without the push service
 * package, the version-tap debug menu, the support mail, temperature and autoplay choices, and the
 * tester app picker. Each test starts the app against the backend of BackendRule, which also
 * installs the push service package, so a test that needs the package gone deletes it itself.
 * openSettings is the shared path from the home screen to the SettingsActivity and its
 * SettingsFragment.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.preference.SwitchPreference
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.AppSelectionFragment
import com.obdaro.android.mln.app.fragment.SettingsFragment
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.video.ExoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowNetworkInfo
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
        val (settings, fragment) = openSettings(home)
        val newsAlerts = fragment.findPreference(settings.getString(R.string.ns_news_alerts)) as SwitchPreference
        // Waiting for the checked switch makes the change below start from the on state set just
        // above, not from a screen that is still binding.
        AppStarter.await("the settings to show") { fragment.pushSwitch.takeIf { it.isChecked } }

        // The listener is called directly, as a toggle would call it. The manager's flag must drop
        // at once, while the registration reaches the backend later.
        newsAlerts.onPreferenceChangeListener.onPreferenceChange(newsAlerts, false)
        assertFalse(pushManager.isPushEnabled)
        // An earlier post may still say enabled, so takeUnless keeps the await polling until a
        // body with enabled false has been posted.
        val registration = AppStarter.await("the push service to hear that pushes are off") {
            server.backend.posted("/push.example/register")?.let { JsonParser().parse(String(it)).asJsonObject }
                    ?.takeUnless { it.get("enabled").asBoolean }
        }
        // The posted token must be the one that the instance ID API returns for the GCM scope.
        assertEquals("the install's push token", com.google.android.gms.iid.InstanceID.getInstance(home).getToken("", "GCM", null),
                registration.get("token").asString)

        fragment.onPreferenceClick(fragment.findPreference(settings.getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE)))
        assertEquals("Open-source software", AppStarter.next(settings, com.obdaro.android.mln.settings.OssInfoActivity::class.java).title)
    }

    @Test
    fun aDeviceWithoutThePushServiceHasNoNewsAlertsSwitch() {
        // BackendRule installed the package in before(), so removing it here makes
        // PushUtils.checkPlayServices hit NameNotFoundException and return false.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).deletePackage(PushUtils.PUSH_SERVICE_PACKAGE)
        val (settings, fragment) = openSettings(AppStarter.startApp())
        assertNull(fragment.findPreference(settings.getString(R.string.ns_news_alerts)))
    }

    @Test
    fun tenTapsOnTheVersionBringTheDebugMenuAndContactSupportWithTheLog() {
        val home = AppStarter.startApp()
        val (settings, fragment) = openSettings(home)
        val version = fragment.findPreference(settings.getString(R.string.PREFS_APP_VERSION))
        // One click short of CLICKS_TO_ENABLE_DEBUG must leave the debug preference absent; with
        // ten, nine clicks show nothing and the tenth adds it.
        repeat(SettingsFragment.CLICKS_TO_ENABLE_DEBUG - 1) { fragment.onPreferenceClick(version) }
        assertNull(fragment.findPreference(SettingsFragment.KEY_DEBUG_PREF))
        fragment.onPreferenceClick(version)

        fragment.onPreferenceClick(fragment.findPreference(SettingsFragment.KEY_DEBUG_PREF))
        AppStarter.next(settings, DebugActivity::class.java)

        // contact support writes the log and mails it to the support address
        fragment.onPreferenceClick(fragment.findPreference(SettingsFragment.KEY_FEEDBACK_PREF))
        // The feedback preference starts a chooser, and the mail itself is carried in the
        // chooser's EXTRA_INTENT.
        val chooser = AppStarter.await("the e-mail") { shadowOf(settings).nextStartedActivity }
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("help@newsapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val log = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attached log is read back through the content resolver and must contain the log
        // section marker.
        assertTrue(settings.contentResolver.openInputStream(log)!!.reader().readText().contains("] LOGS ["))
    }

    @Test
    fun celsiusInTheSettingsReachesTheWidgetAndWifiOnlyAutoplayWaitsForWifi() {
        // startHome returns the controller, so the home screen's lifecycle can be driven after the
        // settings change.
        val screen = AppStarter.startHome()
        val home = screen.get()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        // This yields null until the widget's temperature view is bound, so the awaits below keep
        // polling.
        val temperature = { AppStarter.texts(frontPage); frontPage.findViewById<TextView>(R.id.current_temp)?.text?.toString() }
        AppStarter.await("the temperature") { temperature().takeIf { it == "40°" } }
        val (settings, fragment) = openSettings(home)
        // Both choices go straight to onPreferenceChange with the values that the resources define
        // for celsius and Wi-Fi only.
        fragment.onPreferenceChange(fragment.tempUnits, settings.getString(R.string.celsius_value))
        fragment.onPreferenceChange(fragment.autoPlay, settings.getString(R.string.wifi_only_value))
        // back on the home screen
        screen.pause().stop().restart().start().resume()
        // 40° read as Fahrenheit is about 4.4° Celsius, which matches the 4° expected once the
        // unit is switched.
        AppStarter.await("the temperature in celsius") { temperature().takeIf { it == "4°" } }

        // the video streams ask whether to play by themselves
        val connectivity = shadowOf(settings.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // On a connected mobile network, Wi-Fi-only autoplay must say no; switching the active
        // network to Wi-Fi must turn it back on.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        assertFalse(ExoUtils.getAutoPlay(settings))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(ExoUtils.getAutoPlay(settings))
    }

    @Test
    fun theTestersAppPickerSignsInAndLoadsTheChosenApp() {
        val home = AppStarter.startApp()
        // the tester build's debug menu item
        home.onOptionsItemSelected(RoboMenuItem(R.id.set_app_id))
        val picker = AppStarter.await("the app picker") { home.supportFragmentManager.fragments.filterIsInstance<AppSelectionFragment>().firstOrNull()?.view }
        // These are the picker's direct children, and the first two EditTexts are taken in layout
        // order as user and password.
        val fields = (0 until (picker as ViewGroup).childCount).map { picker.getChildAt(it) }
        val (user, password) = fields.filterIsInstance<EditText>()
        user.setText("tester")
        password.setText("secret")
        fields.first { (it as? Button)?.text == "Log in" }.performClick()
        val apps = AppStarter.firstOf(picker, ListView::class.java)!!
        // The await passes only once the adapter holds both of the tester's apps.
        AppStarter.await("the tester's apps") { apps.adapter.takeIf { it.count == 2 } }
        assertTrue(server.backend.requested().any { "/content-api.example/tester/apps.json" in it })

        // Position 1 picks the second app, and the loading screen must then request settings under
        // /9999/.
        apps.performItemClick(null, 1, 0)
        AppStarter.next(home, AppLoadingActivity::class.java)
        AppStarter.await("the chosen app's settings") { server.backend.requested().firstOrNull { "/content-api.example/9999/" in it } }
    }

    /** the home toolbar's settings item */
    private fun openSettings(home: HomeScreenActivity): Pair<SettingsActivity, SettingsFragment> {
        // The fragment is looked up in android.R.id.content through the framework fragment
        // manager, not the support one.
        home.onOptionsItemSelected(RoboMenuItem(R.id.menu_setting_id))
        val settings = AppStarter.next(home, SettingsActivity::class.java)
        return settings to settings.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }
}
