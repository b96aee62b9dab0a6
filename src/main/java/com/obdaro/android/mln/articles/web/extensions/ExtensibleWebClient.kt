package com.obdaro.android.mln.articles.web.extensions

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A web client whose extensions may each take over the links the page loads.
 */
open class ExtensibleWebClient : WebViewClient() {
    interface Extension {
        /** true when the extension handled the link */
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    }

    /**
     * Asked in the order they were added.
     */
    private val extensions = mutableListOf<Extension>()

    fun addExtension(extension: Extension) {
        extensions.add(extension)
    }

    /**
     * any() stops at the first extension that returns true, so later ones aren't asked. With none
     * true, the WebView loads the link itself.
     */
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            extensions.any { it.shouldOverrideUrlLoading(view, url) }
}
