package com.obdaro.android.mln.session.events.generic

/**
 * A paywall moment, e.g. the meter's limit reached ("Paywall", "LIMIT").
 */
class PaywallEvent(
    timeStamp: Long,
    status: Status
) : GenericRecordableEvent(timeStamp, "Application", "Paywall", status.name) {
    /**
     * The status name becomes the event label, e.g. "LIMIT" or "LOGIN".
     */
    enum class Status { LIMIT, LOGIN }
}
