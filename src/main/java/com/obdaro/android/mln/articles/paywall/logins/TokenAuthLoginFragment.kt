/*
 * Shows a login page in a WebView and turns the redirect that ends sign-in into a paywall
 * authorization. The host activity supplies the token service once the activity exists. The
 * service's authenticate url is loaded, and RedirectClient watches for the service's redirect
 * host. A matching url goes to processAuthUrl, which parses it on the io scheduler and reports
 * success or error to the host on the main thread.
 */
package com.obdaro.android.mln.articles.paywall.logins

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obdaro.android.mln.R
import com.obdaro.paywall.auth.TokenAuthenticationService

import okhttp3.HttpUrl

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TokenAuthLoginFragment : Fragment() {
    /**
     * The activity must implement this; paywallHost casts to it on every access and throws if it
     * does not.
     */
    interface Host : PaywallHost {
        fun getTokenAuthService(): TokenAuthenticationService
    }

    companion object {
        @JvmStatic
        fun newInstance(): TokenAuthLoginFragment =
                TokenAuthLoginFragment().apply {
                    arguments = Bundle()
                }
    }

    /** Intercepts navigation to [targetHost] and hands the full url to [onTarget]. */
    class RedirectClient(
            val targetHost: String,
            val onTarget: (String) -> Unit) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val host = HttpUrl.parse(url)?.host()
            val matchesTarget = targetHost == host
            if (matchesTarget) {
                onTarget(url)
            }
            return matchesTarget
        }
    }

    private val paywallHost: Host
        get() = activity as? Host
            ?: throw IllegalStateException("Unable to get paywall host : ${activity} is not ${Host::class.java.simpleName}")

    private lateinit var webview: WebView
    private lateinit var authService: TokenAuthenticationService
    /**
     * Holds at most one pending authorization; it is replaced on each matching redirect.
     */
    private var authSub: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_token_auth_login, container, false)
        webview = (view.findViewById(R.id.paywall_login_webview) as? WebView)
                ?: throw IllegalStateException("Unable to find view with " +
                        "id ${view.resources.getResourceEntryName(R.id.paywall_login_webview)} " +
                        "and type ${WebView::class.java.simpleName}")
        configureWebView(webview)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needs the attached activity; webview is already set because onCreateView runs before
        // this.
        authService = paywallHost.getTokenAuthService()
        val client = RedirectClient(authService.redirectHost,
                this::processAuthUrl)
        webview.webViewClient = client
        webview.loadUrl(authService.authenticateUrl)
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing before destroying stops a late result from reaching the host.
        authSub?.unsubscribe()
        authSub = null
        webview.destroy()
    }

    private fun configureWebView(webview: WebView) {
        val settings = webview.settings
        settings.javaScriptEnabled = true
        // Mixed content mode exists only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webview.isHorizontalScrollBarEnabled = false
        webview.isVerticalScrollBarEnabled = false
    }

    private fun processAuthUrl(url: String) {
        // A repeated redirect cancels the earlier request, so only the latest url's result is
        // delivered.
        authSub?.unsubscribe()
        // defer runs processResponseForAuthorization at subscription time on the io scheduler
        // rather than on the UI thread that called this.
        authSub = Observable.defer { Observable.just(authService.processResponseForAuthorization(url)) }
                .subscribeOn(Schedulers.io())
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ paywallHost.onPaywallAuthorization(it) },
                        { paywallHost.onPaywallError(it) })
    }
}
