/*
 * Forwards Timber log messages above DEBUG priority to Sentry as breadcrumbs, each stamped with
 * the current time and given a breadcrumb level mapped from its Android log priority.
 */
package com.obdaro.android.mln.session.sentry

import android.util.Log
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import java.util.Date
import timber.log.Timber

class SenTree : Timber.Tree() {

    private fun getSentryLevelForLogLevel(logLevel: Int): Breadcrumb.Level {
        return when (logLevel) {
            Log.DEBUG, Log.VERBOSE -> Breadcrumb.Level.DEBUG
            Log.WARN -> Breadcrumb.Level.WARNING
            Log.INFO -> Breadcrumb.Level.INFO
            Log.ERROR -> Breadcrumb.Level.ERROR
            else -> Breadcrumb.Level.INFO
        }
    }

    /**
     * Logs a breadcrumb to SentryManager.
     *
     * Specifically, we only care about priorities *higher* than DEBUG
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Verbose and debug output is dropped here, while an ASSERT log passes this check and
        // falls to the INFO default of the level mapping.
        if (priority > Log.DEBUG) {
            SentryManager.addBreadcrumb(
                breadcrumb = BreadcrumbBuilder()
                    .setLevel(getSentryLevelForLogLevel(priority))
                    .setMessage(message)
                    .setTimestamp(Date())
                    .build()
            )
        }
    }
}
