package standin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendRule

/**
 * The app's start, as the host starts it: the launcher activity (or the activity that an
 * mln:// link given as -Dlink=... opens), then each activity it starts, until the screen settles;
 * prints the activity on screen and its texts. Run: mvn -q test -Dtest=StartApp [-Dlink=...]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val server = BackendRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A -Dlink value wins over the launcher intent, and setPackage keeps the link inside this
        // app.
        var intent: Intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(app.packageName) }
                ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var shown: Activity? = null
        var next: Intent? = intent
        var steps = 0
        // There are at most 10 hops, so activities that keep starting others still end.
        while (next != null && steps++ < 10) {
            val target = next
            val info = app.packageManager.resolveActivity(target, 0)!!.activityInfo
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(target.component?.className ?: info.name) as Class<Activity>
            val activity = Robolectric.buildActivity(type, target).setup().get()
            next = null
            // Polls up to 40 settle rounds and stops at the first activity this one starts.
            repeat(40) { if (next == null) { AppStarter.settle(10); next = shadowOf(activity).nextStartedActivity } }
            // A finishing activity is never kept, so the last one left running is what gets
            // printed.
            if (!activity.isFinishing) shown = activity
        }
        print(shown)
    }

    private fun print(activity: Activity?) {
        println("=== on screen: ${activity?.javaClass?.name}")
        activity?.window?.decorView?.let { root ->
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            AppStarter.collect(root).forEach { println("  $it") }
        }
    }
}
