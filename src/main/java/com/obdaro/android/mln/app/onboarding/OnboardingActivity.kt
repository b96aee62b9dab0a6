package com.obdaro.android.mln.app.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionState
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import timber.log.Timber

/**
 * The first-run walk-through: the weather location, the push topics (when the app has any) and
 * the push opt-in. At the end each page commits its choice (CommitListener) and the choices are
 * saved: the weather channel (with alerts when chosen) and whether pushes are on. Skipping keeps
 * what was there.
 */
class OnboardingActivity : AppCompatActivity(), PermissionInteractor, ButtonViewHolder.ButtonActivity {
    interface CommitListener {
        fun onCommitChanges(onboarding: OnboardingActivity)
    }

    private val listeners = mutableSetOf<CommitListener>()
    private var pages: List<() -> Fragment> = emptyList()
    private lateinit var pager: ViewPager
    private var permissionReceiver: PermissionInteractor.Receiver? = null
    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pager = ViewPager(this).apply { id = R.id.onboarding_frame }
        setContentView(pager)
        val tint = MobileLocalNews.getAppThemeTinter().color
        val pushModule = MobileLocalNews.getPushModule()
        val weatherModule = MobileLocalNews.getWeatherModule()
        val hasWeather = PushModule.canCustomizeWeather(weatherModule)
        val steps = mutableListOf<() -> Fragment>({ OnboardingWeatherLocationFragment.newInstance(tint) })
        if (PushModule.canCustomizeTopics(pushModule)) steps.add { OnboardingTopicSelectionFragment.newInstance(hasWeather, tint) }
        if (pushModule.doesAppSupportPush()) steps.add { OnboardingChannelPushFragment.newInstance(hasWeather, tint) }
        pages = steps
        pager.offscreenPageLimit = pages.size
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = pages.size
            override fun getItem(position: Int) = pages[position]()
        }
    }

    fun addListener(listener: CommitListener) {
        listeners.add(listener)
    }

    fun continueOnboarding() {
        if (pager.currentItem + 1 < pages.size) {
            pager.currentItem = pager.currentItem + 1
        } else {
            listeners.toList().forEach { it.onCommitChanges(this) }
            finish()
        }
    }

    fun skipOnboarding() = finish()

    fun setPushUpdate(shouldEnablePush: Boolean, hasChannels: Boolean) {
        Timber.d("Onboarding push update: enable=%s, channels=%s", shouldEnablePush, hasChannels)
        MobileLocalNews.getPushModule().pushManager.setPushEnabled(shouldEnablePush)
    }

    /** the topic page's "turn on alerts" button: pushes on, and the topics can be chosen */
    override fun onButtonPressed(purpose: ButtonData.Purpose) {
        MobileLocalNews.getPushModule().pushManager.setPushEnabled(true)
        supportFragmentManager.fragments.filterIsInstance<OnboardingTopicSelectionFragment>().forEach { it.enableSelection() }
    }

    fun setLocationUpdate(location: Location?, channel: WeatherContentChannel?, enableAlerts: Boolean,
                          resolvedChannel: WeatherContentChannel?) {
        val state = MobileLocalNews.getWeatherModule().state
        resolvedChannel?.let { state.setResolvedLocationChannel(it) }
        if (channel == null) return
        val weatherManager = MobileLocalNews.getPushModule().pushManager.weatherManager
        if (weatherManager.isTrackingChannel(channel.id)) {
            weatherManager.setSubscribed(channel.id, enableAlerts)
        } else {
            weatherManager.addChannel(channel, enableAlerts)
        }
        state.setChannelToActive(channel)
    }

    override fun permissionState(): PermissionState = when {
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED -> PermissionState.GRANTED
        permissionReceiver != null -> PermissionState.REQUESTED
        else -> PermissionState.NONE
    }

    override fun requestPermission(receiver: PermissionInteractor.Receiver) {
        permissionReceiver = receiver
        if (permissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Asked before and refused for good: the system shows nothing, so the answer is no.
            onRequestPermissionsResult(REQUEST_LOCATION, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    intArrayOf(PackageManager.PERMISSION_DENIED))
            return
        }
        permissionRequested = true
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION) return
        val receiver = permissionReceiver
        permissionReceiver = null
        receiver?.onPermissionResult(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    companion object {
        private const val REQUEST_LOCATION = 7

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, OnboardingActivity::class.java)
    }
}
