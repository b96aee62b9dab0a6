/*
 * Shows the landing page of one sponsored ad. newFragment packs a serializable NativoAdData into
 * the arguments. onCreate unpacks it and fails without it. onCreateView binds the title, author
 * and preview image and points the web view at the sponsored article. onDestroyView destroys the
 * web view and drops it.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.obdaro.android.mln.R
import com.obdaro.android.tools.data.CacheUtils
import com.squareup.picasso.Picasso
import net.sydalor.sdk.NativoAdData

/**
 * The landing page of a native sponsored ad: its title, sponsor and picture over the sponsored
 * article, which loads in the page's web view.
 */
class NativoLandingFragment : Fragment() {

    companion object {
        /**
         * Prefixed with the canonical class name so the key cannot clash with other entries in the
         * arguments bundle.
         */
        private val EXTRA_AD_DATA = NativoLandingFragment::class.java.canonicalName + ".EXTRA_AD_DATA"

        @JvmStatic
        fun newFragment(adData: NativoAdData) = NativoLandingFragment().apply {
            arguments = Bundle().apply { putSerializable(EXTRA_AD_DATA, adData) }
        }
    }

    private lateinit var adData: NativoAdData
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the arguments are missing or hold some other type, for example when the
        // fragment was built with the plain constructor instead of newFragment.
        adData = arguments?.getSerializable(EXTRA_AD_DATA) as? NativoAdData
                ?: throw IllegalStateException("Unable to create native landing page without valid ad data")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_nativo_landing, container, false)
        view.findView<TextView>(R.id.title).text = adData.title
        view.findView<TextView>(R.id.author).bindOrHide(adData.authorName) { text = getString(R.string.nativo_author_string, it) }
        view.findView<ImageView>(R.id.image).bindOrHide(adData.previewImageURL) { Picasso.get().load(it).into(this) }
        webView = view.findView<WebView>(R.id.web_view).apply {
            // Setting a WebViewClient makes links open inside this web view instead of being
            // handed to another app.
            webViewClient = WebViewClient()
            articleConfig(CacheUtils.getInternalCacheDir(context, CacheUtils.WEBVIEW))
            // A null article url leaves the web view blank.
            adData.sponsoredArticleURL?.let { loadUrl(it) }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view on the back stack, so the destroyed web view is
        // released and not kept in the field.
        webView?.destroy()
        webView = null
    }
}
