package com.obdaro.android.mln.articles

import android.content.Context
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.view.ArticleScrollEvent
import com.obdaro.mlndata.content.Subcategory

/**
 * Counts the articles a reader pages through in a subcategory and records the count when sent
 * (then starts again).
 */
class ArticleScrollMetric(private val subcategory: Subcategory?, context: Context) {
    private val session = MLNSession.getExistingInstance(context)
    /**
     * A set, so going back to a page doesn't count it twice. For example, positions 0, 1, 1, 2
     * give a count of 3.
     */
    private val seen = mutableSetOf<Int>()

    fun activePosition(position: Int) {
        seen.add(position)
    }

    fun sendMetric() {
        // Without a subcategory nothing is recorded, and the positions are kept.
        val subcategory = subcategory ?: return
        // Nothing is recorded for an empty count.
        if (seen.isEmpty()) return
        session.recordEvent(ArticleScrollEvent(MobileLocalNews.getClock().timestamp(),
                subcategory.subcategoryType, subcategory.name, seen.size.toLong()))
        seen.clear()
    }
}
