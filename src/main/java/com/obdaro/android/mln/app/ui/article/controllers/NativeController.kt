/*
 * Fills an inflated article view with an article's byline and HTML body, and gives subclasses
 * title binding, card mode, font zoom and event recording. The constructor looks up four child
 * views and captures three base text sizes, which setFontZoom later offsets. bind formats the
 * byline from author and publish time and renders the body as clickable HTML. setCardMode keeps a
 * flag so that only real state changes touch the padding view and the click listener.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

open class NativeController(protected val nativeView: View) {

    /**
     * Each lookup casts with as? and throws IllegalStateException naming the resource entry, so a
     * layout missing the id or using a different widget type fails when the controller is built,
     * not later during binding.
     */
    protected val titleView: TextView = nativeView.findViewById<View>(R.id.title_view) as? TextView ?:
            throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.title_view)} and type ${TextView::class.java.simpleName}")

    protected val bylineView: TextView = nativeView.findViewById<View>(R.id.byline_view) as? TextView ?:
                                         throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.byline_view)} and type ${TextView::class.java.simpleName}")

    protected val nativeContentView: TextView = nativeView.findViewById<View>(R.id.native_view) as? TextView ?:
                                                throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.native_view)} and type ${TextView::class.java.simpleName}")

    protected val cardModePaddingView: View = nativeView.findViewById<View>(R.id.card_mode_padding) as View? ?:
                                                throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.card_mode_padding)} and type ${View::class.java.simpleName}")


    /**
     * These sizes are read once, in pixels, after the views above are assigned, so zooming always
     * adds to the original size instead of compounding.
     */
    private val baseTitleSize = titleView.textSize
    private val baseBylineSize = bylineView.textSize
    val baseNativeSize = nativeContentView.textSize
    private var isCardMode = false

    /** how much of the next article shows below this one, when the media asks for it */
    open val peekHeight: Int? = null

    protected fun isCardMode(): Boolean {
        return isCardMode
    }

    protected fun setCardMode(isCardMode: Boolean) {
        this.isCardMode = isCardMode
    }

    open fun bind(article: Article, subcategory: Subcategory) {
        configureByline(bylineView, article.author, article.pubEpoch)

        // The body is parsed as HTML, LinkMovementMethod makes its links tappable, and the link
        // color is fixed rather than taken from the theme.
        nativeContentView.bindOrHide(article.nativeContent) {
            text = Html.fromHtml(it)
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(Color.parseColor("#333333"))
        }
    }

    open fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // The flag starts false, so repeated calls with the same value change nothing, and a first
        // call with false leaves the layout's default padding visibility.
        if (shouldBeCard == isCardMode) {
            return
        }

        if (shouldBeCard) {
            cardModePaddingView.visibility = View.VISIBLE
            nativeView.setOnClickListener(footerListener)
        } else if (!shouldBeCard) {
            cardModePaddingView.visibility = View.GONE
            nativeView.setOnClickListener(null)
        }

        isCardMode = shouldBeCard
    }

    open fun setActive(shouldBeActive: Boolean) {
    }

    open fun unbind() {
    }

    fun getPeekHeight(): Int {
        // top is relative to the parent and the title's bottom is relative to nativeView, so the
        // sum is measured from the parent's top, e.g. 400 + 120 = 520 px; both are 0 before
        // layout.
        return nativeView.top + titleView.bottom
    }

    fun setFontZoom(zoomSize: Float) {
        // zoomSize is added in pixels, e.g. a 42 px base with zoom 6 gives 48 px, and zoom 0
        // restores the captured sizes.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTitleSize + zoomSize)
        bylineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseBylineSize + zoomSize)
        nativeContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseNativeSize + zoomSize)
    }

    protected fun recordViewEvent(cat: Category, subcat: Subcategory, title: String, type: MediaItem.MediaType) {
        val session = MLNSession.getExistingInstance(nativeView.context)
        // The event carries the category and subcategory names rather than the objects.
        session.recordEvent(session.eventFactory.createMediaViewEvent(cat.name, subcat.name, title, type))
    }

    protected fun configureTitle(titleView: TextView, title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    protected fun configureTitle(titleView: TextView, iconSpan: SpannableStringBuilder, title: String?) {
        titleView.bindOrHide(title) {
            // append changes the builder passed in, so reusing one builder across calls carries
            // earlier titles into the next.
            text = iconSpan.append(it)
        }

    }

    private fun configureByline(bylineView: TextView, author: String?, date: Long?) {
        // An empty author counts as missing, so the byline never reads just "by".
        val newAuthor = if (author.isNullOrEmpty()) null else author
        val authorText = if (newAuthor != null) "by $newAuthor" else null

        // DateTime(Long) reads the value as milliseconds since the epoch in the default time zone,
        // printed with month name, day, year and 12-hour time.
        val dateFormat = DateTimeFormat.forPattern("MMMM d, yyyy 'at' h:mm a")
        val dateText = date?.let { dateFormat.print(DateTime(it)) }

        if (authorText.isNullOrBlank() && dateText.isNullOrBlank()) {
            bylineView.bindOrHide(null) { text = it }
        } else {
            // author and date are joined by a separator only when both are present
            val byLineText = when {
                // With author A and no date this gives "by A", and with a date only, just the
                // formatted date.
                dateText.isNullOrBlank() -> authorText
                authorText.isNullOrBlank() -> dateText
                else -> "$authorText ${nativeView.context.getString(R.string.dot_thing)} $dateText"
            }

            bylineView.bindOrHide(byLineText) {
                text = it
            }
        }
    }
}
