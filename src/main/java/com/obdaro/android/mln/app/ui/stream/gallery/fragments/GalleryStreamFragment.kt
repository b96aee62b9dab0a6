/*
 * Shows a subcategory's articles as a vertical list of image cells, each article led by a header
 * cell, inside a refreshable RecyclerView. setupRefreshableView builds the decorations, adapter,
 * scroll listener and ad mediator and placer, so it must run before updateRefreshableData, which
 * uses them. updateRefreshableData turns the article list into cells, may put a push topic cell
 * first, then hands the list to the adapter and starts ad injection. The share menu item follows
 * the showShare flag, which the idle-scroll listener and the first content load both set from the
 * cell at the top of the list.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.fragments

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.views.stream.AdPlacer
import com.obdaro.android.mln.ads.views.stream.StreamAdInjector
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import rx.Subscription

class GalleryStreamFragment : RefreshableSubcategoryBaseFragment() {

    companion object {

        private val TAG = GalleryStreamFragment::class.java.simpleName
        /**
         * Both keys are prefixed with TAG so they stay distinct from any keys that createArguments
         * already put in the bundle.
         */
        private val EXTRA_FOR_SUBCAT = "$TAG.EXTRA_FOR_SUBCAT"
        private val EXTRA_URI = "$TAG.EXTRA_URI"

        @JvmStatic
        fun newInstance(
            uri: MlnUri,
            forSubcategory: Boolean = true
        ): GalleryStreamFragment {
            // The base subcategory arguments are used when createArguments returns them; otherwise
            // an empty Bundle is used. The URI and the subcategory flag are then added on top.
            return GalleryStreamFragment().apply {
                arguments = (SubcategoryBaseFragment.createArguments(uri) ?: Bundle()).apply {
                    putSerializable(EXTRA_URI, uri)
                    putBoolean(EXTRA_FOR_SUBCAT, forSubcategory)
                }
            }
        }
    }

    /**
     * Assigned in setupRefreshableView and read in updateRefreshableData, which would throw if
     * called before setup.
     */
    private lateinit var adMediator: AdMediator<AdResponse.Stream>
    /**
     * Stays null when the in-stream placement config is not a Stream config; in that case no ads
     * are injected.
     */
    private var adPlacer: AdPlacer? = null
    /**
     * Holds the current ad injection. It is replaced on every data update and cleared in
     * onDestroyView.
     */
    private var adInjectSubscription: Subscription? = null

    //Set at create time
    private lateinit var uri: MlnUri

    private lateinit var streamAdapter: StreamDataListAdapter
    /**
     * When true, every article is shown even if the URI has an article filter. When false and a
     * filter exists, only the matching articles are kept.
     */
    private var openSubcat = true

    /**
     * The options menu is invalidated only when the value really changes, and only if the context
     * is an Activity. Repeated equal assignments from the scroll listener therefore cost nothing.
     */
    private var showShare by object : ObservableProperty<Boolean>(true) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                (context as? Activity)?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Restricts the initial scroll, the event recording and the share check to the first data
     * update after onCreate.
     */
    private var firstContentLoad = true

    /**
     * Shares the data of the first visible cell. It does nothing when the list is empty, when that
     * cell is not Shareable or has no share data, or when the fragment is detached.
     */
    fun launchShareNavigation() {
        if (refreshableView.adapter.itemCount > 0) {
            val layoutManager = refreshableView.layoutManager as LinearLayoutManager
            val idx = layoutManager.findFirstVisibleItemPosition()
            val data = (refreshableView.adapter as StreamAdapter).getCell(idx).data as StreamData
            val share = (data as? Shareable)?.shareData
            val context = context
            if (share != null && context != null) {
                startActivity(MlnUriIntents.shareIntent(context, share))
            }
        }
    }

    fun showShare() = showShare

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.image_gallery_menu, menu)
        AppThemeTinter.colorizeMenu(menu, Color.WHITE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> launchShareNavigation()
            // Even after handling share or home here, the result still comes from the superclass.
            android.R.id.home -> activity?.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            (activity as? AppCompatActivity)?.supportActionBar?.show()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An options menu, and so this share item, exists only when the host is a
        // ViewCategoryActivity.
        if (activity is ViewCategoryActivity) {
            setHasOptionsMenu(true)
        }

        firstContentLoad = true

        // A missing or non-MlnUri argument fails fast here, because most later steps read uri.
        uri = arguments?.getSerializable(EXTRA_URI) as? MlnUri
            ?: throw IllegalStateException("Must specify URI for gallery stream fragment")

        // If arguments is null this defaults to true; if the key is missing, Bundle.getBoolean
        // returns false.
        openSubcat = arguments?.getBoolean(EXTRA_FOR_SUBCAT) ?: true

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the idle-scroll listener and stops ad injection, since both refer to the view
        // being destroyed.
        refreshableView.clearOnScrollListeners()
        adInjectSubscription?.unsubscribe()
        adInjectSubscription = null
    }

    override fun getLoggingTag() = TAG

    /**
     * Falls back to UNKNOWN when no subcategory is set.
     */
    override fun getSubcatType(): SubcategoryType = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    override fun getRefreshableViewLayoutId(): Int = R.layout.fragment_gallery_stream

    override fun setupRefreshableView(view: RecyclerView) {

        /* Custom decorations */

        val innerPadding = resources.getDimension(R.dimen.stream_inner_padding)
        val outerPadding = resources.getDimension(R.dimen.stream_outer_padding)
        val cellMargins = MarginItemDecoration(
            MarginItemDecoration.Spec.newSpec(0f),
            MarginItemDecoration.Spec.newSpec(outerPadding).withMid(innerPadding)
        )
        view.addItemDecoration(cellMargins)

        /* Divider decorations between items */
        val insetStart = resources.getDimension(R.dimen.gallery_divider_inset).toInt()
        val dividerHeight = resources.getDimension(R.dimen.stream_divider_height).toInt()
        val divider = DividerDecoration(ColorDrawable(Color.parseColor("#38FFFFFF")), dividerHeight, insetStart)
        view.addItemDecoration(divider)


        /* Add extra top and bottom padding when in gallery activity */
        if (activity is GalleryActivity) {
            val padding = Math.round(resources.getDimension(R.dimen.video_scroll_padding))
            // The padding goes on refreshableView only when hosted by GalleryActivity.
            refreshableView.setPadding(0, padding, 0, padding)
        }

        /* DataView Adapter */
        streamAdapter = StreamDataListAdapter(
            StreamExtensionBuilder()
                .subscriptionCell(true)
                .imageCell()
                .headerCell()
                .streamAds(true)
                .createExtensions()
        ).apply {
            // Cells are tinted with the app theme tinter's color.
            addHook(StreamTintHook(MobileLocalNews.getAppThemeTinter().color))
        }
        view.apply {
            isNestedScrollingEnabled = false
            adapter = streamAdapter
            layoutManager = LinearLayoutManager(this@GalleryStreamFragment.context, LinearLayoutManager.VERTICAL, false)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Runs only when scrolling stops. The bounds check skips a -1 or out-of-range
                    // position. A Shareable cell with share data turns share on; any other cell,
                    // such as a push topic cell, turns it off.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val manager = layoutManager as LinearLayoutManager
                        val idx = manager.findFirstVisibleItemPosition()
                        if (idx >= 0 && idx < refreshableView.adapter.itemCount) {
                            val data = (refreshableView.adapter as StreamAdapter).getCell(idx).data as StreamData
                            showShare = (data as? Shareable)?.shareData != null
                        }
                    }
                }
            })
        }

        /* Stream ads */
        val adModule = MobileLocalNews.getAdModule()
        // Ad targeting uses the current subcategory plus the detected location.
        adMediator = adModule.manager.createStreamMediator(
            ContextId.CATEGORY,
            AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation())
        )
        adPlacer = (adModule.config.getPlacement(ContextId.CATEGORY, PlacementId.IN_STREAM) as? PlacementConfig.Stream)?.let {
            AdPlacer(it.firstPlacement, it.minimumSpacing)
        }
    }

    override fun updateRefreshableData(dataList: List<Article>) {
        // Rotates the list so the first article matching the filter comes first. For example, with
        // [A,B,C,D] and a filter matching only C, the index is 2 and the result is [C,D,A,B]. With
        // no filter, or no match (indexOfFirst gives -1, coerced to 0), the order is kept.
        val urlFilterIdx = uri.articleFilter?.let { filter -> dataList.indexOfFirst { filter.call(it) }.coerceAtLeast(0) } ?: 0
        val prioritizedData = dataList.drop(urlFilterIdx) + dataList.take(urlFilterIdx)

        // Each non-null article becomes one header cell carrying its image count, followed by one
        // cell per image; an article with 3 images yields 4 cells. In show-all mode only the first
        // header gets false as its third argument; in filter mode every header gets false.
        val galleryData = (when {
            uri.articleFilter == null || openSubcat -> //No filter or subcat mode, show everything
                prioritizedData.asSequence().filterNotNull().withIndex().flatMap { (cellIndex, art) ->
                    val share = Articles.getShareData(art)
                    val images: MutableList<StreamData> =
                        art.getMedia(MediaItem.MediaType.IMAGE).mapTo(ArrayList())
                        { media ->
                            GalleryImageData.newInstance(media.entry, art.clickAction.contentUri, share)
                        }
                    images.add(0, GalleryHeaderCellData.newInstance(art, images.size, cellIndex != 0))
                    images.asSequence()
                }
            else -> { //Trim off the front if there's a filter and we're not in subcat mode
                prioritizedData.asSequence()
                    .filterNotNull()
                    .filter { uri.articleFilter!!.call(it) }.flatMap { art ->
                        val share = Articles.getShareData(art)
                        val images: MutableList<StreamData> =
                            art.getMedia(MediaItem.MediaType.IMAGE).mapTo(ArrayList()) { media ->
                                GalleryImageData.newInstance(media.entry, art.clickAction.contentUri, share)
                            }
                        images.add(0, GalleryHeaderCellData.newInstance(art, images.size, false))
                        images.asSequence()
                    }
            }
        }).toMutableList()

        // Every non-null article yields at least a header. So an empty result with input present
        // means all articles were null or none matched the filter, and that is shown as a content
        // error.
        if (galleryData.isEmpty() && prioritizedData.isNotEmpty()) {
            setError(EmptiableListContainer.ErrorType.CONTENT, true)
        } else {
            //Prepend a push topic cell when the subcategory's channel is tracked
            val module = MobileLocalNews.getPushModule()
            val manager = module.pushManager.topicManager
            val channelId = subcategory.pushInfo?.channelId
            // The push topic cell is added only if push is supported by both app and device, the
            // subcategory has a channel id that is being tracked, and its subscription channel is
            // a TopicChannel. It shifts every later index by one.
            if (module.doesAppSupportPush() && module.doesDeviceSupportPush() && channelId != null
                && manager.isTrackingChannel(channelId)
            ) {
                val sub = manager.getSubscription(channelId)
                val chan = sub?.channel as? TopicChannel
                chan?.let { galleryData.add(0, PushTopicData.newInstance(it)) }
            }
        }

        streamAdapter.setData(galleryData)
        streamAdapter.notifyDataSetChanged()

        // The previous injection is cancelled before a new one starts on the freshly set data, so
        // at most one stays active.
        adInjectSubscription?.unsubscribe()
        adInjectSubscription = adPlacer?.let { StreamAdInjector.inject(adMediator, refreshableView, it) }

        if (firstContentLoad) {
            firstContentLoad = false
            // Because the list was rotated, the first matching article is also the first article
            // shown.
            val filteredFirst = uri.articleFilter?.let { filter ->
                prioritizedData.firstOrNull { filter.call(it) }
            }
            // idx stays null, meaning no scroll, when there is no filter match. If an article
            // matched but its image cell is not found, idx falls back to 0.
            var idx: Int? = null
            var url = null as String?
            if (filteredFirst != null) {
                uri.mediaFilter?.getMedia(filteredFirst)?.firstOrNull()?.entry?.let { entry ->
                    url = entry.url
                    // The search window starts at the matched article's header and ends before the
                    // next article's header. For example, in [push, H(A), I1, I2, H(B)], when I2
                    // has the entry's URL, idx becomes 3.
                    galleryData.withIndex()
                        .dropWhile { (_, data) ->
                            data !is GalleryHeaderCellData || data.guid != filteredFirst.guid
                        }.takeWhile { (_, cell) ->
                            cell !is GalleryHeaderCellData || cell.guid == filteredFirst.guid
                        }.find { (_, cell) ->
                            cell is GalleryImageData && cell.url == entry.url
                        }?.let { (index) ->
                            idx = index
                        }
                }
                idx = idx ?: 0
            }

            // The event label is the article title, or else the media URL. Both are null when
            // nothing matched the filter.
            MLNSession.getExistingInstance(requireContext()).let {
                it.recordEvent(
                    it.eventFactory.createImageScreenEvent(
                        category,
                        subcategory,
                        filteredFirst?.title ?: url
                    )
                )
            }

            idx?.let(refreshableView::scrollToPosition)
            // Share visibility is taken from the cell at idx, or at 0 when idx is null. If that
            // cell is neither a header nor an image cell, showShare keeps its previous value.
            if (galleryData.isNotEmpty() && galleryData[idx ?: 0] is GalleryHeaderCellData) {
                showShare = (galleryData[idx ?: 0] as GalleryHeaderCellData).share != null
            } else if (galleryData.isNotEmpty() && galleryData[idx ?: 0] is GalleryImageData) {
                showShare = (galleryData[idx ?: 0] as GalleryImageData).share != null
            }
        }
    }
}
