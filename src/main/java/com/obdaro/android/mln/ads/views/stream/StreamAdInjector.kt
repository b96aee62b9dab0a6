/*
 * Injects ads into a RecyclerView stream by folding ad-state updates and view-holder attach
 * positions into one model. Each attached adapter position is sent both through the AdPlacer,
 * whose output becomes candidate placements, and as a scroll signal that starts a request when no
 * ad is in flight. When the model holds a filled ad and a pending position together, it emits a
 * PlaceAd action and drops back to Idle. The subscriber then inserts the ad and asks for the next
 * one. The insertion step checks bounds and guarded neighbours before it changes the adapter.
 */
package com.obdaro.android.mln.ads.views.stream

import android.support.v7.widget.RecyclerView

import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdRequest
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoTrackingHook
import com.google.common.base.MoreObjects
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.util.StreamDataUtils

import org.jetbrains.annotations.Contract

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

object StreamAdInjector {

    fun inject(adRequester: AdMediator<AdResponse.Stream>,
               recyclerView: RecyclerView,
               adPlacer: AdPlacer
    ): Subscription {
        // The adapter must already be attached and be StreamAdapter.Mutable, because ads are added
        // to its data. Otherwise this throws before anything is subscribed.
        val adapter = recyclerView.adapter as? StreamAdapter.Mutable
            ?: throw IllegalStateException(
                "Unable to inject ads into a RecyclerView without a StreamAdapter.Mutable adapter"
            )
        val context = recyclerView.context

        val nativoTracker = if (NativoAdNetwork.requiresTracker(adRequester)) {
            NativoTrackingHook(recyclerView)
        } else {
            null
        }
        // The hook is added only when the mediator needs Nativo tracking. The same instance is
        // later passed to placeAd, so tracking uses whatever was registered here.
        nativoTracker?.let(adapter::addHook)

        val adStateMachine = AdStateMachine(adRequester)

        Timber.d("Injecting ads with first = %s and minimum spacing = %s", adPlacer.initial, adPlacer.minSpacing)

        // publish shares one stream of attach events, so the placer and the scroll mapping see the
        // same positions from a single subscription.
        return Observable.merge(
            adStateMachine.observe().map { Inputs.AdUpdate(it) },
            OnViewHolderAttached.observe(recyclerView)
                .map { it.adapterPosition }
                .publish { positions ->
                    Observable.merge(
                        positions.compose(adPlacer).map { Inputs.PlacementUpdate(it) },
                        positions.map { Inputs.ScrollUpdate(it) }
                    )
                }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .scan(AdModel(
                adState = AdStateMachine.AdState.Idle,
                position = null,
                action = ViewAction.NoOp
            )) { model, inputs ->
                // every step starts without a pending action
                val idleModel = model.copy(action = ViewAction.NoOp)
                // For example, from Idle an attach gives ScrollUpdate, which yields Requesting
                // plus RequestAd. AdUpdate(Filled) with no stored position just records Filled. A
                // later PlacementUpdate(12) yields PlaceAd(12, ad) with state Idle and position
                // null.
                when (inputs) {
                    is Inputs.AdUpdate -> idleModel.withAdState(inputs.adState)
                    is Inputs.PlacementUpdate -> idleModel.withPosition(inputs.position)
                    is Inputs.ScrollUpdate -> idleModel.afterScroll()
                }
            }
            .map { it.action }
            .filter { it !is ViewAction.NoOp }
            .subscribe(
                { action ->
                    when (action) {
                        ViewAction.NoOp -> Unit
                        // The model only emits RequestAd from a scroll while Idle, so no
                        // scroll-driven request is sent while Requesting or Filled.
                        ViewAction.RequestAd -> adStateMachine.requestAd(context)
                        is ViewAction.PlaceAd -> {
                            placeAd(
                                adapter = adapter,
                                position = action.position,
                                ad = action.ad,
                                nativoTracker = nativoTracker
                            )
                            // After a placement the model is already Idle, so the next ad is
                            // fetched right away rather than waiting for a scroll.
                            adStateMachine.requestAd(context)
                        }
                    }
                },
                { adStateMachine.end() },
                { adStateMachine.end() }
            )
    }

    fun placeAd(
        adapter: StreamAdapter.Mutable,
        position: Int,
        ad: AdResponse.Stream,
        nativoTracker: NativoTrackingHook?
    ) {
        val adapterSize = adapter.itemCount

        // Positions outside 0 until itemCount are logged and dropped; for example, position 10 in
        // a 10-item adapter is dropped.
        if (position >= 0 && adapterSize > position) {
            if (isPositionGuarded(adapter, position)) {
                Timber.d("Ignoring placement request because insertion point is guarded")
            } else if (ad is NativoAdRequest.Response) {
                // A Nativo response without content is not inserted, but the tracking below still
                // runs.
                if (ad.nativoAd.isAdContentAvailable) {
                    insertAd(adapter, position, ad.getStreamData(true))
                } else {
                    Timber.i("Skipping nativo ad placement because ad contains no content")
                }
                if (null != nativoTracker) {
                    // The id is read after any insertion, so when the ad was inserted this is the
                    // ad's item; otherwise it is the existing item at that position.
                    val itemId = adapter.getItemId(position)
                    // The Long item id is narrowed to Int for the tracker.
                    nativoTracker.trackAd(itemId.toInt(), ad.nativoAd)
                }
            } else {
                insertAd(adapter, position, ad.getStreamData(true))
            }
        } else {
            Timber.d("Ignoring placement request to %d outside of adapter size %d", position, adapter.itemCount)
        }
    }

    /**
     * Insert an ad at the specified position
     *
     * @param adapter Our adapter
     * @param position The position within our adapter
     * @param ad the [StreamData] to be inserted
     */
    private fun insertAd(adapter: StreamAdapter.Mutable, position: Int, ad: StreamData) {
        Timber.i("Placing ad at position %d : %s", position, ad.javaClass.canonicalName)
        adapter.addData(position, ad)
        // addData only changes the data, so the RecyclerView learns of the new row through this
        // notification.
        adapter.notifyItemInserted(position)
    }

    /**
     * Insertion is refused if the item at the position guards its previous neighbour, or if the
     * item before guards its next one. At position 0 the previous lookup is -1, which gives null
     * and cannot guard.
     */
    private fun isPositionGuarded(adapter: StreamAdapter, position: Int): Boolean {
        val thisData = getStreamData(adapter, position)
        val previousData = getStreamData(adapter, position - 1)
        return thisData?.let { StreamDataUtils.getGuardingDirection(it) } == StreamData.Guardable.Direction.PREVIOUS ||
                previousData?.let { StreamDataUtils.getGuardingDirection(it) } == StreamData.Guardable.Direction.NEXT
    }

    private fun getStreamData(adapter: StreamAdapter, position: Int): StreamData? {
        val size = adapter.itemCount
        // An empty adapter or a negative position gives null instead of a cell.
        return if (size > 0 && position in 0..size) {
            adapter.getCell(position).data
        } else null

    }

    private sealed class Inputs {
        data class PlacementUpdate(val position: Int) : Inputs()
        data class ScrollUpdate(val binding: Int) : Inputs()
        data class AdUpdate(val adState: AdStateMachine.AdState) : Inputs()
    }

    /**
     * Holds the current ad state, the latest placement position not yet used, and the action this
     * scan step should emit.
     */
    private data class AdModel(
        val adState: AdStateMachine.AdState,
        val position: Int?,
        val action: ViewAction
    ) {
        @Contract(pure = true)
        fun withAdState(state: AdStateMachine.AdState): AdModel {
            // If the new state is Filled and a position is waiting, the ad is placed at once;
            // otherwise only the state is stored.
            return copyWithPlacement(state, position) ?: copy(adState = state)
        }

        @Contract(pure = true)
        fun withPosition(position: Int): AdModel {
            // If an ad is already Filled, the new position places it immediately; otherwise the
            // position is kept for when an ad arrives.
            return copyWithPlacement(adState, position) ?: copy(position = position)
        }

        @Contract(pure = true)
        fun afterScroll(): AdModel {
            return if (adState != AdStateMachine.AdState.Idle) {
                this
            } else {
                copy(
                    adState = AdStateMachine.AdState.Requesting,
                    action = ViewAction.RequestAd
                )
            }
        }

        private fun copyWithPlacement(adState: AdStateMachine.AdState
                              , placement: Int?): AdModel? {
            // Both a filled ad and a position are needed. Clearing the position ensures each
            // placement is used at most once.
            return if (adState is AdStateMachine.AdState.Filled && placement != null) {
                copy(
                    adState = AdStateMachine.AdState.Idle,
                    position = null,
                    action = ViewAction.PlaceAd(placement, adState.ad)
                )
            } else null
        }
    }

    private sealed class ViewAction {
        object NoOp : ViewAction()
        object RequestAd : ViewAction()
        data class PlaceAd(
            val position: Int,
            val ad: AdResponse.Stream
        ) : ViewAction()

        /**
         * PlaceAd keeps the data-class output with its fields, while the objects print through
         * Guava's helper as their simple class name with empty braces.
         */
        override fun toString(): String = when(this) {
            is PlaceAd -> super.toString()
            else -> MoreObjects.toStringHelper(this).toString()
        }
    }
}
