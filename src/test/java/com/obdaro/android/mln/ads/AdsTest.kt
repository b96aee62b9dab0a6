/*
 * Exercises the ad stack against a local backend rule. The tests cover parsing the sample ad
 * configuration, including the issues reported for a broken one, and a stream mediator waterfall
 * that ends on the MLN network and reports the impression. They also cover the app-open ad on the
 * home screen: its impression, click, skip and no-fill cases. Two more cover slot placement by
 * StreamAdInjector and opening a sponsored ad's landing activity. Requests are checked by prefix
 * against the backend's log of request lines, which start with the method and path.
 */
package com.obdaro.android.mln.ads

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.widget.Button
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.mediation.facebook.FacebookAdNetwork
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdPresenter
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdViewHolder
import com.obdaro.android.mln.ads.views.stream.AdPlacer
import com.obdaro.android.mln.ads.views.stream.StreamAdInjector
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.ads.views.appopen.AppOpenAdFragment
import com.obdaro.android.mln.R
import net.sydalor.sdk.NativoAdData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.Observable
import standin.AppStarter
import standin.backend.BackendRule
import java.time.Duration
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Serves the stub backend for each test and records every request it receives.
     */
    @get:Rule
    val server = BackendRule()

    /**
     * Registers the ad configuration's type adapters on a fresh Gson before parsing.
     */
    private fun parse(json: String): AdConfiguration =
            AdGsonAdapter.adapt(GsonBuilder()).create().fromJson(json, AdConfiguration::class.java)

    /**
     * Reads the sample configuration from the stubs folder, once per test instance.
     */
    private val sampleConfig by lazy { parse(File("stubs/data/content-api.example/3034/ads/config.json").readText()) }

    @Test
    fun parsesEveryNetworkTypeAndReportsAnIncompleteOne() {
        // The sample holds at least one network of every NetworkType.
        assertEquals(NetworkType.values().toSet(), sampleConfig.adNetworks.values.map { it.type }.toSet())
        assertEquals(45, (sampleConfig.adNetworks["dfp"] as AdNetworkConfig.DFP).bannerRotationDelay)
        val stream = sampleConfig.getPlacement(ContextId.CATEGORY, PlacementId.IN_STREAM) as PlacementConfig.Stream
        assertEquals(listOf("nativo", "facebook", "mln"), stream.networkOrder.map { it.id })
        // A context with no such placement gives PlacementConfig.NONE rather than null.
        assertEquals(PlacementConfig.NONE, sampleConfig.getPlacement(ContextId.FRONT_PAGE, PlacementId.APP_OPEN))

        // An MLN network without its required configuration fails. The placement that names it
        // then fails as well, in a fixed order of reasons.
        val broken = parse("""{"adNetworks": [{"id": "mln", "type": "MLN", "config": {"requestUrl": "https://ads.example/r"}}],
            "placements": {"frontPage": {"inStream": {"networkOrder": [{"networkId": "mln"}]}}}}""")
        // A network that fails to parse is left out of the map, which is keyed by network id.
        assertTrue(broken.adNetworks.isEmpty())
        assertEquals(listOf(ParseIssue.Reason.NETWORK_MLN_MISSING_REQ_CONFIG, ParseIssue.Reason.PLACEMENT_INVALID_NETWORK_ID,
                ParseIssue.Reason.PLACEMENT_EMPTY_WATERFALL, ParseIssue.Reason.PLACEMENT_EMPTY_CONTEXT_CONFIG),
                broken.parseErrors.map { it.reason })
    }

    @Test
    fun fallsThroughToTheMlnAdServerAndReportsTheImpression() {
        // Only networks whose type has a factory here can be built.
        val manager = AdManager.create(sampleConfig) {
            networkFactories[NetworkType.NATIVO] = NativoAdNetwork.FACTORY
            networkFactories[NetworkType.FACEBOOK] = FacebookAdNetwork.FACTORY
            networkFactories[NetworkType.MLN] = MlnAdNetwork.Factory(MobileLocalNews.getNetworkService())
        }
        val context = Robolectric.buildActivity(Activity::class.java).setup().get()
        val targeting = AdTargeting("news", "News", "local", "Local")

        // The timeout turns a stalled request into an error. toList completes once the mediator
        // finishes, and the future then carries every ad that arrived.
        val result = manager.createStreamMediator(ContextId.CATEGORY, targeting).request(context)
                .timeout(10, TimeUnit.SECONDS).toList().toBlocking().toFuture()
        var ads: List<AdResponse.Stream>? = null
        // The test runs on the main looper, so it idles that looper itself between polls; blocking
        // on the future would stop work posted there from running.
        while (ads == null) {
            shadowOf(Looper.getMainLooper()).idle()
            if (result.isDone) ads = result.get() else Thread.sleep(10)
        }

        // Exactly one ad is expected, and it must be the MLN feed, so the networks ahead of MLN in
        // the waterfall gave nothing here. On failure, the message lists the requests the backend
        // saw.
        val feed = (ads.singleOrNull() ?: throw AssertionError("no ad: " + server.backend.requested())).getStreamData(false) as MlnStreamData.Feed
        assertEquals("Fresh bread every morning", feed.title)
        // The request path carries the targeting's category and subcategory.
        assertTrue(server.backend.requested().any { it.startsWith("GET /ads.example/mln/request?type=2&app=3034&cat=news&sub=local") })
        feed.ad.onImpression()
        // The impression is sent in the background, so this polls for up to 2 seconds (200 × 10
        // ms).
        for (i in 0 until 200) {
            if (server.backend.requested().any { it.startsWith("GET /ads.example/mln/impression?ad=mln-feed-1") }) return
            Thread.sleep(10)
        }
        throw AssertionError("impression not sent: " + server.backend.requested())
    }

    /** the home screen once its app-open ad shows */
    private fun appOpenAd(): Pair<HomeScreenActivity, View> {
        // Starts the app and waits until an AppOpenAdFragment has created its view.
        val home = AppStarter.startApp()
        return home to AppStarter.await("the app-open ad") { home.supportFragmentManager.fragments.filterIsInstance<AppOpenAdFragment>().firstOrNull()?.view }
    }

    /**
     * Waits for the first request line that starts with the given prefix, and returns it.
     */
    private fun awaitRequest(start: String) = AppStarter.await(start) { server.backend.requested().firstOrNull { it.startsWith(start) } }

    @Test
    fun theAppOpenAdShowsOverTheHomeScreenAndItsCallToActionOpensItsAddress() {
        val (home, ad) = appOpenAd()
        // Showing the ad reports its impression.
        awaitRequest("GET /ads.example/mln/impression?ad=mln-open-1")
        val callToAction = ad.findViewById<Button>(R.id.ctaButton)
        assertEquals("Order now", callToAction.text.toString())

        // the device's browser opens the ad's address
        val browser = ComponentName("browser", "Browser")
        // Registers an activity that handles https views, so the click resolves to it.
        shadowOf(home.packageManager).addActivityIfNotPresent(browser)
        shadowOf(home.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        callToAction.performClick()
        awaitRequest("GET /ads.example/mln/click?ad=mln-open-1")
        // Drains every started activity and checks that the last one opened the ad's address.
        assertEquals("https://www.adhost.example/bakery", generateSequence { shadowOf(home).nextStartedActivity }.last().dataString)
        // The ad's fragment is removed after the click.
        AppStarter.await("the ad to go") { Unit.takeIf { home.supportFragmentManager.fragments.none { it is AppOpenAdFragment } } }
    }

    @Test
    fun skipDismissesTheAppOpenAd() {
        val (home, ad) = appOpenAd()
        ad.findViewById<Button>(R.id.skipButton).performClick()
        // Advances the main looper by one second so the dismissal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(home.supportFragmentManager.fragments.none { it is AppOpenAdFragment })
    }

    @Test
    fun withNoAppOpenAdToFillTheHomeScreenShowsNone() {
        // Makes the MLN request answer with no inventory.
        server.backend.serve("/ads.example/mln/request", """{"rc": "NO_INVENTORY"}""".toByteArray())
        val home = AppStarter.startApp()
        awaitRequest("GET /ads.example/mln/request?type=16")
        // Lets the app finish its pending work before checking that no ad fragment was added.
        AppStarter.settle()
        assertTrue(home.supportFragmentManager.fragments.none { it is AppOpenAdFragment })
    }

    /**
     * A data class, so equality by n lets the test find ad rows by comparing with Row(-1).
     */
    private data class Row(val n: Int) : StreamData {
        override fun getId() = "row$n"
    }

    private class RowPresenter : com.ixrotor.android.mln.streams.adapter.ListPresenter<RowHolder> {
        override fun attachView(view: RowHolder) = Unit
        override fun getViewType() = RowHolder::class.java
        override fun detach() = Unit
    }

    private class RowHolder(view: View) : com.ixrotor.android.mln.streams.adapter.PresentableViewHolder<RowHolder, RowPresenter>(view)

    /**
     * Every ad it gives is Row(-1), so ad rows can be told apart from content rows 0 to 29.
     */
    private object AdStream : AdResponse.Stream {
        override fun getStreamData(wideLayout: Boolean): StreamData = Row(-1)
    }

    @Test
    fun placesStreamAdsAtTheFirstPlacementAndThenEveryMinimumSpacing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rows = object : StreamAdapter.PresenterFactory<Row, RowHolder, RowPresenter> {
            override fun canCreate(data: Row) = true
            override fun createPresenter(data: Row) = RowPresenter()
        }
        val holders = object : ViewHolderFactory<RowHolder> {
            // Thirty rows of at least 20 pixels fit in the 4000-pixel list, so every row is laid
            // out.
            override fun createViewHolder(parent: ViewGroup) = RowHolder(TextView(parent.context).apply { minHeight = 20 })
            override fun getViewHolderType() = RowHolder::class.java
        }
        val adapter = StreamDataListAdapter(listOf(StreamAdapter.Extension(Row::class.java, rows, holders)))
        adapter.setData((0 until 30).map { Row(it) })
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list, ViewGroup.LayoutParams(400, 4000))
        // Answers each request at once with one ad.
        val alwaysFills = object : AdRequest.Stream() {
            override fun requestAd(context: android.content.Context, targeting: AdTargeting): Observable<AdResponse.Stream> = Observable.just(AdStream)
        }

        // AdPlacer(2, 3): by the check below, the first slot is position 2, and later slots follow
        // every 4 positions.
        val subscription = StreamAdInjector.inject(AdMediator(listOf(alwaysFills), AdTargeting.FRONTPAGE), list, AdPlacer(2, 3))
        // Each round lets posted work run and lays the list out again, giving the injector the
        // chance to fill more slots.
        for (i in 0 until 5) {
            shadowOf(Looper.getMainLooper()).idle()
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 400, 4000)
        }
        subscription.unsubscribe()

        // each ad sits on a slot: the first placement, then every minimumSpacing + 1 items
        val adPositions = (0 until adapter.itemCount).filter { adapter.getCell(it).data == Row(-1) }
        assertTrue("ads at $adPositions", adPositions.size >= 2)
        // Example: ads at 2 and 6 pass, since (2 − 2) % 4 = 0 and 6 − 2 = 4 > 3.
        assertEquals(0, (adPositions[0] - 2) % 4)
        assertTrue("ads at $adPositions", adPositions.zipWithNext().all { (a, b) -> b - a > 3 })
    }

    @Test
    fun aNativoAdClickOpensItsLandingPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = NativoAdData().apply {
            title = "Sponsored story"; previewText = "Preview"; previewImageURL = "https://ads.example/n.png"; authorName = "Sponsor"
            sponsoredArticleURL = "https://www.newsapp.example/sponsored"; adType = NativoAdData.NtvAdType.NATIVE; isAdContentAvailable = true
        }
        val parent = android.widget.FrameLayout(activity)
        // A holder is created outside any list and bound through the adapter's bindViewHolder, so
        // the presenter attaches to it without a layout pass.
        val holder = NativoStreamAdViewHolder.factory(false).createViewHolder(parent)
        val adapter = StreamDataListAdapter(listOf(StreamAdapter.Extension(NativoStreamData::class.java, NativoStreamAdPresenter.FACTORY, NativoStreamAdViewHolder.factory(false))))
        adapter.setData(listOf(NativoStreamData(ad, false)))
        adapter.bindViewHolder(holder, 0)

        holder.itemView.performClick()

        // The click starts the landing activity through the activity's context.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NativoLandingActivity::class.java.name, started.component!!.className)
        // Builds the landing activity from the started intent, checking that the intent alone
        // carries the ad's title.
        val landing = Robolectric.buildActivity(NativoLandingActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Sponsored story", landing.findViewById<TextView>(com.obdaro.android.mln.R.id.title).text.toString())
    }
}
