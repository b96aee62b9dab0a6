/*
 * Shows one article as a page in a paging RecyclerView: the article's HTML is loaded into a web
 * view, three ad placements are requested, and a push-subscription topper is configured for the
 * article's channel. bind stores the article data and sets up the controller and the topper. The
 * paging layout manager then reports page states through onPageState; the Active state loads the
 * content and records the read metric. The web view reports back through the SignalReceiver
 * callbacks, and the ready signal starts requestAd. Each ad result goes through setAd and showAds.
 * unbind clears every per-article field so the holder can be reused for another article.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.View
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.article.controllers.NativeController
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.push.Subscribable
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.android.mln.views.ArticleViewGroup
import com.obdaro.android.mln.views.PagingLayoutManager
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ChannelType
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.data.PushInfo
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.dp
import kotlin.math.roundToInt
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * The holder implements four roles at once, so the same instance is handed to PagingLayoutManager,
 * to the web view setup and to the adapter. The fields declared further down hold per-article
 * state that lives only between bind and unbind.
 */
class HybridArticleViewHolder(
    private val articleViewGroup: ArticleViewGroup,
    val controller: NativeController
) : RecyclerView.ViewHolder(articleViewGroup),
    ArticleAdapter.HybridArticleAdapterViewHolder,
    PagingLayoutManager.PageController,
    SignalReceiver,
    Subscribable {

    /**
     * This starts true and becomes false only in doneLoading. unbind sets it back to true, so a
     * reused holder blocks downward scrolling until its new content has finished loading.
     */
    override var shouldPreventScrollingDown: Boolean = true

    /**
     * Passed to controller.setCardMode and smooth-scrolls the list back to this holder's adapter
     * position. If the item view's parent is not a RecyclerView, for example when it has been
     * detached and the parent is null, the click does nothing.
     */
    private val pageUpListener = View.OnClickListener {
        val parent = itemView.parent
        (parent as? RecyclerView)?.also {
            it.smoothScrollToPosition(adapterPosition)
        }
    }

    /**
     * This runs once per holder, before any bind. The holder is registered against its item view
     * for paging, and it is passed to the web view setup as the receiver of its signals. The
     * controller gets card progress updates only if it implements CardProgressListener.
     */
    init {
        PagingLayoutManager.setPageController(itemView, this)
        articleViewGroup.setupWebView(this)
        setFontSize()
        if (controller is CardProgressListener) {
            articleViewGroup.cardProgressListener = controller
        }
    }

    /**
     * Delegates to the controller, so the peek height follows whichever article the controller is
     * bound to.
     */
    override val peekHeight: Int?
        get() = controller.peekHeight

    /**
     * This is null before bind and after unbind. The signal handlers, loadContent and
     * markArticleAsRead check it, and they do nothing or log a skip while it is null.
     */
    private var articleData: ArticleAdapter.StreamArticleData? = null

    /**
     * The font size is re-read from preferences on every bind. The topper is configured from the
     * article's push info, which may be null; in that case the topper is hidden.
     */
    override fun bind(data: ArticleAdapter.StreamArticleData) {
        articleData = data
        setFontSize()
        controller.bind(data.article, data.subcategory)
        configureTopper(data.article.pushInfo)
    }

    /**
     * Hiding deactivates the controller and pauses both the web view and any loaded ads. Showing
     * resumes them and refreshes the font size, but it does not reactivate the controller; that
     * only happens when onPageState reports Active.
     */
    override fun setVisibility(isVisible: Boolean) {
        if (!isVisible) {
            controller.setActive(isVisible)
            articleViewGroup.pause()
            foldAd?.response?.onPause()
            footerAd?.response?.onPause()
            taboolaAd?.response?.onPause()
        } else {
            setFontSize()
            foldAd?.response?.onResume()
            footerAd?.response?.onResume()
            taboolaAd?.response?.onResume()
            articleViewGroup.resume()
        }
    }

    /**
     * pageState is set to null so that the next onPageState is treated as the first state set.
     * Each ad response is destroyed before its reference is dropped, and the pending ad requests
     * are unsubscribed so late results cannot reach a reused holder.
     */
    override fun unbind() {
        pageState = null
        controller.unbind()
        articleViewGroup.stopMedia()
        articleViewGroup.unload()
        shouldPreventScrollingDown = true
        loadedContent = false
        wasArticleRead = false
        articleData = null
        adSubscription?.unsubscribe()
        adSubscription = null

        // Destroy ads
        foldAd?.response?.onDestroy()
        footerAd?.response?.onDestroy()
        taboolaAd?.response?.onDestroy()
        foldAd = null
        footerAd = null
        taboolaAd = null
    }


    /**
     * A null signal is ignored. Otherwise a generic event is recorded, stamped with the session
     * clock, using the signal's category, action and label.
     */
    override fun onAppEventSignal(signal: AppEventSignal?) {
        signal?.also {
            val appContext = context
            val mlnSession = MLNSession.getExistingInstance(appContext)
            mlnSession.recordEvent(
                GenericRecordableEvent.create(
                    mlnSession.clock.timestamp(),
                    it.eventCategory,
                    it.eventAction,
                    it.eventLabel
                )
            )
        }

    }

    override fun onNavigationSignal(signal: NavigationSignal) {
        val intent = signal.getIntent(context)
        context.startActivity(intent)
    }

    /**
     * This needs both the article and the subcategory; if either is missing, the signal is
     * dropped. The intent is built with a one-element list that holds only the current article,
     * and the value returned by get() on the result is passed to handleIntent.
     */
    override fun onOpenSignal(signal: OpenSignal?) {
        val subcategory = articleData?.subcategory
        val article = articleData?.article
        if (article != null && subcategory != null) {
            signal!!.getIntent(
                context,
                subcategory,
                article,
                ImmutableList.copyOf(mutableListOf<Article>().also { it.add(article) })
            ).also {
                signal.handleIntent(context, it.get())
            }
        }
    }

    override fun onHeightChangeSignal(height: Float) {
        articleViewGroup.resizeWebView(height)
    }


    /**
     * The time since startLoading is logged, and then ads are requested for the bound article.
     * With no article data, no ads are requested.
     */
    override fun onReadySignal() {
        itemLoaded("WebView loaded")
        articleData?.also { requestAd(context, it.article, it.subcategory) }

    }


    /**
     * Set by markArticleAsRead after the metric fires, and cleared by unbind.
     */
    private var wasArticleRead = false
    /**
     * The last page state received since bind; null means none has arrived yet.
     */
    private var pageState: PagingLayoutManager.PageState? = null

    /**
     * firstSet is computed before the duplicate check, and a state equal to the stored one returns
     * early. moreThanHalf is true for Footer, takes toFooter while Transitioning, and is false
     * otherwise. The percentage exists only while Transitioning; for example, current 30 and total
     * 120 give 0.25.
     */
    override fun onPageState(state: PagingLayoutManager.PageState, animate: Boolean) {
        val firstSet = pageState == null
        if (state == pageState) return
        pageState = state
        val moreThanHalf = if (state == PagingLayoutManager.PageState.Footer) {
            true
        } else if (state is PagingLayoutManager.PageState.Transitioning) {
            state.toFooter
        } else {
            false
        }

        val percentage =
            if (state is PagingLayoutManager.PageState.Transitioning) (state.current.toFloat() / state.total) else null
        controller.setCardMode(moreThanHalf, pageUpListener)
        articleViewGroup.setCardMode(moreThanHalf, animate, percentage, firstSet)

        if (state == PagingLayoutManager.PageState.Active) {
            controller.setActive(true)
            loadContent()
            // This repeats the wasArticleRead guard inside markArticleAsRead, so the read metric
            // fires at most once per bind.
            if (!wasArticleRead) {
                markArticleAsRead()
            }
        }
    }


    /**
     * Push-state updates in configureTopper refresh the switch only while this is true.
     */
    private var isVisible = false
    /**
     * Each ad field stays null until that placement's result arrives. A bit whose response is null
     * means the request failed or the article does not allow that placement.
     */
    private var foldAd: ArticleAdBit? = null
    private var taboolaAd: ArticleAdBit? = null
    private var footerAd: ArticleAdBit? = null

    /**
     * The device and the app must both support push, and push info must be present. The channel
     * must not be a main topic, and a weather channel also requires weather alerts to be enabled.
     */
    private fun canPush(pushInfo: PushInfo?): Boolean {
        val pushModule = MobileLocalNews.getPushModule()
        return (pushModule.doesDeviceSupportPush()
                && pushModule.doesAppSupportPush()
                && pushInfo != null
                && !PushManager.isMainTopic(pushInfo.channelId)
                && (ChannelType.WEATHER != pushInfo.channelType
                || MobileLocalNews.getWeatherModule().isWeatherAlertsEnabled)
                )
    }

    /**
     * Only TOPIC and WEATHER channels can be tracked; every other channel type returns false.
     */
    private fun isTracking(pushInfo: PushInfo?): Boolean {
        pushInfo ?: return false
        return when (pushInfo.channelType) {
            ChannelType.TOPIC -> isTrackingTopic(pushInfo.channelId)
            ChannelType.WEATHER -> isTrackingWeatherChannel(pushInfo.channelId)
            else -> false
        }
    }

    private fun showSubscriptionTopper(showIt: Boolean) {
        articleViewGroup.subscriptionTopper.also { it.visibility = if (showIt) View.VISIBLE else View.GONE }
    }


    /**
     * Replaced on each configureTopper call, and the previous subscription is unsubscribed first.
     */
    private var pushSubscription: Subscription? = null

    /**
     * The checked-change listener is removed before setSwitchStatus, so setting the switch from
     * code does not trigger a subscribe or unsubscribe call. After each toggle by the user, the
     * switch is re-read from the real subscription state. If no channel name can be resolved, the
     * topic label is set to an empty string.
     */
    private fun configureTopper(pushInfo: PushInfo?) {
        val showTopper = pushInfo != null && canPush(pushInfo) && isTracking(pushInfo)
        articleViewGroup.showTopper(showTopper)
        showSubscriptionTopper(showTopper)

        pushSubscription?.unsubscribe()
        if (showTopper && pushInfo != null) {
            val channelId = pushInfo.channelId
            val channelType = pushInfo.channelType
            val channelName = when {
                channelId != null && channelType == ChannelType.WEATHER && isTrackingWeatherChannel(channelId) -> getWeatherChannel(
                    channelId
                )?.channel?.name
                channelType == ChannelType.TOPIC && isTrackingTopic(channelId) -> getTopicChannel(
                    channelId
                )?.channel?.name
                else -> "".also { Timber.i("Got a damn topic i cant name id,type:$channelId,${channelType.name}") }
            }

            articleViewGroup.topicNameView.text = channelName
            articleViewGroup.subscriptionSwitch.setOnCheckedChangeListener(null)
            setSwitchStatus(pushInfo)
            articleViewGroup.subscriptionSwitch.setOnCheckedChangeListener { _, isChecked ->
                when {
                    channelType == ChannelType.WEATHER && isChecked -> subscribeToWeatherChannel(
                        context,
                        channelId!!
                    )
                    channelType == ChannelType.WEATHER && !isChecked -> unsubscribeFromWeatherChannel(
                        context,
                        channelId!!
                    )
                    channelType == ChannelType.TOPIC && isChecked -> subscribeToTopic(
                        context,
                        channelId!!
                    )
                    channelType == ChannelType.TOPIC && !isChecked -> unsubscribeFromTopic(
                        context,
                        channelId!!
                    )
                }
                setSwitchStatus(pushInfo)
            }

            // Observed on the main thread because the handler touches the switch. Only REQUESTING
            // updates refresh it.
            pushSubscription = pushStreamObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (isVisible) {
                        when (it.state) {
                            PushManager.UpdateResult.State.REQUESTING -> {
                                setSwitchStatus(pushInfo)
                            }
                            else -> {
                            }
                        }
                    }
                }

        }

    }

    /**
     * Null push info hides the whole topper. Otherwise the switch is checked only when the channel
     * is both tracked and subscribed; every other case unchecks it.
     */
    private fun setSwitchStatus(pushInfo: PushInfo?) {
        if (pushInfo == null) {
            Timber.d("${articleData?.article?.title} unable to setSwitchStatus with no pushInfo. Hiding it")
            showSubscriptionTopper(false)
            return
        }

        val channelId = pushInfo.channelId
        val channelType = pushInfo.channelType
        articleViewGroup.subscriptionSwitch.setChecked(
            when {
                channelType == ChannelType.TOPIC && isTrackingTopic(channelId) -> isSubscribedToTopic(
                    context,
                    channelId
                )
                channelType == ChannelType.WEATHER && isTrackingWeatherChannel(channelId) -> isSubscribedToWeatherChannel(
                    context,
                    channelId
                )
                else -> false
            }
        )
    }

    /**
     * Holds the three ad requests from the latest requestAd call. It is cleared on the next
     * request and unsubscribed in unbind.
     */
    private var adSubscription: CompositeSubscription? = null

    /**
     * An explicit index overrides the stored preference. The pixel size is baseNativeSize divided
     * by scaledDensity, rounded, plus twice the index. For example, a baseNativeSize of 48, a
     * density of 3 and an index of 2 give 16 + 4 = 20, and a font zoom of 4 × 3 = 12.
     */
    fun setFontSize(sizeIndex: Int? = null) {
        val fontSizeBonus = sizeIndex ?: getFontSizeIndex()
        val resources: Resources = context.resources
        val density = resources.displayMetrics.scaledDensity
        val pixelSize =
            (controller.baseNativeSize / density).roundToInt() + (fontSizeBonus * 2)
        controller.setFontZoom((fontSizeBonus * 2) * density)
        articleViewGroup.setFontSize(pixelSize)
    }

    /**
     * The skip reasons are checked in order: already read, then no article, then a host that is
     * not an ArticleStreamActivity. Only the else branch has side effects, and it returns null.
     * The paywall is checked only for a non-null title, and the metric fires only when there is a
     * subcategory. wasArticleRead is set either way.
     */
    private fun markArticleAsRead() {
        val article = articleData?.article
        val activity = context as? ArticleStreamActivity
        val skipReason = when {
            wasArticleRead -> "Already metric'ed this action"
            article == null -> "Content has not yet been resolved"
            activity == null -> "ViewHolder is not hosted by an ArticleStreamActivity"
            else -> {
                Timber.i("Marking article read: %s", article.title)

                article.title?.also { activity.checkPaywall(it) }
                articleData?.subcategory?.also {
                    activity.fireArticleMetric(it.parent, it, article)
                }

                wasArticleRead = true
                null // Not skipping
            }
        }

        if (skipReason != null) {
            Timber.i("Skipping article metrics: %s (%s)", skipReason, articleData?.article?.title)
        }
    }

    /**
     * Each result is stored under its placement and logged as loaded or failed. An unknown
     * placement is ignored, but showAds still runs.
     */
    private fun setAd(articleAdBit: ArticleAdBit) {
        val statusString = if (articleAdBit.response != null) "(loaded)" else "(failed)"
        when (articleAdBit.placementId) {
            PlacementId.FOLD ->  {
                itemLoaded("Fold" + statusString)
                foldAd = articleAdBit
            }
            PlacementId.FOOTER -> {
                itemLoaded("Footer" + statusString)
                footerAd = articleAdBit
            }
            PlacementId.RELATED -> {
                itemLoaded("Related" + statusString)
                taboolaAd = articleAdBit
            }
            else -> {
            }
        }

        showAds()
    }

    /**
     * The placements are shown strictly in order: fold, then footer, then related. A related
     * result that arrives first waits until fold and footer are present. Each call sets every
     * earlier placement again. Setting the related ad with no article data throws.
     */
    private fun showAds() {
        if (foldAd != null) {
            articleViewGroup.setFoldAd(foldAd?.response as? AdResponse.Mixed)

            if (footerAd != null) {
                articleViewGroup.setFooterAd(footerAd?.response as? AdResponse.Mixed)

                if (taboolaAd != null) {
                    articleData?.apply {
                        articleViewGroup.showNext(!isLastArticle)
                        articleViewGroup.setRelated(taboolaAd?.response as? AdResponse.Related, relatedData.filterNotNull(), subcategory)
                    } ?: throw IllegalStateException("Trying to set related data but dont have any article data.")
                }
            }
        }
    }

    /**
     * Once all three placements have results, repeated ready signals return here without
     * requesting again. The ad width is the screen width in pixels minus context.dp(32), and the
     * height is passed as 0.
     */
    private fun requestAd(context: Context, article: Article, subcategory: Subcategory) {
        if (foldAd != null && footerAd != null && taboolaAd != null) {
            return
        }
        val deviceWidth =
            context.resources.displayMetrics.widthPixels - context.dp(32) // This includes 16 dp padding on each side

        val targeting = AdTargeting
            .fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation())
            .copy(
                contentUrl = article.link,
                contentId = article.guid
            )
            .copy(size = AdTargeting.Size(width = deviceWidth, height = 0))

        // This cancels any earlier requests. The local val declared below shadows the field until
        // it is assigned at the end of the method.
        adSubscription?.clear()

        val adSubscription = CompositeSubscription()

        val adManager = MobileLocalNews.getAdModule().getManager()
        // A disallowed placement is recorded at once as a failed bit, so setAd and showAds run
        // synchronously inside this call.
        if (!article.allowFoldAd) {
            setAd(ArticleAdBit(null, PlacementId.FOLD))
        } else {
            adManager.createFoldMediator(ContextId.ARTICLE, targeting)
                .request(context).toSingle()
                .map {
                    // If the response is not a WebAd, the cast throws inside map. RxJava routes
                    // that exception to the error action, which records a failed bit.
                    ArticleAdBit(it as AdResponse.WebAd, PlacementId.FOLD)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Action1<ArticleAdBit> { articleAdBit ->
                        setAd(
                            articleAdBit
                        )
                    },
                    Action1<Throwable> {
                        setAd(
                            ArticleAdBit(
                                null,
                                PlacementId.FOLD
                            )
                        )
                    })
                .addTo(adSubscription)
        }

        if (!article.allowFooterAd) {
            setAd(ArticleAdBit(null, PlacementId.FOOTER))
        } else {

            adManager.createFooterMediator(ContextId.ARTICLE, targeting)
                .request(context).toSingle()
                .map {
                    ArticleAdBit(
                        it as AdResponse.WebAd,
                        PlacementId.FOOTER
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Action1<ArticleAdBit> { articleAdBit ->
                        setAd(
                            articleAdBit
                        )
                    },
                    Action1<Throwable> {
                        setAd(
                            ArticleAdBit(
                                null,
                                PlacementId.FOOTER
                            )
                        )
                    })
                .addTo(adSubscription)
        }

        // The related placement has no per-article permission flag, so it is always requested.
        adManager.createRelatedMediator(ContextId.ARTICLE, targeting)
            .request(context).toSingle()
            .map {
                ArticleAdBit(
                    it as AdResponse.WebAd,
                    PlacementId.RELATED
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action1<ArticleAdBit> { articleAdBit -> setAd(articleAdBit) },
                Action1<Throwable> {
                    setAd(
                        ArticleAdBit(
                            null,
                            PlacementId.RELATED
                        )
                    )
                })
            .addTo(adSubscription)

        // Stored so that unbind or the next requestAd call can cancel these requests.
        this.adSubscription = adSubscription
    }

    private fun getFontSizeIndex(): Int =
        Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(context))

    /**
     * Set in doneLoading and reset in unbind. Because it only becomes true in doneLoading,
     * entering Active again before that starts another load.
     */
    private var loadedContent = false

    /**
     * -1 means no load is in progress; startLoading sets it to the current time in milliseconds.
     */
    private var loadStart = -1L


    /**
     * The first Active state loads the article template with the article's HTML and subcategory.
     * Once loading has finished, later Active states only reactivate the web view. With no article
     * data, nothing happens.
     */
    private fun loadContent() {
        if (!loadedContent) {
            articleData?.also {
                startLoading()
                articleViewGroup.startLoading()
                articleViewGroup.loadWebContent(
                    MobileLocalNews.getArticleTemplate(),
                    it.article.htmlContent,
                    it.subcategory
                )
            }
        } else {
            articleViewGroup.setActive()
        }
    }


    private fun startLoading() {
        Timber.d("Article started loading.")
        loadStart = System.currentTimeMillis()
    }

    /**
     * Marks the content as loaded, which lets the user scroll down past this page and turns later
     * loadContent calls into reactivation. It also resets the load timer.
     */
    fun doneLoading() {
        Timber.d("Article finished loading after " + (System.currentTimeMillis() - loadStart) + ".")
        loadedContent = true
        shouldPreventScrollingDown = false
        loadStart = -1L
    }

    /**
     * Capitalizes the first letter of the label and logs the milliseconds elapsed since loadStart.
     */
    private fun itemLoaded(loadedText: String) {
        Timber.d(loadedText.capitalize() + " after " + (System.currentTimeMillis() - loadStart) + ".")
    }

    /**
     * Implemented by controllers that want card progress; the init block wires such a controller
     * to articleViewGroup.
     */
    interface CardProgressListener {
        fun onCardProgress(percentCard: Float)
    }

    /**
     * A null response marks a failed or disallowed placement, and placementId decides which field
     * setAd stores it in.
     */
    data class ArticleAdBit(val response: AdResponse.WebAd?, val placementId: PlacementId)
}
