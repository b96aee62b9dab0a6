/*
 * Shows a sponsored article's web page in a full-screen WebView, for ad data handed over through
 * the fragment's arguments. newInstance puts the ad data into a Bundle, onCreate reads it back
 * before any view exists, and onCreateView builds the WebView and loads the ad's URL. The pause,
 * resume and destroy callbacks pass the lifecycle on to that WebView, so they rely on onCreateView
 * having set it.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obdaro.android.tools.data.CacheUtils
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import net.sydalor.sdk.NativoAdData

class ClickOutLandingFragment : Fragment() {

    companion object {
        /**
         * The key is prefixed with this class's canonical name, tying it to this fragment's
         * arguments.
         */
        private val EXTRA_AD_DATA = ClickOutLandingFragment::class.java.canonicalName + ".EXTRA_AD_DATA"

        @JvmStatic
        fun newInstance(adData: NativoAdData) = ClickOutLandingFragment().apply {
            arguments = Bundle().apply { putSerializable(EXTRA_AD_DATA, adData) }
        }
    }

    private lateinit var adData: NativoAdData
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing Bundle, a missing entry or a value of another type all reach the exception, so
        // the fragment never runs without ad data.
        adData = arguments
                ?.getSerializable(EXTRA_AD_DATA) as? NativoAdData
                ?: throw IllegalStateException(
                        "Unable to create clickout landing page without valid ad data")
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        webView = WebView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // Both overrides in WebClient return false, so links followed inside the page load in
            // this same WebView instead of being handed to another app.
            webViewClient = ClickOutLandingFragment.WebClient()
            articleConfig(CacheUtils.getInternalCacheDir(context, "webview"))
            loadUrl(adData.sponsoredArticleURL)
        }

        return webView
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    class WebClient : WebViewClient() {
        /**
         * The request-based overload exists only from Lollipop on, while the String overload
         * serves older versions.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean  = false
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false
    }
}
