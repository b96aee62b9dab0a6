package standin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.categoryviewer.MixedStreamFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app the way the host does, for tests: launcher, loading screen, home screen. */
object AppStarter {
    /**
     * Polls up to 400 times. Each round runs 25 ms of looper time and sleeps 25 ms, so it waits
     * about 10 s of each before failing. The first non-null result is returned.
     */
    fun <T> await(what: String, poll: () -> T?): T {
        repeat(400) {
            pass()
            // repeat is inline, so this return leaves await, not just the lambda.
            poll()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** runs the main looper's work for a while, for what is posted late */
    fun settle(rounds: Int = 40) = repeat(rounds) { pass(); Thread.sleep(25) }

    /** the main looper's work, with the clock moved on as the time waited, so that delayed work on other loopers runs too */
    private fun pass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))

    /** the first view of the type at or under [view], depth first */
    fun <T : View> firstOf(view: View, type: Class<T>): T? = type.takeIf { it.isInstance(view) }?.cast(view)
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { firstOf(group.getChildAt(it), type) }.firstOrNull() }

    /** the visible texts under the view, laid out on a phone-sized screen */
    fun texts(view: View): List<String> {
        // Only a detached root or a RecyclerView is measured here. A RecyclerView creates its item
        // views during layout, and attached views keep their own layout.
        if (view.parent == null || view is RecyclerView) {
            // The width is exactly 1080 and the height at most 4000. Content taller than 4000 px
            // is cut off, so items below that are never created.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, 1080, view.measuredHeight)
        }
        return collect(view)
    }

    /** the visible texts under the view, as it is laid out */
    fun collect(view: View): List<String> = when {
        // An invisible or gone view hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** the activity that [from] started, created and resumed */
    fun <A : Activity> next(from: Activity, type: Class<A>): A = nextController(from, type).get()

    fun <A : Activity> nextController(from: Activity, type: Class<A>): ActivityController<A> {
        val intent: Intent = await("${type.simpleName} to start") { shadowOf(from).nextStartedActivity }
        // Fails at once if some other activity was started, instead of building the wrong type.
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** the category screen opened from [from], and its first stream once it shows */
    fun openCategory(from: Activity, categoryId: String): Pair<ViewCategoryActivity, RecyclerView> {
        val category = Robolectric.buildActivity(ViewCategoryActivity::class.java,
                MlnUriIntents.forCategory(from, MlnNavUri(categoryId))).setup().get()
        // The stream fragment and its list appear after setup, so they are polled.
        return category to await("the stream") {
            category.supportFragmentManager.fragments.filterIsInstance<MixedStreamFragment>().firstOrNull()?.refreshableView
        }
    }

    /** the item of [list], laid out, that shows a text holding [text] */
    fun itemShowing(list: RecyclerView, text: String): View? {
        // The list is laid out first so its item views exist before they are walked.
        texts(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { shown -> texts(shown).any { text in it } }
    }

    /** launcher, loading screen, home screen (the first-run onboarding counted as seen) */
    fun startApp(onboardingSeen: Boolean = true): HomeScreenActivity = startHome(onboardingSeen).get()

    /** as [startApp], with the home screen's controller, for a test that leaves it and comes back */
    fun startHome(onboardingSeen: Boolean = true): ActivityController<HomeScreenActivity> {
        // Marked before the launcher starts, so the flow goes from the loading screen straight to
        // home.
        if (onboardingSeen) Persistence.setOnboardingShown(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()))
        // The order matters: each step reads the intent the previous activity started. The
        // launcher starts the loading screen, which starts the home screen.
        val launcher = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val loading = next(launcher, com.obdaro.android.mln.application.loading.AppLoadingActivity::class.java)
        return nextController(loading, HomeScreenActivity::class.java)
    }
}
