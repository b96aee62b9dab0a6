package com.obdaro.android.mln.session.sentry

import io.sentry.Sentry
import io.sentry.event.Breadcrumb

/**
 * The app's crash reporting: set up with the app's DSN, it keeps a trail of breadcrumbs that is
 * sent with a crash report.
 */
object SentryManager {
    @JvmStatic
    fun init(dsn: String?) {
        Sentry.init(dsn)
    }

    @JvmStatic
    fun addBreadcrumb(breadcrumb: Breadcrumb) {
        // Breadcrumbs are kept on the current context, so they are sent with a later report from
        // that context.
        Sentry.getContext().recordBreadcrumb(breadcrumb)
    }
}
