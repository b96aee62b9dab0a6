/*
 * Shows pushed notification articles as a vertical list with date headers, a scrollable topic cell
 * and coloured side tabs, plus an optional settings menu item. setupRefreshableView builds the
 * item decorations and creates the converter and adapter from one shared set of stream extensions.
 * Those lateinit fields are set nowhere else, so it must run before onResume or
 * updateRefreshableData reads them, or Kotlin throws. updateRefreshableData then filters the
 * articles, converts them to stream data, weaves in date toppers and the topic scroller, and hands
 * the result to the adapter.
 */
package com.obdaro.android.mln.categoryviewer

import com.ixrotor.android.mln.streams.adapter.StreamData
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.SettingsActivity
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamConverter
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeaseViewHolder
import com.obdaro.android.mln.app.ui.stream.decorations.DateItemDecoration
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ChannelType
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration

import org.joda.time.DateTime

import timber.log.Timber

import kotlin.math.roundToInt

class NotificationStreamFragment : RefreshableSubcategoryBaseFragment() {

    /**
     * Lazy so getString runs only once the fragment has a context; the same string names the menu
     * item and identifies it when selected.
     */
    private val menuTitle by lazy { getString(R.string.notification_settings_menu) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The settings menu exists only when canCustomizeAlerts returns true for the push and
        // weather modules; the else branch turns it off explicitly.
        if (PushModule.canCustomizeAlerts(
                MobileLocalNews.getPushModule(),
                MobileLocalNews.getWeatherModule())) {
            setHasOptionsMenu(true)
        } else {
            setHasOptionsMenu(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every bound cell on each resume without reloading articles.
        streamAdapter.notifyDataSetChanged()
    }

    override fun getRefreshableViewLayoutId() = R.layout.fragment_notification_stream

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // The icon is tinted with the theme's invertible filter before the item is created.
        val drawable = requireContext().findDrawable(R.drawable.icon_menu_settings)
                .apply { colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter() }

        // The item gets no id, so onOptionsItemSelected can only recognise it by title.
        menu?.add(menuTitle)?.apply { icon = drawable;setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any item whose title differs falls through to the superclass.
        if (item?.title == menuTitle) {
            context?.startActivity(SettingsActivity.getLaunchIntent(requireContext()))
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun setupRefreshableView(view: RecyclerView) {
        // Despite its name this holds the divider decoration, or null if the drawable is missing;
        // filterNotNull below then skips it.
        val dividerHeight = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.notification_divider)?.let {
            DividerDecoration(it, requireContext().resources.getDimension(R.dimen.stream_divider_height).toInt())
        }

        // margin wil contain actual dimen from configuration
        var margin = resources.getDimension(R.dimen.stream_outer_padding)
        // puts space between tab cells at start and end
        val tabSpacer = MarginItemDecoration(
            MarginItemDecoration.Spec.newSpec(margin),
            MarginItemDecoration.Spec.newSpec(0f).withEnd(resources.getDimension(R.dimen.notification_stream_end))
        )

        // Decorations are added in this order, which is the order RecyclerView draws them.
        arrayOf(
            dividerHeight,
            tabSpacer,
            DateItemDecoration(),
            TabDecorations()
        ).filterNotNull().forEach { view.addItemDecoration(it) }

        val topicChannels = MobileLocalNews.getPushModule().pushManager.topicManager.allSubscriptions
        // The set-alerts tease is shown only when there is at least one topic subscription.
        val shouldShowSetAlerts = topicChannels.isNotEmpty()
        val shouldShowWeatherAlerts = MobileLocalNews.getWeatherModule().isWeatherAlertsEnabled()

        val extensions = StreamExtensionBuilder()
                .notificationTeaseCell(shouldShowSetAlerts, shouldShowWeatherAlerts)
                .scrollableCell()
                .dateTopper()
                .createExtensions()
        val tintColor = MobileLocalNews.getAppThemeTinter().color
        val tintHook = StreamTintHook(tintColor)

        // Converter and adapter share one extension set, so every stream data the converter
        // produces has a matching cell type in the adapter.
        converter = ContentStreamConverter(extensions)
        streamAdapter = StreamDataListAdapter(extensions).apply { addHook(tintHook) }

        view.adapter = streamAdapter
        view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    private lateinit var converter: ContentStreamConverter

    private lateinit var streamAdapter: StreamDataListAdapter

    /**
     * Falls back to UNKNOWN when either the subcategory or its type is null.
     */
    override fun getSubcatType() = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    override fun updateRefreshableData(data: MutableList<Article>) {
        // copy to new list
        val mutableList = data.toMutableList()

        val mySubscribedIds = MobileLocalNews.getPushModule().contentTopics
        // filter out non-weather articles from topics that are not subscribed to
        val unsubscribedArticles = data.filter { article ->
            article.pushInfo?.channelId?.let { channelId ->
                !PushManager.isMainTopic(channelId) && channelId !in mySubscribedIds && article.pushInfo?.channelType != ChannelType.WEATHER
            } ?: false
        }
        // removeAll matches by equality, so any duplicates of a dropped article go too.
        mutableList.removeAll(unsubscribedArticles)

        // convert articles into stream data
        val convertedData = mutableList.mapNotNull { converter.convert(it) }
        // make sure no data was dropped, happens with invalid click/display formats
        if (convertedData.size != mutableList.size)
            Timber.i("Dropping %d articles with un-renderable display formats or click actions (%d articles, %d stream data)",
                (mutableList.size - convertedData.size), mutableList.size, convertedData.size)
        // if we have populated articles but emtpy data list raise error
        if (convertedData.isEmpty() && mutableList.isNotEmpty())
            // The error is raised only when articles remained but none converted; an empty input
            // takes the else branch and sets an empty list.
            setError(EmptiableListContainer.ErrorType.CONTENT, false)
        else {
            // Null when the topic list is null or empty, which leaves the scroller out.
            val scrollableData = MobileLocalNews.getPushModule()
                .getTopicList(true)?.takeIf { it.isNotEmpty() }?.let { ScrollableData(it) }
            // Starts at tomorrow's midnight so the first dated item from today or earlier always
            // gets a topper; for example, an item published today at 10:00 has today 00:00 as its
            // day, which is before tomorrow 00:00.
            var lastDay = DateTime.now().withTimeAtStartOfDay().plusDays(1)
            // With no scroller to insert, the insertion is treated as already done.
            var firstTopperDone = scrollableData == null
            var topperCount = 0
            // add scroller and date toppers to data list
            val finalConvertedData = convertedData.fold(mutableListOf<StreamData>(), { acc, contentStreamData ->
                // if we have pub dates, inject date topper
                contentStreamData.contentData.pubEpoch?.let { pubEpoch ->
                    val itemDay = DateTime(pubEpoch).withTimeAtStartOfDay()
                    // if our item is older than the last day, we need to put a date topper there
                    if (itemDay.isBefore(lastDay)) {
                        // if we have scrollable cell, inject it before the second date topper
                        if (!firstTopperDone && topperCount > 0) {
                            // Placing the scroller only when a second topper is due puts it after
                            // the first day's group: items today, today, yesterday give topper, a,
                            // b, scroller, topper, c. If every item shares one day, no scroller is
                            // added.
                            firstTopperDone = true
                            acc.add(scrollableData!!)
                        }

                        // Each topper takes the guid of the first item of its day.
                        acc.add(DateTopperData(contentStreamData.contentData.guid, itemDay.millis))
                        topperCount++
                        lastDay = itemDay
                    }
                }

                // add data to list and proceed
                acc.add(contentStreamData)
                // Items without pubEpoch never trigger a topper, and an item dated later than its
                // predecessor gets none either, since only an earlier day passes isBefore.
                acc
            })

            streamAdapter.setData(finalConvertedData)
            // setData alone does not refresh the list, so a full refresh follows it.
            streamAdapter.notifyDataSetChanged()
        }
    }

    class TabDecorations : RecyclerView.ItemDecoration() {
        private fun View.getViewHolder(parent: RecyclerView) = parent.getChildViewHolder(this)
        /**
         * Only tease cells that carry a tab colour get a strip.
         */
        private fun shouldDecorateTab(holder: RecyclerView.ViewHolder) =
                holder is NotificationTeaseViewHolder && holder.tabColor != null

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            // Iterates the attached children only, not every adapter position.
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val holder = child.getViewHolder(parent)
                if (shouldDecorateTab(holder)) {
                    // draw tab colors if necessary
                    (holder as NotificationTeaseViewHolder).tabColor?.let {
                        ColorDrawable(it).apply {
                            val left = child.left
                            // Adding translationY keeps the strip aligned with a child that is
                            // being animated.
                            val top = child.top + child.translationY
                            val bottom = child.bottom + child.translationY
                            // The strip runs from x = 0 to the child's left edge, filling the
                            // space left of the cell.
                            setBounds(0, top.roundToInt(), left, bottom.roundToInt())
                        }.draw(c)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG: String = NotificationStreamFragment::class.java.simpleName
        /**
         * The key is built from the class's simple name.
         */
        private val EXTRA_URI = TAG + ".EXTRA_URI"

        @JvmStatic
        fun newInstance(uri : MlnUri) : NotificationStreamFragment =
                NotificationStreamFragment().apply {
                    // Starts from the base arguments, or an empty bundle if createArguments
                    // returns null, and also stores the uri under EXTRA_URI.
                    val args = SubcategoryBaseFragment.createArguments(uri) ?: Bundle()
                    args.putSerializable(EXTRA_URI, uri)
                    arguments = args
                }
    }

    /**
     * The logging tag is the same simple class name used for EXTRA_URI.
     */
    override fun getLoggingTag(): String = TAG

}
