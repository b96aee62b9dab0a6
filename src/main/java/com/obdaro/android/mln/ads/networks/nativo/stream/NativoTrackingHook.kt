/*
 * Attaches Nativo impression tracking to stream rows. Callers register an ad under a cell id with
 * trackAd. On each bind, the row's adapter item id is looked up in that table, and when an ad is
 * found, the tracker starts placement tracking on the row's view. Attach, remove and creation
 * callbacks are passed to a SimpleHook unchanged.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter
import net.sydalor.sdk.NativoAdData
import net.sydalor.sdk.NativoTracker

// Starts Nativo placement tracking on bound views whose item id was registered through trackAd.
class NativoTrackingHook(recyclerView: RecyclerView) : HookableAdapter.AdapterHook<RecyclerView.ViewHolder> {
    private val simpleHook = HookableAdapter.SimpleHook<RecyclerView.ViewHolder>()

    private val tracker = NativoTracker(recyclerView)

    private val trackingSlots = SparseArray<NativoAdData>()

    fun trackAd(cellId: Int, ad: NativoAdData) {
        // Registering the same cellId again replaces the earlier ad. Entries are never removed
        // here.
        trackingSlots.put(cellId, ad)
    }

    override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder, position: Int) {
        // The Long item id is narrowed to Int, so the keys given to trackAd must equal the Int
        // form of the adapter's item ids.
        val id = adapter.getItemId(position).toInt()
        val ad = trackingSlots[id]
        // Runs on every bind of a registered item, including rebinds after scrolling. Rows with no
        // registered ad are skipped.
        ad?.also { tracker.startAdPlacementTrackingOnView(holder.itemView, it) }
    }

    override fun onHookAttached(adapter: HookableAdapter<RecyclerView.ViewHolder>) {
        simpleHook.onHookAttached(adapter)
    }

    override fun onHookRemoved(adapter: HookableAdapter<RecyclerView.ViewHolder>) {
        simpleHook.onHookRemoved(adapter)
    }

    override fun onViewHolderCreated(adapter: HookableAdapter<RecyclerView.ViewHolder>, holder: RecyclerView.ViewHolder) {
        simpleHook.onViewHolderCreated(adapter, holder)
    }

}
