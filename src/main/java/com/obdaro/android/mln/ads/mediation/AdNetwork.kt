package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId

interface AdNetwork {
    interface AppOpen : AdNetwork {
        fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?) : AdRequest.AppOpen?
    }

    interface Stream : AdNetwork {
        fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?) : AdRequest.Stream?
    }

    interface Banner : AdNetwork {
        fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?) : AdRequest.Banner?
    }

    interface MixedMode : AdNetwork {
        fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?) : AdRequest.MixedMode?
    }

    interface Related : AdNetwork {
        fun createRelatedRequest(contextId: ContextId, param: AdNetworkParameter?) : AdRequest.Related?
    }

    interface Video : AdNetwork {
        fun createVideoRequest(contextId: ContextId, param: AdNetworkParameter?) : AdRequest.Video?
    }
}
