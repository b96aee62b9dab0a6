package com.obdaro.android.mln.application

import android.graphics.Color
import android.support.design.widget.CoordinatorLayout
import android.view.ViewGroup
import com.ixrotor.android.mln.views.FloatingBannerAdView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * A screen with a floating banner ad at the bottom of its coordinator layout, asked for by
 * configureAdRequest for the screen's ad context and targeting.
 */
abstract class AdEnabledActivity : CrossSubscribableActivity() {
    private var bannerView: FloatingBannerAdView? = null
    private var banner: AdResponse.Banner? = null
    private var adSubscription: Subscription? = null

    abstract fun findAdContainerView(): CoordinatorLayout

    fun configureAdRequest(contextId: ContextId, targeting: AdTargeting) {
        // A new request replaces any pending one, so only the latest context's banner is shown.
        adSubscription?.unsubscribe()
        // first() takes one banner and ends the request. If the request completes without one,
        // first() signals an error, which is only logged.
        adSubscription = MobileLocalNews.getAdModule().manager
                .createBannerMediator(contextId, targeting)
                .request(this)
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showBanner(it) }, { Timber.d(it, "No banner ad for %s", contextId) })
    }

    private fun showBanner(ad: AdResponse.Banner) {
        // The banner being replaced is destroyed before the new one takes its place.
        banner?.onDestroy()
        banner = ad
        // The banner view is created and added to the container once, then reused for every later
        // banner.
        val view = bannerView ?: FloatingBannerAdView(this).also {
            findAdContainerView().addView(it, CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            bannerView = it
        }
        view.setAd(ad.adView, ad.debugId)
    }

    /** hides the banner (e.g. while a video plays full screen) or shows it again */
    fun setAdsEnabled(enabled: Boolean) {
        // Only the view is hidden; the banner keeps its resume and pause calls.
        bannerView?.visibility = if (enabled) android.view.View.VISIBLE else android.view.View.GONE
    }

    /** dark screens (galleries, videos) show on black */
    fun setDarkMode(darkMode: Boolean) {
        window.decorView.setBackgroundColor(if (darkMode) Color.BLACK else Color.WHITE)
    }

    override fun onResume() {
        super.onResume()
        banner?.onResume()
    }

    override fun onPause() {
        // The banner is paused before the activity's own pause runs.
        banner?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Unsubscribing first keeps a banner that arrives during teardown from being shown.
        adSubscription?.unsubscribe()
        banner?.onDestroy()
        super.onDestroy()
    }
}
