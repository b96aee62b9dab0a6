/*
 * Shares one ExoPlayer among the items of a RecyclerView that uses a LinearLayoutManager. Whenever
 * scrolling is not being dragged, it picks the item with the largest visible fraction of its
 * height. The previous holder gives up the player, and the hand-off to a new PlayableTease holder
 * is posted 500 ms later. resume() and pause() only toggle playWhenReady, and release() frees the
 * player.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import kotlin.ranges.IntRange

class PlayerScrollListener(context: Context) : RecyclerView.OnScrollListener() {
    private val visRect = Rect()
    private val player: SimpleExoPlayer
    private var attachedView: PlayableTease? = null
    /**
     * attachedView is read when the runnable runs, not when it was posted.
     */
    private val playRunnable = Runnable { setPlayer(attachedView) }

    init {
        player = ExoUtils.buildExoPlayer(context, DefaultBandwidthMeter())
    }

    private fun setPlayer(view: PlayableTease?) {
        if (view != null) {
            view.setPlayer(player)
        }
    }

    fun resume() {
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun release() {
        if (attachedView != null) attachedView!!.relinquishPlayer()
        player.release()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        val llm = recyclerView.layoutManager as? LinearLayoutManager

        if (llm != null && newState != RecyclerView.SCROLL_STATE_DRAGGING) {
            var vp = llm.findFirstCompletelyVisibleItemPosition().let { IntRange(it, llm.findLastCompletelyVisibleItemPosition()) }
            // if we can't find one that is 100% visible then we simply find which one is most visible
            if (vp.first == RecyclerView.NO_POSITION) {
                // This fallback covers items taller than the viewport, where no item is completely
                // visible.
                vp = llm.findFirstVisibleItemPosition().let { IntRange(it, llm.findLastVisibleItemPosition()) }
            }
            // Find the best candidate based on highest percent of visibility
            var selectedPosition = RecyclerView.NO_POSITION
            var maxVis = 0f

            for (i in vp) {
                // NO_POSITION is -1, which appears when nothing is visible at all. The loop stops
                // then and nothing is selected.
                if (i == RecyclerView.NO_POSITION) break

                val iv = llm.findViewByPosition(i)!!
                iv.getGlobalVisibleRect(visRect)
                val height = visRect.height().toFloat()
                // For example, a 600 px item with 300 px on screen scores 0.5. Only a strictly
                // higher score replaces the current pick, so on a tie the earlier position wins.
                val thisVis = height / iv.height
                if (thisVis > maxVis) {
                    selectedPosition = i
                    maxVis = thisVis
                }
            }

            val vh = recyclerView.findViewHolderForAdapterPosition(selectedPosition)
            if (vh != attachedView) {
                attachedView?.run {
                    // This cancels a hand-off that is still pending, so a player is not given to a
                    // holder that has scrolled away.
                    view.removeCallbacks(playRunnable)
                }
                attachedView?.relinquishPlayer()
                attachedView = null
                if (vh != null && vh is PlayableTease) {
                    attachedView = vh
                    // If the selection changes within 500 ms, the callback is removed above before
                    // it can run.
                    vh.view.postDelayed(playRunnable, 500)
                }
            }
        }
    }

    interface PlayableTease {
        val view: View
        fun setPlayer(player: SimpleExoPlayer)
        fun relinquishPlayer()
    }
}
