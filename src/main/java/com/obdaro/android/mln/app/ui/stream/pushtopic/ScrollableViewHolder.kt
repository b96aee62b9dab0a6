/*
 * Shows push topic cards as a horizontal scrolling list inside one stream item, with a see-all
 * link that opens PushCustomizationActivity for topics. The presenter passes the topic list to
 * setData, which builds a StreamDataListAdapter with push-topic-card extensions and attaches it
 * with a horizontal LinearLayoutManager. The constructor does the one-time view setup: card
 * spacing, the theme color for the suggested-topics label, and the click handling. Factory
 * inflates the layout for the stream adapter.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration

class ScrollableViewHolder(itemView: View) : PresentableViewHolder<ScrollablePresenter.View, ScrollablePresenter>(itemView), ScrollablePresenter.View, MarginItemDecoration.Augmentor {

    /**
     * Each lookup goes through requireView at the bottom of the file, so a layout that lacks the
     * id, or holds a different view type there, fails when the holder is built rather than later.
     */
    private val recyclerView: RecyclerView = itemView.requireView(R.id.recycler_view)
    private val suggestedTextView: TextView = itemView.requireView(R.id.additional_topics)
    private val seeAllTextView: TextView = itemView.requireView(R.id.see_all)

    private var streamAdapter: StreamDataListAdapter? = null

    init {

        val space = context.resources.getDimension(R.dimen.push_topics_card_spacing)
        // The first spec comes from the card spacing dimension, which getDimension returns in
        // pixels; the second spec is a fixed value.
        recyclerView.addItemDecoration(MarginItemDecoration(MarginItemDecoration.Spec.newSpec(space), MarginItemDecoration.Spec.newSpec(10f)))
        suggestedTextView.setTextColor(MobileLocalNews.getAppThemeTinter().color)
        seeAllTextView.setOnClickListener { navigate() }
    }

    private fun navigate() {
        val intent = PushCustomizationActivity.getLaunchIntent(context, PushCustomizationActivity.PushType.TOPIC)
        context.startActivity(intent)
    }


    /**
     * Every call replaces the adapter and the layout manager, so earlier rows are dropped, not
     * merged. Because reverseLayout is false, the cards run in list order from left to right.
     */
    override fun setData(dataList: List<PushTopicData>) {
        val extensions = StreamExtensionBuilder().pushTopicCard(true).createExtensions()
        streamAdapter = StreamDataListAdapter(extensions)
        streamAdapter?.setData(dataList)
        streamAdapter?.notifyDataSetChanged()
        recyclerView.adapter = streamAdapter
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun detach() {

    }

    class Factory() : ViewHolderFactory<ScrollableViewHolder> {

        override fun createViewHolder(parent: ViewGroup): ScrollableViewHolder {
           return ScrollableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_scrollable_viewholder, parent, false))
        }

        override fun getViewHolderType(): Class<ScrollableViewHolder> {
            return ScrollableViewHolder::class.java
        }

    }

    /**
     * Zeroes the top, left and right of the Rect it is given and leaves the bottom untouched.
     */
    override fun onAugmentMargins(outRect: Rect) {
        outRect.top = 0
        outRect.right = 0
        outRect.left = 0
    }

}

// Throws if the view is missing or of another type.
private inline fun <reified T : View> View.requireView(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
