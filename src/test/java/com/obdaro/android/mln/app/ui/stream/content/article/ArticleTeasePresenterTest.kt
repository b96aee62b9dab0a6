/*
 * Tests ArticleTeasePresenter without any UI. A Tease view records what the presenter hands it,
 * and a presenter from Factory is attached to it. The test then checks the text cut, the share
 * state, the share action and the audio launch. It also checks that canCreate accepts the same
 * data only when the factory's first flag is false and its media type is null.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleTeasePresenterTest {
    /**
     * Every view call the test checks writes into a field, and every other call does nothing.
     */
    class Tease : ArticleTeasePresenter.View {
        var description: String? = null
        var sharable: Boolean? = null
        /**
         * Stays false unless setVideoUrl is called at all, whatever URL it would be given.
         */
        var videoUrlSet = false
        var shared: Shareable.Share? = null
        var audio: MlnUri? = null
        override fun share(data: Shareable.Share) { shared = data }
        override fun detach() {}
        override fun setDescription(description: String?, duration: Int?) { this.description = description }
        override fun setFooter(date: Long?, isSharable: Boolean) { sharable = isSharable }
        override fun setImage(image: ArticleImageData?) {}
        override fun setTitle(title: String?) {}
        override fun navigate(clickAction: ClickAction) {}
        override fun onLaunchAudio(content: MlnUri) { audio = content }
        override fun onLaunchVideoStream(content: MlnUri) {}
        override fun onLaunchImageStream(content: MlnUri) {}
        override fun setStyle(style: Article.Style) {}
        override fun setVideoUrl(videoUrl: String?) { videoUrlSet = true }
        override fun setMediaType(mediaType: MediaItem.MediaType?, imageCount: Int, videoDuration: Int?) {}
    }

    @Test
    fun aTeaseCutsLongTextSharesAndIsMatchedByItsFactory() {
        val uri = MlnUris.parseUri("mln://local/nav/news/local/guid-1/IMAGE")
        val share = Shareable.Share("Storm", "https://www.newsapp.example/share/guid-1")
        // The 900-character description is longer than the 800-character cut asserted below, and
        // the Share given here is what share must pass on.
        val data = ArticleStreamData(ContentData("guid-1", null, null, ClickAction(uri, ClickAction.ScreenType.ARTICLE_VIEWER),
                "Storm", "x".repeat(900), null, null, share, 1000L), null, false, null, Article.Style.NORMAL)
        val presenter = ArticleTeasePresenter.Factory(false, null).createPresenter(data)
        val tease = Tease()
        // Attaching the view is what pushes the description, footer and video URL into the Tease.
        presenter.attachView(tease)

        assertEquals(800, tease.description!!.length)
        assertEquals(true, tease.sharable)
        assertFalse("only video teases get a video url", tease.videoUrlSet)
        presenter.share()
        assertEquals(share, tease.shared)
        presenter.launchAudio()
        // Audio is launched with the tease's click-action URI, the same one built at the start of
        // the test.
        assertEquals(uri, tease.audio)

        assertTrue(ArticleTeasePresenter.Factory(false, null).canCreate(data))
        // The same data is refused once the first factory flag is true, or when the factory is
        // made for VIDEO media.
        assertFalse(ArticleTeasePresenter.Factory(true, null).canCreate(data))
        assertFalse(ArticleTeasePresenter.Factory(false, MediaItem.MediaType.VIDEO).canCreate(data))
    }
}
