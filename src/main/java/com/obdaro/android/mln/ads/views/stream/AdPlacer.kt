/*
 * Turns a stream of list positions into rising ad slot positions that start at initial and repeat
 * every minSpacing + 1 items. create returns null unless the IN_STREAM placement config is a
 * Stream config.
 */
package com.obdaro.android.mln.ads.views.stream

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import rx.Observable

class AdPlacer(val initial: Int, val minSpacing: Int) : Observable.Transformer<Int, Int> {

    companion object {
        fun create(adConfig: AdConfiguration, contextId: ContextId): AdPlacer? {
            return adConfig.getPlacement(contextId, PlacementId.IN_STREAM).let {
                (it as? PlacementConfig.Stream)?.let { config ->
                    AdPlacer(config.firstPlacement, config.minimumSpacing)
                }
            }
        }
    }

    override fun call(position: Observable<Int>?): Observable<Int> = position!!
            // moves each position to the next slot after it that lines up with the ad spacing
            .map {
                val i = minSpacing + 1
                // With initial 3 and minSpacing 4, i is 5. Position 6 gives mod 2 and slot 8.
                // Position 8 gives mod 5 and slot 13, so a position already on a slot moves to the
                // next one.
                val mod = (i - (it - initial + i) % i)
                maxOf(it + mod, initial)
            }
            .scan(Math::max)
            .distinct()
}
