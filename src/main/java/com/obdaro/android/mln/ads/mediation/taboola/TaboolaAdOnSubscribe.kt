/*
 * Loads a Taboola widget as an RxJava observable that emits the widget once it has loaded content.
 * It completes empty when loading fails or the context is gone. fromConfig copies the config
 * fields into the subscribe action, fixes the threads and adds a five-second timeout. On
 * subscribe, the widget is created, configured and given a listener before fetchContent is called.
 * A ConsumableHolder decides who owns the widget: the first caller to take it either emits it or
 * destroys it, and every later take finds nothing.
 */
package com.obdaro.android.mln.ads.mediation.taboola

import android.content.Context
import android.view.ViewGroup
import com.obdaro.ads.config.AdNetworkConfig
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.cyratra.android.TaboolaWidget
import com.cyratra.android.listeners.MediationEventListener
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add
import rx.observers.SafeSubscriber
import timber.log.Timber
import java.util.concurrent.TimeUnit

internal class TaboolaAdOnSubscribe(context: Context, private val publisher: String,
                                    private val mode: String, private val placement: String,
                                    private val pageType: String, private val targetType: String,
                                    private val pageUrl: String, private val pageId: String) : Observable.OnSubscribe<TaboolaWidget> {

    private val contextRef: Context? by WeakRef(context)


    override fun call(subscriber: Subscriber<in TaboolaWidget>) {
        // The wrapper allows only one terminal event and unsubscribes after completion, which
        // fires the destroy action registered below.
        val safeSub = SafeSubscriber(subscriber)
        val context = contextRef ?: run {
            // the context is gone, so there is nothing to show
            safeSub.onCompleted()
            return
        }
        val taboolaWidget = TaboolaWidget(context)
        taboolaWidget.apply {
            publisher = this@TaboolaAdOnSubscribe.publisher
            mode = this@TaboolaAdOnSubscribe.mode
            placement = this@TaboolaAdOnSubscribe.placement
            pageType = this@TaboolaAdOnSubscribe.pageType
            targetType = this@TaboolaAdOnSubscribe.targetType
            pageUrl = this@TaboolaAdOnSubscribe.pageUrl
            pageId = this@TaboolaAdOnSubscribe.pageId

            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(15)
                rightMargin = dp(15)
            }
            isAutoResizeHeight = false
            isInterceptScroll = false

            val consumable = ConsumableHolder(taboolaWidget)
            // A timeout or unsubscribe before either callback destroys the widget that was not
            // handed out.
            safeSub.add { consumable.destroy() }
            mediationEventListener = object : MediationEventListener {
                override fun onAdClicked() {}
                override fun onAdLeftApplication() {}
                override fun onAdOpened() {}
                override fun onAdClosed() {}
                override fun onAdFailedToLoad(reason: String?) {
                    consumable.destroy()
                    Timber.d("Taboola request didn't fill with reason %s", reason)
                    safeSub.onCompleted()
                }

                override fun onAdLoaded() {
                    // Taking the widget here empties the holder, so the unsubscribe that follows
                    // onCompleted destroys nothing and the subscriber keeps a live widget. If a
                    // timeout or unsubscribe already emptied the holder, only an error is logged.
                    consumable.consume()?.let {
                        safeSub.onNext(it)
                        safeSub.onCompleted()
                    } ?: Timber.e("onAdLoaded but adview was already consumed (isUnsubscribed=%B)", safeSub.isUnsubscribed)
                }
            }

            Timber.v("Requesting taboola ad for $pageUrl ($pageId)")
            fetchContent()
        }
    }

    private class ConsumableHolder(private var adView: TaboolaWidget?) {
        /**
         * Returns the current widget and clears the field, so at most one caller ever receives it.
         */
        fun consume(): TaboolaWidget? = adView.also {
            adView = null
        }

        fun destroy() {
            consume()?.destroy()

        }
    }

    companion object {
        fun fromConfig(context: Context, config: AdNetworkConfig.Taboola, pageUrl: String, pageId: String): Observable<TaboolaWidget> {
            // Subscribing on the main thread keeps widget creation and listener setup there.
            // Unsubscribing on the main thread keeps the destroy action there too, including the
            // destroy a timeout triggers.
            return Observable.create(TaboolaAdOnSubscribe(context, config.publisher, config.mode,
                    config.placement, config.pageType, config.targetType, pageUrl, pageId))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(AndroidSchedulers.mainThread())
                    .timeout(5, TimeUnit.SECONDS)
        }
    }
}
