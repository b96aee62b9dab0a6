/*
 * Records an article scroll as a view event that also reports to Google Analytics, under category
 * Navigation and action Scrolled Article, with the scroll count as its value.
 */
package com.obdaro.android.mln.session.events.view

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent
import com.obdaro.mlndata.content.SubcategoryType
import com.google.common.base.Optional

class ArticleScrollEvent(timestamp: Long, type: SubcategoryType, name: String, private val scrollCount:Long)
    : ViewEvent(timestamp, "Scrollable Article"), GoogleAnalyticsEvent {

    override fun getEventAction(): String {
        return "Scrolled Article"
    }

    override fun getEventCategory(): String {
        return "Navigation"
    }

    /**
     * Built once at construction as the displayable subcategory name, a slash, then the article
     * name.
     */
    private val label = "${SubcategoryType.getDisplayableName(type)}/$name"
    override fun getEventLabel(): String {
        return label
    }

    override fun getEventValue(): Optional<Long> {
        return Optional.of(scrollCount)
    }
}
