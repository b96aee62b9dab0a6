package com.obdaro.android.mln.session.events.view

import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.mlndata.content.Subcategory

/**
 * Recorded when a related article is clicked.
 */
class RelatedArticleClickEvent(timestamp: Long, subcat: Subcategory, label: String)
    : GenericRecordableEvent(timestamp, "Navigation", "Related Article Click", "${subcat.name}/$label")
