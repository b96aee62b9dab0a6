/*
 * Resolves the intent's uri to a target subcategory, or failing that to a category, and shows one
 * pager page with a tab for each subcategory of that category, opened at the target's page.
 * newSubcategoryFragment picks each page's fragment by subcategory type. A FullscreenManager made
 * in onCreate is handed out through getSystemService under the fullscreen service name; it is
 * restarted in onStart, stopped in onStop and cleared in onDestroy. Ad targeting uses the target
 * subcategory, or else the first one.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.google.common.base.Optional
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.views.StreamingAudioFragment
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.obdaro.mlndata.content.util.Subcategories
import java.io.Serializable

/**
 * The category viewer: one tab for each subcategory of the category that the uri points at, each
 * shown by the screen of its type, opened at the subcategory that the uri names.
 */
class ViewCategoryActivity : AudioEnabledActivity() {
    /**
     * Null before onCreate builds the screen, after onDestroy, and when onCreate returns early.
     */
    private var fullscreenManager: FullscreenManager? = null
    /**
     * Set in onCreate only once a category is found; the pager adapter reads it.
     */
    private lateinit var subcategories: List<Subcategory>

    override val audioFrameId: Int? = R.id.audio_dash_frame

    override fun getSystemService(name: String): Any? {
        // Before the manager exists or after onDestroy, the name falls through to the platform
        // lookup.
        if (FullscreenManagerService.Util.SERVICE_NAME == name && null != fullscreenManager) {
            return fullscreenManager
        }
        return super.getSystemService(name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When isExpiring is true, onCreate stops here with no layout, no pages and no manager.
        if (isExpiring) return

        // newIntent stores the uri as a Serializable under EXTRA_URI.
        val uri = intent.getSerializableExtra(EXTRA_URI) as MlnUri
        val content = MobileLocalNews.getContentRetriever()
        // A uri that names a subcategory gives its parent as the category; otherwise the uri is
        // read as a category uri and there is no target.
        val target = MlnUris.getSubcategory(content, uri).firstOrNull()
        val category: Category? = target?.parent ?: MlnUris.getCategory(content, uri).firstOrNull()
        // When the uri resolves to neither, the activity closes without showing anything.
        if (category == null) {
            finish()
            return
        }
        subcategories = category.subcategories

        setContentView(R.layout.activity_view_category)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = category.name
            setDisplayHomeAsUpEnabled(true)
        }
        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar)
        fullscreenManager = FullscreenManager(this)

        val pager = findViewById<ViewPager>(R.id.pager)
        // Each position gets the fragment that newSubcategoryFragment builds for that subcategory,
        // titled by the subcategory's name.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = subcategories.size
            override fun getItem(position: Int) = newSubcategoryFragment(subcategories[position])
            override fun getPageTitle(position: Int): CharSequence = subcategories[position].name
        }
        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(pager)
        // With one subcategory the tab strip is hidden and the pager shows that single page.
        tabs.visibility = if (subcategories.size > 1) View.VISIBLE else View.GONE
        // indexOf gives -1 when the target is null or not in the list and 0 for the first page;
        // both leave the pager on page 0, while a target that is third in the list gives 2 and
        // opens the third page.
        val start = subcategories.indexOf(target)
        if (start > 0) pager.currentItem = start

        (target ?: subcategories.firstOrNull())?.let {
            // When the uri named only a category the first subcategory is used; a category without
            // subcategories sets no ad request.
            configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(it, MobileLocalNews.getDetectedLocation()))
        }
    }

    override fun onStart() {
        super.onStart()
        fullscreenManager?.restart()
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        fullscreenManager?.clear()
        fullscreenManager = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button closes this activity and returns to whatever is below it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun findAdContainerView(): CoordinatorLayout = findViewById(R.id.coordinator_layout)

    private fun newSubcategoryFragment(subcategory: Subcategory): Fragment {
        val uri = Subcategories.getUri(subcategory)
        // The first path feeds the video and audio stream pages; orEmpty keeps it non-null for a
        // subcategory with no paths.
        val path = subcategory.paths.firstOrNull().orEmpty()
        // Types without a branch of their own, and null, fall to the mixed stream.
        return when (subcategory.subcategoryType) {
            SubcategoryType.PHOTO_GALLERY -> GalleryStreamFragment.newInstance(uri, true)
            SubcategoryType.VIDEO_STREAM -> VideoStreamFragment.newInstance(uri, false)
            SubcategoryType.VIDEO -> VideoFragment.newInstance(uri, path)
            SubcategoryType.AUDIO_STREAM -> StreamingAudioFragment.newInstance(
                    PlayableAudioEntry(path, subcategory.imageUrl, null, subcategory.name, subcategory, uri))
            // The weather and radar pages are built without the subcategory's uri.
            SubcategoryType.WEATHER -> WeatherForecastFragment.newInstance(Optional.absent())
            SubcategoryType.RADAR -> MobileLocalNews.getWeatherModule().radarProvider.newRadarFragment(null)
            SubcategoryType.PUSH -> NotificationStreamFragment.newInstance(uri)
            else -> MixedStreamFragment.newInstance(uri)
        }
    }

    companion object {
        private const val EXTRA_URI = "ViewCategoryActivity.EXTRA_URI"

        /**
         * The uri goes in as a Serializable, which onCreate reads back with getSerializableExtra.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                Intent(context, ViewCategoryActivity::class.java).putExtra(EXTRA_URI, uri as Serializable)
    }
}
