/*
 * Hosts one customization fragment, chosen by the push type extra that getLaunchIntent sets, and
 * passes that fragment's callbacks on to the push manager. Weather search results arrive through
 * onChannelFound, which updates the weather manager and then tells the weather fragment to reload.
 * onButtonPressed turns pushes on and then enables whichever customization fragment is shown. Both
 * fragments are added and looked up under one shared tag, so that tag must stay the same in both
 * places.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment
import com.obdaro.android.mln.app.fragment.pushsettings.PushCustomizationFragment
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * Customizing alerts: the push topics to follow, or the weather locations to get alerts for (a
 * location found by the search is added with alerts on).
 */
class PushCustomizationActivity : CrossSubscribableActivity(), WeatherSearchFragment.OnChannelFoundListener,
        ButtonViewHolder.ButtonActivity {
    /**
     * Picks which fragment onCreate shows; a missing or unreadable extra falls back to TOPIC.
     */
    enum class PushType { TOPIC, WX }

    /**
     * Looked up on each access, not cached, so it follows the fragment manager's current instance;
     * the as? cast gives null when the topic fragment is shown or none has been added.
     */
    private val weatherFragment get() = supportFragmentManager.findFragmentByTag(CUSTOMIZATION_TAG)
            as? PushCustomizationFragment.WeatherCustomizationFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the base class reports isExpiring, the method stops before setting up the action
        // bar or any fragment.
        if (isExpiring) return
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on a fresh start: after recreation the fragment manager restores the fragment under
        // the same tag, and replacing it would throw away its restored state.
        if (savedInstanceState == null) {
            val fragment = when (intent.getSerializableExtra(EXTRA_PUSH_TYPE) as? PushType ?: PushType.TOPIC) {
                PushType.TOPIC -> PushCustomizationFragment.TopicCustomizationFragment.newInstance(false)
                PushType.WX -> PushCustomizationFragment.WeatherCustomizationFragment()
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, CUSTOMIZATION_TAG).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onChannelFound(channel: WeatherContentChannel) {
        val weatherManager = MobileLocalNews.getPushModule().pushManager.weatherManager
        // A channel that is already tracked is only resubscribed, so it is not added a second
        // time; an untracked one is added.
        if (weatherManager.isTrackingChannel(channel.id)) {
            weatherManager.setSubscribed(channel.id, true)
        } else {
            weatherManager.addChannel(channel, true)
        }
        // Reloads after the manager change so the lists show the new subscription; does nothing
        // when the weather fragment is not shown.
        weatherFragment?.reloadAdapters()
    }

    /** the "turn on alerts" button of the list shown while pushes are off */
    override fun onButtonPressed(purpose: ButtonData.Purpose) {
        // Turns pushes on in the manager, then switches the shown fragment (topic or weather, both
        // under the same tag) to its enabled view; the second step is skipped if no customization
        // fragment is attached.
        MobileLocalNews.getPushModule().pushManager.setPushEnabled(true)
        (supportFragmentManager.findFragmentByTag(CUSTOMIZATION_TAG) as? PushCustomizationFragment)?.setEnabled(true)
    }

    override fun onChannelSearchComplete() {
        // Closing the search is left to the weather fragment; nothing happens if it is not shown.
        weatherFragment?.popSearch()
    }

    companion object {
        private const val EXTRA_PUSH_TYPE = "PushCustomizationActivity.EXTRA_PUSH_TYPE"
        private const val CUSTOMIZATION_TAG = "PushCustomizationActivity.CUSTOMIZATION"

        @JvmStatic
        fun getLaunchIntent(context: Context, pushType: PushType): Intent =
                Intent(context, PushCustomizationActivity::class.java).putExtra(EXTRA_PUSH_TYPE, pushType)
    }
}
