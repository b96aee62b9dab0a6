/*
 * Builds Facebook Audience Network ad requests for one placement id and picks the request type by
 * page context. FACTORY turns a Facebook network config into an instance. As a side effect it
 * turns off video autoplay process-wide through AdSettings, and it repeats this on every
 * createNetwork call.
 */
package com.obdaro.android.mln.ads.mediation.facebook

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.facebook.ads.AdSettings
import com.google.common.base.MoreObjects

import kotlin.jvm.JvmField

import timber.log.Timber

class FacebookAdNetwork(val placementId: String) : AdNetwork.Stream, AdNetwork.MixedMode {

    companion object {
        @JvmField val FACTORY = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
                // Any other config type throws IllegalStateException through error, so the factory
                // must only be given Facebook configs.
                val facebookConfig = networkConfig as? AdNetworkConfig.Facebook
                        ?: error("Unable to create FacebookAdNetwork from $networkConfig")
                Timber.d("Configuring facebook settings (disable autoplay video ads)")
                AdSettings.setVideoAutoplay(false)
                AdSettings.setVideoAutoplayOnMobile(false)
                return FacebookAdNetwork(facebookConfig.placement)
            }
        }
    }

    /**
     * Null means this network offers no stream ad in that context; only front page and category
     * get one.
     */
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? = when (contextId) {
        ContextId.FRONT_PAGE, ContextId.CATEGORY -> FacebookStreamAdRequest(placementId)
        else -> null
    }

    /**
     * Only article pages get a mixed-mode request; every other context yields null.
     */
    override fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode? = when (contextId) {
        // TODO -- How do we differentiate between requests for mixed mode as opposed to for interstitial mode?
        ContextId.ARTICLE -> FacebookMixedAdRequest(placementId)
        else -> null
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("placementId", placementId)
                .toString()
    }
}
