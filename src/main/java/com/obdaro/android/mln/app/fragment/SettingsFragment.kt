/*
 * Renders the app's settings screen from a preferences XML resource and acts as the view for a
 * SettingsPresenter that the host activity supplies. onCreate inflates and looks up every
 * preference and registers this fragment as the click and change listener. onActivityCreated
 * fetches the presenter, and onResume and onPause attach and detach this view from it. User edits
 * flow through onPreferenceChange to the presenter, or to the push opt-in helpers, while the
 * presenter calls back through the hide, set and update methods. A hidden counter on the version
 * entry turns on debug mode, which adds debug and feedback entries; the feedback entry writes
 * process and logcat output to a file off the main thread and attaches it to a support email.
 */
package com.obdaro.android.mln.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.settings.OssInfoActivity
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Preconditions
import com.google.common.base.Throwables

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import okio.Okio

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Most lateinit fields are filled in onCreate, and presenter is filled in onActivityCreated, so
 * the view callbacks and listeners must not run before those two steps.
 */
class SettingsFragment : PreferenceFragment(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, View.OnClickListener, SettingsPresenter.SettingsView {

    /**
     * These five hold the string-resource values that the autoplay and temperature ListPreferences
     * store, and they are used to translate between stored values and presenter calls.
     */
    private lateinit var disabledValue: String
    private lateinit var wifiValue: String
    private lateinit var enabledValue: String
    private lateinit var presenter: SettingsPresenter
    /**
     * Counts taps on the version entry; setDebugMode sets it to CLICKS_TO_ENABLE_DEBUG when debug
     * turns on and to 0 when it turns off.
     */
    private var debugClickCount: Int = 0
    /**
     * Holds the pending log-building job so that onDestroy can cancel it.
     */
    private var feedbackSubscription: Subscription? = null
    private lateinit var celsiusValue: String
    private lateinit var fahrenheitValue: String

    lateinit var pushCategory: PreferenceCategory
    lateinit var pushSwitch: SwitchPreference
    lateinit var pushSettings: Preference
    lateinit var customizeAlerts: Preference
    lateinit var pushSound: SwitchPreference
    lateinit var pushVibration: SwitchPreference
    lateinit var appSettingsCategory: PreferenceCategory
    lateinit var autoPlay: ListPreference
    lateinit var tempUnits: ListPreference
    lateinit var infoCategory: PreferenceCategory
    /**
     * Created lazily the first time debug mode is shown, so this and feedbackPreference stay null
     * until then.
     */
    var debugPreference: Preference? = null
    var feedbackPreference: Preference? = null
    lateinit var helpPreference: Preference
    lateinit var appVersion: Preference
    lateinit var termsOfService: Preference
    lateinit var privacyPolicy: Preference
    lateinit var openSource: Preference
    lateinit var devTeam: Preference

    companion object {

        const val CLICKS_TO_ENABLE_DEBUG = 10

        const val LOG_PREFIX = "LOG_"

        @JvmField
        val TAG: String = SettingsFragment::class.java.simpleName
        @JvmField
        val MENU_ITEM_SHARE = TAG + ".MENU_ITEM_SHARE"
        /**
         * Both keys are prefixed with TAG so that they cannot clash with keys defined in the
         * preferences XML.
         */
        @JvmField
        val KEY_DEBUG_PREF = TAG + ".KEY_DEBUG_PREF"
        @JvmField
        val KEY_FEEDBACK_PREF = TAG + ".KEY_FEEDBACK_PREF"

        @JvmStatic
        fun newInstance(): SettingsFragment {

            // The arguments bundle is empty; it is set so that arguments is non-null.
            val fragment = SettingsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The file name and mode must be set before addPreferencesFromResource, so that the
        // inflated preferences read and write that private file.
        with(preferenceManager) {
            sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
            sharedPreferencesMode = Context.MODE_PRIVATE
        }
        addPreferencesFromResource(R.xml.preferences)

        enabledValue = getString(R.string.enabled_value)
        wifiValue = getString(R.string.wifi_only_value)
        disabledValue = getString(R.string.disabled_value)
        celsiusValue = getString(R.string.celsius_value)
        fahrenheitValue = getString(R.string.fahrenheit_value)

        // Each lookup uses a key from string resources, and the casts throw ClassCastException if
        // the XML declares a different preference type.
        pushCategory = findPreference(getString(R.string.PREFS_PUSH_CATEGORY)) as PreferenceCategory
        pushSwitch = findPreference(getString(R.string.ns_news_alerts)) as SwitchPreference
        pushSettings = findPreference(getString(R.string.ns_system_settings))
        customizeAlerts = findPreference(getString(R.string.ns_customize_alerts))
        pushSound = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)) as SwitchPreference
        pushVibration = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)) as SwitchPreference

        appSettingsCategory = findPreference(getString(R.string.PREFS_APP_SETTINGS_CATEGORY)) as PreferenceCategory
        autoPlay = findPreference(getString(R.string.cnt_autoplay)) as ListPreference
        tempUnits = findPreference(getString(R.string.PREFS_SETTING_WEATHER_UNITS)) as ListPreference

        infoCategory = findPreference(getString(R.string.PREFS_ABOUT_CATEGORY)) as PreferenceCategory
        helpPreference = findPreference(getString(R.string.PREFS_HELP))
        appVersion = findPreference(getString(R.string.PREFS_APP_VERSION))
        termsOfService = findPreference(getString(R.string.PREFS_TERMS_OF_SERVICE))
        privacyPolicy = findPreference(getString(R.string.PREFS_PRIVACY_POLICY))
        openSource = findPreference(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE))
        devTeam = findPreference(getString(R.string.PREFS_DEVELOPMENT_TEAM))

        pushSwitch.onPreferenceChangeListener = this
        customizeAlerts.onPreferenceClickListener = this
        pushSettings.onPreferenceClickListener = this
        tempUnits.onPreferenceChangeListener = this
        autoPlay.onPreferenceChangeListener = this
        helpPreference.onPreferenceClickListener = this
        // The version summary is a fixed string and is not read from the package.
        appVersion.summary = "v4.32.0.4"
        appVersion.onPreferenceClickListener = this
        termsOfService.onPreferenceClickListener = this
        privacyPolicy.onPreferenceClickListener = this
        openSource.onPreferenceClickListener = this
        devTeam.onPreferenceClickListener = this
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws IllegalStateException unless the host activity implements Callbacks; the
        // presenter is read only once, here.
        Preconditions.checkState(activity is SettingsFragment.Callbacks, "Activity must implement Callbacks")
        presenter = (activity as SettingsFragment.Callbacks).settingsPresenter
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // The session's stored debug flag is pushed to the presenter before attaching, so the
            // debug entries match the session after a resume.
            presenter.setDebugMode(MLNSession.getExistingInstance(activity).inDebugMode())
        }
        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView()
    }

    override fun onDestroy() {
        feedbackSubscription?.unsubscribe()
        feedbackSubscription = null
        super.onDestroy()
    }

    /**
     * Each hide method removes a preference for the life of this fragment, because nothing here
     * adds them back.
     */
    override fun hideDoAppBranding(shouldHide: Boolean) {
        if (shouldHide)
            preferenceScreen.removePreference(devTeam)
    }

    override fun hidePushPreference() {
        preferenceScreen.removePreference(pushCategory)
    }

    override fun hideSoundVibrate() {
        pushCategory.removePreference(pushSound)
        pushCategory.removePreference(pushVibration)
    }

    override fun hideTopics() {
        pushCategory.removePreference(customizeAlerts)
    }

    override fun hidePushSwitch() {
        pushCategory.removePreference(pushSwitch)
    }

    override fun hidePushSettings() {
        pushCategory.removePreference(pushSettings)
    }

    override fun setPushEnabled(shouldEnable: Boolean) {
        pushSwitch.isChecked = shouldEnable
    }

    override fun setPushOptionsEnabled(shouldEnable: Boolean) {
        pushSound.isEnabled = shouldEnable
        pushVibration.isEnabled = shouldEnable
    }

    override fun hideWeatherPreference() {
        appSettingsCategory.removePreference(tempUnits)
    }

    override fun updateSelectedUnits(units: WeatherService.Units) {
        val unitPref = when (units) {
            WeatherService.Units.METRIC -> celsiusValue
            WeatherService.Units.IMPERIAL -> fahrenheitValue
            else -> throw IllegalArgumentException("Unknown unit:" + units)
        }
        tempUnits.value = unitPref
        // entry is the display label matching the value just set, so the summary shows the label
        // rather than the stored value.
        tempUnits.summary = tempUnits.entry
    }

    /**
     * If autoPlayValue matches none of the list's values, entry is null and the summary is
     * cleared.
     */
    override fun updateAutoPlay(autoPlayValue: String) {
        autoPlay.value = autoPlayValue
        autoPlay.summary = autoPlay.entry
    }

    override fun setDebugMode(shouldShow: Boolean) {
        activity?.let {
            val session = MLNSession.getExistingInstance(it)
            // The session is written only when its flag differs from the requested state.
            if (shouldShow != session.inDebugMode()) {
                session.setDebugMode(shouldShow)
            }

            if (shouldShow) {
                // The elvis operator skips the lambda when the preference already exists, so the
                // instance is built only once and reused.
                debugPreference ?: {
                    debugPreference = Preference(it).apply {
                        this.key = KEY_DEBUG_PREF
                        this.title = "Debug Menu"
                        this.summary = "Additional debug information"
                        onPreferenceClickListener = this@SettingsFragment
                        // Orders 1 and 2 set where the two debug entries sit among the other
                        // entries in the info category.
                        order = 1
                    }
                }.invoke()

                feedbackPreference ?: {
                    feedbackPreference = Preference(it).apply {
                        this.key = KEY_FEEDBACK_PREF
                        this.title = "Feedback"
                        this.summary = "Send us feedback about your issue."
                        onPreferenceClickListener = this@SettingsFragment
                        order = 2
                    }

                }.invoke()
                infoCategory.addPreference(debugPreference)
                infoCategory.addPreference(feedbackPreference)
                // Setting the counter to the threshold means later version taps count past it and
                // show build info, not the countdown.
                debugClickCount = CLICKS_TO_ENABLE_DEBUG
            } else {
                //we've been in debug mode
                debugPreference?.let { _ ->
                    infoCategory.removePreference(debugPreference)
                    infoCategory.removePreference(feedbackPreference)
                    debugClickCount = 0
                }
            }
        }

    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val settings = MobileLocalNews.getSettingRetriever()
        val prefKey = preference.key
        // Clicks are routed by comparing keys; the debug and feedback keys are compared through
        // safe calls because those entries may not exist.
        if (prefKey == customizeAlerts.key) {
            launchAlertCustomization()
        } else if (prefKey == pushSettings.key) {
            launchSystemSettings()
        } else if (prefKey == helpPreference.key) {
            launchHelp(settings)
        } else if (prefKey == appVersion.key) {
            appVersionHit()
        } else if (prefKey == termsOfService.key) {
            launchTermsOfService(settings)
        } else if (prefKey == privacyPolicy.key) {
            launchPrivacyPolicy(settings)
        } else if (prefKey == openSource.key) {
            launchOSS()
        } else if (prefKey == devTeam.key) {
            launchDevTeamSite()
        } else if (prefKey == debugPreference?.key) {
            launchDebugMenu()
        } else if (prefKey == feedbackPreference?.key) {
            launchContactSupport(settings)
        }

        // Returning true marks every click as handled.
        return true
    }

    /**
     * Returns true for every key that does not throw, so the preference framework saves the new
     * value after the presenter or push helpers are told.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val session = MLNSession.getExistingInstance(activity)
        val prefKey = preference.key
        if (prefKey == pushSwitch.key) {
            // Opt-in or opt-out runs before the presenter is told of the new state.
            val shouldEnable = newValue as Boolean
            if (shouldEnable) {
                PushUtils.optIn(session)
            } else {
                PushUtils.optOut(session)
            }
            presenter.setPushEnabled(shouldEnable)
        } else if (prefKey == tempUnits.key) {
            // A value that is neither the Celsius nor the Fahrenheit resource value throws
            // IllegalArgumentException.
            val units = when (newValue as String) {
                celsiusValue -> WeatherService.Units.METRIC
                fahrenheitValue -> WeatherService.Units.IMPERIAL
                else -> throw IllegalArgumentException("Unknown units value:$newValue")
            }
            presenter.setWeatherUnits(units)
        } else if (prefKey == autoPlay.key) {
            // The mapping returns its input unchanged; it only rejects values outside the three
            // known options.
            val value = when(newValue as String){
                enabledValue -> enabledValue
                wifiValue -> wifiValue
                disabledValue -> disabledValue
                else -> throw IllegalArgumentException("Unknown autoPlay value:$newValue")
            }
            presenter.setAutoPlay(value)
        } else {
            Timber.e("Unknown preference:" + preference.key + ": -> val:" + newValue)
        }

        return true

    }

    private fun launchSystemSettings() {
        // The app-notification settings screen with the package extra is opened only on API 26 and
        // up; older versions get a toast.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", this.context!!.packageName)
            startActivity(intent)
        } else {
            Toast.makeText(activity, "This action is unsupported on this device OS.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchAlertCustomization() {
        val push = MobileLocalNews.getPushModule()
        // TOPIC is chosen when the push module reports push support, and WX otherwise.
        val pushType = if (push.doesAppSupportPush()) {
            PushCustomizationActivity.PushType.TOPIC
        } else {
            PushCustomizationActivity.PushType.WX
        }
        startActivity(PushCustomizationActivity.getLaunchIntent(activity, pushType))
    }

    private fun launchContactSupport(settings: SettingRetriever) {

        // A default address is used when the remote settings have no SUPPORT_EMAIL entry.
        val email = settings.getSettingForKey("SUPPORT_EMAIL").or("help@newsapp.example")
        sendEmail(email)
    }

    private fun launchHelp(settings: SettingRetriever) {
        // A missing SUPPORT_WEBSITE setting shows a toast and opens nothing.
        val helpUrl = settings.getSettingForKey("SUPPORT_WEBSITE").orNull()
        if (helpUrl != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
        } else {
            Toast.makeText(
                    activity,
                    "Unable to open FAQ Page. Url missing.",
                    Toast.LENGTH_SHORT).show()
        }
    }

    private fun appVersionHit() {
        val message: String?
        if (++debugClickCount == CLICKS_TO_ENABLE_DEBUG) {
            presenter.setDebugMode(true)
            message = getString(R.string.enable_debug_mode)
        } else if (CLICKS_TO_ENABLE_DEBUG * .7 <= debugClickCount && CLICKS_TO_ENABLE_DEBUG > debugClickCount) {
            message = getString(
                    R.string.entering_debug_mode,
                    CLICKS_TO_ENABLE_DEBUG - debugClickCount
            )
        } else {
            message = getString(R.string.build_info, "January 31 2019", 41)
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    private fun launchTermsOfService(settings: SettingRetriever) {
        val termsUrl = settings.getSettingForKey("MLN_TERMS").orNull()
        // loadUrl ignores a null or empty URL, so a missing setting makes the tap do nothing.
        loadUrl(termsUrl)
    }

    private fun launchPrivacyPolicy(settings: SettingRetriever) {
        val privacyUrl = settings.getSettingForKey("MLN_PRIVACY_POLICY").orNull()
        loadUrl(privacyUrl)
    }

    private fun launchOSS() {
        startActivity(Intent(activity, OssInfoActivity::class.java))
    }

    private fun launchDevTeamSite(){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("http://www.newsapp.example")
        startActivity(intent)
    }

    private fun launchDebugMenu() {
        activity?.let {
            startActivity(DebugActivity.newIntent(it))
        }
    }

    override fun onClick(view: View?) {

    }

    private fun sendEmail(emailAddress: String) {
        Toast.makeText(activity, "Building E-mail...", Toast.LENGTH_SHORT).show()
        // Logs are written to the app's external files directory under "logs", which the
        // FileProvider later exposes for the attachment.
        val tempDir = activity.getExternalFilesDir("logs")

        // defer runs writeDebugLogs on the IO scheduler only when subscribed. An IOException
        // becomes an empty stream, and toSingle turns that into an error, so onError sends the
        // email without an attachment.
        feedbackSubscription = Observable.defer {
            try {
                val debugLogs = writeDebugLogs(tempDir)
                Observable.just(debugLogs)

            } catch (e: IOException) {
                Observable.empty<File>()
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(object : rx.SingleSubscriber<File>() {
                    // Runs on the main thread because of observeOn, since the chooser is started
                    // from there.
                    override fun onSuccess(value: File) {
                        sendFeedbackEmail(emailAddress, value)
                    }

                    override fun onError(error: Throwable) {
                        Timber.e(error, "Failed to get log files")
                        sendFeedbackEmail(emailAddress)
                    }
                })
    }

    @Throws(IOException::class)
    private fun writeDebugLogs(dir: File): File {
        var headers: String
        try {
            // Runs "ps" and reads its whole output as text; if the command fails, the error and
            // stack trace become the section text, and the method carries on.
            headers = Okio.buffer(Okio.source(ProcessBuilder("ps").start().inputStream)).readByteString().toByteArray().toString(Charset.defaultCharset())
        } catch (e: IOException) {
            headers = "Failed to get pids.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }

        var debugLogs: String
        try {
            // Dumps every logcat buffer once in threadtime format; -d makes logcat exit after
            // dumping, so the read ends. A failure is written into the file as text.
            debugLogs = Okio.buffer(Okio.source(ProcessBuilder("logcat -d -v threadtime -b all".split(" ")).start().inputStream)).readByteString().toByteArray().toString(Charset.defaultCharset())
        } catch (e: IOException) {
            debugLogs = "Failed to get logs.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }

        // Only the temp-file creation and the writes can throw IOException out of this method; the
        // caller treats that as having no attachment.
        val logfiles = File.createTempFile("Feedback", ".txt", dir)
        val writer = Okio.buffer(Okio.sink(logfiles))
        // The file holds a PIDS section then a LOGS section, each under its own banner line.
        writer.writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
        writer.writeString(headers, Charset.defaultCharset())
        writer.writeString("\n\n\n", Charset.defaultCharset())
        writer.writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
        writer.writeString(debugLogs, Charset.defaultCharset())
        writer.writeString("\n", Charset.defaultCharset())
        writer.close()

        return logfiles
    }

    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {
        // Add a place for the user to add Info
        var text = "\n\n"
        text += getString(R.string.email_separator) + " \n"
        text += getString(R.string.email_replace_line) + " \n"
        text += getString(R.string.email_separator) + " \n\n\n"

        // Add the debug info to the back of the email.
        text += DebugUtils.getDebugTextBlob(activity).toString()


        val intentBuilder = ShareCompat.IntentBuilder.from(activity)
                .addEmailTo(emailAddress)
                .setType("message/rfc822")
                .setSubject(getString(R.string.email_support_title, "Hometown News", "v4.32.0.4"))
                .setText(text)

        // The log is attached only when a file was produced and is readable; the content URI comes
        // from the FileProvider authority given here.
        if (logfile != null && logfile.canRead()) {
            intentBuilder.addStream(FileProvider.getUriForFile(activity, "com.example.newsapp.fileprovider", logfile))
        }
        intentBuilder.startChooser()

    }

    private fun loadUrl(url: String? = null) {
        // Null and empty URLs are both skipped silently, with no feedback to the user.
        url?.apply {
            if (!isNullOrEmpty()) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        }
    }

    /**
     * The host activity must implement this; settingsPresenter is read once in onActivityCreated
     * and then shared by the whole screen's lifecycle.
     */
    interface Callbacks {

        fun openNotificationSettings()

        val settingsPresenter: SettingsPresenter
    }
}
