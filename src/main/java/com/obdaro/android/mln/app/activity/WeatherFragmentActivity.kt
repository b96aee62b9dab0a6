/*
 * Reads a feature and an optional channel id from the intent that newIntent builds, and shows the
 * matching fragment full screen. Up navigation closes the activity.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.google.common.base.Optional
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * Shows one weather feature on its own for a weather channel: the forecast or the radar.
 */
class WeatherFragmentActivity : CrossSubscribableActivity() {
    /**
     * A missing or unreadable feature extra falls back to FORECAST.
     */
    enum class Feature { FORECAST, RADAR }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExpiring) return
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on a fresh start; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            // May be null: the forecast receives it as an absent Optional, while the radar
            // provider receives the null as it is.
            val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
            val fragment = when (intent.getSerializableExtra(EXTRA_FEATURE) as? Feature ?: Feature.FORECAST) {
                Feature.FORECAST -> WeatherForecastFragment.newInstance(Optional.fromNullable(channelId))
                // The radar fragment comes from whichever provider the weather module holds at
                // this moment.
                Feature.RADAR -> MobileLocalNews.getWeatherModule().radarProvider.newRadarFragment(channelId)
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_FEATURE = "WeatherFragmentActivity.EXTRA_FEATURE"
        private const val EXTRA_CHANNEL_ID = "WeatherFragmentActivity.EXTRA_CHANNEL_ID"

        @JvmStatic
        fun newIntent(context: Context, feature: Feature, channelId: String?): Intent =
                Intent(context, WeatherFragmentActivity::class.java)
                        .putExtra(EXTRA_FEATURE, feature)
                        .putExtra(EXTRA_CHANNEL_ID, channelId)
    }
}
