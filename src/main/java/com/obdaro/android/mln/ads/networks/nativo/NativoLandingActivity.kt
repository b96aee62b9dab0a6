/*
 * Hosts the landing page for an ad and picks what to show from the ad's type. newIntent puts the
 * ad data into the Intent extras, and onCreate reads it back and sets the toolbar as the action
 * bar. For NATIVE ads it shows the app bar and puts a NativoLandingFragment in root_view. For
 * CLICKOUT ads it hides the app bar and puts a ClickOutLandingFragment there instead. Any other
 * type is logged and the activity finishes.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.obdaro.android.mln.R
import net.sydalor.sdk.NativoAdData
import timber.log.Timber

class NativoLandingActivity : AppCompatActivity() {

    companion object {
        /**
         * This key uses the simple class name, unlike the canonical name used in
         * ClickOutLandingFragment.
         */
        private val EXTRA_AD_DATA = NativoLandingActivity::class.java.simpleName + ".EXTRA_AD_DATA"

        @JvmStatic
        fun newIntent(context: Context, adData: NativoAdData) =
                Intent(context, NativoLandingActivity::class.java).apply {
                    putExtra(EXTRA_AD_DATA, adData)
                }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var appBar: AppBarLayout
    private lateinit var adData: NativoAdData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativo_landing_page)

        // A missing extra or a value of another type throws here, before the toolbar or any
        // fragment is set up.
        adData = intent
                ?.extras
                ?.getSerializable(EXTRA_AD_DATA) as? NativoAdData
                ?: throw IllegalStateException("Unable to create Landing Activity without ad data")


        // These lateinit views must be found before the launch methods below touch appBar.
        toolbar = findViewById(R.id.toolbar)
        appBar = findViewById(R.id.appbar)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.title_sponsored_content)
        }

        when (adData.adType) {
            NativoAdData.NtvAdType.NATIVE -> launchNativeLanding()
            NativoAdData.NtvAdType.CLICKOUT -> launchClickOutLanding()
            else -> {
                Timber.i("Found unknown adType ${adData.adType} when attempting to create landing activity")
                finish()
            }
        }
    }

    /**
     * Every menu item, including the up arrow enabled above, just closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        finish()
        return true
    }

    fun launchNativeLanding() {
        supportActionBar?.show()
        appBar.visibility = View.VISIBLE
        // replace removes whatever fragment root_view already holds, so only one landing fragment
        // is shown at a time.
        supportFragmentManager.beginTransaction()
                .replace(R.id.root_view, NativoLandingFragment.newFragment(adData))
                .commit()
    }

    fun launchClickOutLanding() {
        // GONE takes the app bar out of the layout entirely, leaving root_view the full screen for
        // the click-out page.
        supportActionBar?.hide()
        appBar.visibility = View.GONE
        supportFragmentManager.beginTransaction()
                .replace(R.id.root_view, ClickOutLandingFragment.newInstance(adData))
                .commit()
    }
}
