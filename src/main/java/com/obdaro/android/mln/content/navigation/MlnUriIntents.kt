/*
 * Maps an MlnUri to the intent for the screen that shows it, and maps a click action's screen type
 * to one of these intents. It also starts a list of intents as one back stack and builds the share
 * chooser. Category, subcategory and plain uris all lead to ViewCategoryActivity, which itself
 * works out whether the uri names a subcategory or only a category.
 */
package com.obdaro.android.mln.content.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * The intents that open the app's screens for an MlnUri, and the share intent.
 */
object MlnUriIntents {

    /**
     * The category, subcategory and plain uri intents are the same; ViewCategoryActivity tells
     * them apart.
     */
    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)

    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)

    @JvmStatic
    fun forUri(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)

    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri): Intent = ArticleStreamActivity.newIntent(context, uri)

    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri): Intent = ImageViewerActivity.newIntent(context, uri)

    /**
     * The when is used as a value with no else, so each ScreenType value needs its own branch
     * here.
     */
    @JvmStatic
    fun forScreen(context: Context, screenType: ClickAction.ScreenType, uri: MlnUri): Intent =
            when (screenType) {
                ClickAction.ScreenType.IMAGE_VIEWER -> forImageViewer(context, uri)
                ClickAction.ScreenType.IMAGE_GALLERY -> GalleryActivity.newIntent(context, uri, false)
                // The video viewer and the video gallery open the same activity and differ only in
                // the flag they pass.
                ClickAction.ScreenType.VIDEO_VIEWER -> VideoStreamActivity.newIntent(context, uri, true)
                ClickAction.ScreenType.VIDEO_GALLERY -> VideoStreamActivity.newIntent(context, uri, false)
                ClickAction.ScreenType.ARTICLE_VIEWER -> forArticle(context, uri)
                ClickAction.ScreenType.SUBCATEGORY_VIEWER -> forSubcategory(context, uri)
            }

    /** starts the intents as one back stack, the last on top */
    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        context.startActivities(intents.toTypedArray())
    }

    /**
     * The vararg form copies the intents into a list and uses the list form.
     */
    @JvmStatic
    fun launchIntents(context: Context, vararg intents: Intent) = launchIntents(context, intents.toList())

    @JvmStatic
    @JvmOverloads
    fun shareIntent(context: Context, share: Shareable.Share, imageUri: Uri? = null): Intent {
        // The text joins the title and the url with a newline and skips either when null, e.g.
        // title T and url U give "T\nU", and title T alone gives "T".
        val send = Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, share.title)
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(share.title, share.url).joinToString("\n"))
        if (imageUri != null) {
            send.type = "image/*"
            send.putExtra(Intent.EXTRA_STREAM, imageUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            send.type = "text/plain"
        }
        // The chooser, titled by R.string.share, lets the user pick the receiving app each time.
        return Intent.createChooser(send, context.getString(R.string.share))
    }
}
