/*
 * Models one ad network's four ad formats as a sealed hierarchy that shares impression and click
 * reporting. Each subclass fixes its MlnAdType and supplies an id and a tracker. Its onClick
 * passes a URL to the shared onInteraction, which reports the click and then opens that URL.
 * Nothing here calls onImpression, so the display code must call it.
 */
package com.obdaro.android.mln.ads.networks.mln

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

sealed class MlnAd(val type: MlnAdType) {
    abstract val id: String
    val debugId
        get() = "Mln/${type.id}/$id"

    protected abstract val tracker: MlnAdTracker

    fun onImpression() = tracker.sendImpression()

    /**
     * The click is sent before the URL is checked, so it is reported even when the URL is null or
     * no activity can view it. The intent is pinned to the first activity that
     * queryIntentActivities returns, so the system never shows a chooser.
     */
    protected fun onInteraction(context: Context, launchUrl: String?) {
        tracker.sendClick()
        launchUrl?.let {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            val activitiesThatCanHandleViewing = context.packageManager.queryIntentActivities(view, 0)
            activitiesThatCanHandleViewing.getOrNull(0)?.let { info ->
                view.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                Timber.d("Launching MlnAd Interaction for url %s", it)
                context.startActivity(view)
            } ?: Timber.d("Unable to find activity that handles web view intents")
        } ?: Timber.d("Ignoring interaction for null url")
    }

    data class Box(
            override val id: String,
            override val tracker: MlnAdTracker,
            private val clickUrl: String,
            val imageUrl: String) : MlnAd(MlnAdType.MOBILE_FRONT_BOX) {
        fun onClick(context: Context) = onInteraction(context, clickUrl)
    }

    data class Banner(
            override val id: String,
            override val tracker: MlnAdTracker,
            private val clickUrl: String?,
            val htmlContent: String,
            private val isFront: Boolean) : MlnAd(if (isFront) MlnAdType.MOBILE_FRONT_BANNER else MlnAdType.RETINA_BANNER) {
        /**
         * The ad's own clickUrl wins, and interactionUrl is used only when clickUrl is null.
         */
        fun onClick(context: Context, interactionUrl: String) = onInteraction(context, clickUrl ?: interactionUrl)
    }

    data class Feed(
            override val id: String,
            override val tracker: MlnAdTracker,
            private val clickUrl: String,
            val title: String,
            val content: String,
            val imageUrl: String) : MlnAd(MlnAdType.FEED) {
        fun onClick(context: Context) = onInteraction(context, clickUrl)
    }

    data class Open(
            override val id: String,
            override val tracker: MlnAdTracker,
            private val clickUrl: String,
            val callToAction: String,
            val imageUrl: String) : MlnAd(MlnAdType.MOBILE_OPEN) {
        fun onClick(context: Context) = onInteraction(context, clickUrl)
    }

}
