/*
 * One event that serves both Google Analytics and Adobe Analytics. It gives Google Analytics its
 * category, action and label with no value, and gives Adobe Analytics an action name of
 * "category:action" with the label in its context data. For ("Navigation", "Category Open",
 * "News") the action name is "Navigation:Category Open", the context gains gnt.EventLabel=News,
 * and the description is "Navigation / Category Open / News". A null label is left out of all
 * three. The class is open so that PaywallEvent can extend it.
 */
package com.obdaro.android.mln.session.events.generic

import com.google.common.base.Optional
import com.obdaro.android.mln.session.adobe.analytics.AdobeAction
import com.obdaro.android.mln.session.events.BaseEvent
import com.obdaro.android.mln.session.events.MLNEventUtils
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent

/**
 * An event given by its category, action and label, as both analytics services record it.
 */
open class GenericRecordableEvent(
        timestamp: Long,
        private val category: String,
        private val action: String,
        private val label: String?
) : BaseEvent(timestamp), GoogleAnalyticsEvent, AdobeAction {

    override fun getEventCategory(): String = category

    override fun getEventAction(): String = action

    override fun getEventLabel(): String? = label

    override fun getEventValue(): Optional<Long> = Optional.absent()

    override fun getActionName(): String = "$category:$action"

    /**
     * The map plus operator returns a new map and leaves base unchanged; an existing
     * gnt.EventLabel entry in base is replaced.
     */
    override fun getContextData(base: Map<String, Any>): Map<String, Any> =
            if (label != null) base + ("gnt.EventLabel" to label) else base

    override fun getNaviagtionContextString(): String = MLNEventUtils.buildDescription(category, action, label)

    companion object {
        // @JvmStatic lets Java call GenericRecordableEvent.create(...) without going through
        // Companion.
        @JvmStatic
        fun create(timestamp: Long, category: String, action: String, label: String?) =
                GenericRecordableEvent(timestamp, category, action, label)
    }
}
