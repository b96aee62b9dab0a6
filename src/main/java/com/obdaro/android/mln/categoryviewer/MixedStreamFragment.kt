/*
 * Shows a vertical stream of articles and image teasers with ads injected between them.
 * setupRefreshableView builds the decoration, the player scroll listener, the converter and the
 * adapter, so it must run before updateRefreshableData, which uses the lateinit converter and
 * adapter. Each data update converts the articles, replaces the adapter contents and restarts ad
 * injection. The first update also scrolls to the article matched by the uri's filter. The scroll
 * listener follows the lifecycle: it is resumed, paused and released in onDestroyView.
 */
package com.obdaro.android.mln.categoryviewer

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.views.stream.AdPlacer
import com.obdaro.android.mln.ads.views.stream.StreamAdInjector
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamConverter
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.video.PlayerScrollListener
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration

import rx.Subscription

import timber.log.Timber

class MixedStreamFragment : RefreshableSubcategoryBaseFragment() {

    /**
     * Set once in onCreate from the argument written by newInstance, and kept by any later
     * onCreate call.
     */
    private lateinit var uri: MlnUri
    private var playerScrollListener: PlayerScrollListener? = null
    /**
     * The running ad injection, which each data update replaces and onDestroyView unsubscribes.
     */
    private var injectSubscription: Subscription? = null
    private lateinit var converter: ContentStreamConverter
    private lateinit var streamAdapter: StreamDataListAdapter
    /**
     * Cleared by the first updateRefreshableData, so the initial scroll happens only once per
     * fragment instance.
     */
    private var firstContentLoad = true
    /**
     * Used both to add the menu item and to recognise it again by title in onOptionsItemSelected.
     */
    private val menuTitle: CharSequence by lazy { getString(R.string.notification_settings_menu) }


    override fun getLoggingTag(): String = TAG


    override fun setupRefreshableView(view: RecyclerView) {

        val resources = resources
        val midSpacing = resources.getDimension(R.dimen.stream_inner_padding)
        val edgeSpacing = resources.getDimension(R.dimen.stream_outer_padding)

        // Start and end use identical specs, so both edges get the same outer and inner spacing.
        val startSpec = MarginItemDecoration.Spec.newSpec(edgeSpacing).withMid(midSpacing)
        val endSpec = MarginItemDecoration.Spec.newSpec(edgeSpacing).withMid(midSpacing)
        val decoration = MarginItemDecoration(startSpec, endSpec)
        view.addItemDecoration(decoration)

        // The same extension set goes to the converter and to the adapter, so converted items and
        // adapter view types come from one definition.
        val extensions = StreamExtensionBuilder()
                .run { articleCells() }
                .run { imageTeaseCells() }
                .run { streamAds(false) }
                .run { createExtensions() }

        val streamTintColor = MobileLocalNews.getAppThemeTinter().color
        val streamTintHook = StreamTintHook(streamTintColor)

        playerScrollListener = PlayerScrollListener(requireContext())
        view.addOnScrollListener(playerScrollListener)

        converter = ContentStreamConverter(extensions)
        streamAdapter = StreamDataListAdapter(extensions).apply { addHook(streamTintHook) }
        view.adapter = streamAdapter
        view.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

    }

    override fun updateRefreshableData(data: List<Article>) {

        // A null result from convert means the article cannot be rendered, and it is dropped. For
        // example, 10 articles with 7 converted leaves 7 items and logs 3 dropped.
        val converted = data.map { converter.convert(it) }.filterNotNull()

        if (converted.size != data.size) {
            val excessItems = data.size - converted.size
            Timber.i("Dropping %d articles with un-renderable display formats or click actions (%d articles, %d stream data)", excessItems, data.size, converted.size)
        }

        // An empty input list does not set this error; only input that was entirely dropped does.
        if (converted.isEmpty() && data.isNotEmpty()) {
            // we got data but none of it was renderable
            setError(EmptiableListContainer.ErrorType.CONTENT, false)
        }

        val adModule = MobileLocalNews.getAdModule()
        val mediator = adModule.manager.createStreamMediator(
                ContextId.CATEGORY,
                AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation()))

        val adPlacer = AdPlacer.create(adModule.config, ContextId.CATEGORY)

        // The content is replaced before ad injection restarts against the refreshable view.
        streamAdapter.setData(converted)
        streamAdapter.notifyDataSetChanged()

        // The previous injection is cancelled so that only one is active. If AdPlacer.create
        // returns null, the field becomes null and no ads are injected.
        injectSubscription?.unsubscribe()
        injectSubscription = adPlacer?.let {
            val refreshableView = refreshableView
            StreamAdInjector.inject(mediator, refreshableView, it)
        }

        if (firstContentLoad) {
            firstContentLoad = false
            // start at the first article matched by the uri's filter, if any
            val targetArticle = uri.articleFilter?.let { filter -> data.firstOrNull { filter.call(it) } }
            // For example, if the filter matches data[4], the start position is 4. With no filter
            // or no match, the start position is 0.
            val startPosition =
                    targetArticle
                            ?.let { target -> data.withIndex().firstOrNull { it.value == target }?.index }
                            ?: 0
            // The scroll is skipped when nothing could be rendered.
            if(!converted.isEmpty()) {
                refreshableView.scrollToPosition(startPosition)
            }
        }

    }

    /**
     * Falls back to UNKNOWN when there is no subcategory.
     */
    override fun getSubcatType(): SubcategoryType = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val category = category
        setHasOptionsMenu(category?.type == 5)

        if (!this::uri.isInitialized) {
            // The cast throws if the argument is absent, so the fragment must be created through
            // newInstance.
            uri = (arguments?.getSerializable(EXTRA_TARGET_URI) as MlnUri)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.add(menuTitle)?.setShowAsAction(0)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return activity?.let {
            if (item?.title == menuTitle) {
                val pushCustomizationIntent =
                        PushCustomizationActivity.getLaunchIntent(it, PushCustomizationActivity.PushType.TOPIC)
                it.startActivity(pushCustomizationIntent)
                return true

            }
            // Any other item goes to the superclass. The superclass also handles every item when
            // the fragment has no activity.
            super.onOptionsItemSelected(item)
        } ?: super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        playerScrollListener?.resume()
    }

    override fun onPause() {
        super.onPause()
        playerScrollListener?.pause()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is nulled after release, so onResume and onPause do nothing until
        // setupRefreshableView creates a new one.
        playerScrollListener?.release()
        playerScrollListener = null

        injectSubscription?.unsubscribe()
    }

    override fun getRefreshableViewLayoutId(): Int = R.layout.fragment_mixed_stream


    companion object {

        private val TAG: String = MixedStreamFragment::class.java.simpleName

        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

        @JvmStatic
        fun newInstance(uri: MlnUri): MixedStreamFragment =
                MixedStreamFragment().also {
                    // Starts from the base arguments, or from an empty Bundle if there are none,
                    // and adds the target uri under this fragment's own key.
                    it.arguments =
                            (SubcategoryBaseFragment.createArguments(uri) ?: Bundle())
                                    .also { it.putSerializable(EXTRA_TARGET_URI, uri) }
                }
    }


}
