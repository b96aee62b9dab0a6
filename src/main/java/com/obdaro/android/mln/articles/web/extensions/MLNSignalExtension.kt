/*
 * Claims every link in the mlnsignal scheme and dispatches it to the receiver by host. Links in
 * other schemes return false, so other extensions or the WebView can handle them. A missing or
 * unparsable value drops a height or navigate signal, turns into index 0 for open, and into empty
 * strings for event.
 */
package com.obdaro.android.mln.articles.web.extensions

import android.net.Uri
import android.webkit.WebView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenAudio
import com.obdaro.android.mln.web.signals.SignalReceiver
import timber.log.Timber

/**
 * Turns the page's mlnsignal: links into signals for the receiver:
 * mlnsignal:ready, mlnsignal:height?value=H, mlnsignal:navigate?url=U,
 * mlnsignal:open?type=audio&index=I and mlnsignal:event?category=C&action=A&label=L.
 */
class MLNSignalExtension(receiver: SignalReceiver) : ExtensibleWebClient.Extension {
    /**
     * Held weakly, so the page does not keep the receiver alive. Once the receiver is gone,
     * signals are still consumed but ignored.
     */
    private val receiverRef by WeakRef(receiver)

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!url.startsWith("$SCHEME:")) return false
        val receiver = receiverRef ?: return true
        val signal = Uri.parse(url.replaceFirst("$SCHEME:", "$SCHEME://"))
        when (signal.host) {
            "ready" -> receiver.onReadySignal()
            "height" -> signal.getQueryParameter("value")?.toFloatOrNull()?.let { receiver.onHeightChangeSignal(it) }
            "navigate" -> signal.getQueryParameter("url")?.let { receiver.onNavigationSignal(NavigationSignal(it)) }
            "open" -> if (signal.getQueryParameter("type") == "audio") {
                // A missing or non-integer index opens audio at 0.
                receiver.onOpenSignal(OpenAudio(signal.getQueryParameter("index")?.toIntOrNull() ?: 0))
            }
            "event" -> receiver.onAppEventSignal(AppEventSignal(signal.getQueryParameter("category").orEmpty(),
                    signal.getQueryParameter("action").orEmpty(), signal.getQueryParameter("label").orEmpty()))
            else -> Timber.w("Unknown page signal %s", url)
        }
        // Returns true even for unknown hosts, so the WebView never tries to load an mlnsignal
        // link.
        return true
    }

    companion object {
        const val SCHEME = "mlnsignal"
    }
}
