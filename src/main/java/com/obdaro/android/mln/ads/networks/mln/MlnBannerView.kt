/*
 * Renders an ad's HTML in a WebView with caching off, JavaScript on and focus disabled. Each setAd
 * call stores the ad, installs a new BannerClient and loads the HTML. The client turns every link
 * navigation into a click on the ad and reports page-finish to a callback, which the Rx overload
 * feeds into loadBus.
 */
package com.obdaro.android.mln.ads.networks.mln

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Completable
import rx.lang.kotlin.BehaviorSubject
import rx.subjects.BehaviorSubject

class MlnBannerView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyle: Int = 0
) : WebView(context, attributeSet, defStyle) {
    private var bannerAd: MlnAd.Banner? = null
    private val loadBus: BehaviorSubject<MlnAd.Banner> = BehaviorSubject()
    /** Held by the view for its whole life, since BannerClient keeps its listener only weakly. */
    private val loadFinished: (MlnAd.Banner) -> Unit = loadBus::onNext

    init {
        isVerticalScrollBarEnabled = false
        isHorizontalFadingEdgeEnabled = false
        settings?.let {
            it.cacheMode = WebSettings.LOAD_NO_CACHE
            it.javaScriptEnabled = true
        }
        isFocusable = false
        isFocusableInTouchMode = false
    }

    fun setAd(bannerAd: MlnAd.Banner, onFinish: ((ad: MlnAd.Banner) -> Unit)?) {
        this.bannerAd = bannerAd
        webViewClient = BannerClient(bannerAd, onFinish)
        // Loads the HTML under BASE_URL so relative links resolve against it, with about:blank as
        // the history entry.
        loadDataWithBaseURL(
                BASE_URL,
                bannerAd.htmlContent,
                MIME_TYPE,
                ENCODING,
                BLANK_PAGE
        )
    }

    // Rx ads
    fun setAd(bannerAd: MlnAd.Banner): Completable {
        this.bannerAd = bannerAd
        webViewClient = BannerClient(bannerAd, loadFinished)
        loadDataWithBaseURL(
                BASE_URL,
                bannerAd.htmlContent,
                MIME_TYPE,
                ENCODING,
                BLANK_PAGE
        )
        // Completes on the first finished page whose banner equals this one, so a finish from an
        // earlier ad is skipped. Because the BehaviorSubject replays its latest value, it
        // completes at once if that value already equals bannerAd.
        return loadBus.asObservable()
                .filter { it == bannerAd }
                .first()
                .toCompletable()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Counts an impression on every attach, so re-attaching the same ad sends another one;
        // nothing is sent before an ad is set.
        bannerAd?.onImpression()
    }

    private class BannerClient(private val bannerAd: MlnAd.Banner, onFinish: ((ad: MlnAd.Banner) -> Unit)?) : WebViewClient() {
        private val listener by WeakRef(onFinish)

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            bannerAd.onClick(view.context, url)
            // Returning true stops the WebView from navigating, and the ad handles the URL
            // instead.
            return true
        }

        /**
         * Variant used from API 24; it passes the request's URL to the same click handling.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            view.context.let { bannerAd.onClick(it, request.url.toString()) }
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Nothing is reported once the weakly held callback has been collected.
            listener?.invoke(bannerAd)
        }
    }

    companion object {
        private const val BASE_URL = "http://www.adhost.example"
        private const val BLANK_PAGE = "about:blank"
        private const val ENCODING = "UTF-8"
        private const val MIME_TYPE = "text/html"
    }
}
