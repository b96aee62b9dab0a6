/*
 * Turns epoch-millisecond timestamps into display strings for the stream UI. formatElapsedTime
 * measures a time's age against the device clock and picks relative text or a day-based pattern.
 * getFullDate and getTimeOfDay apply fixed Joda patterns. formatNotificationDateTopper compares
 * calendar days at local midnight and falls back to getFullDate.
 */
package com.obdaro.android.mln.app.ui.stream.util

import android.content.res.Resources
import com.obdaro.android.mln.R
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import kotlin.math.floor

object DateUtils {

  private const val ONE_MINUTE_IN_SECONDS = 60

  private const val ONE_HOUR_IN_SECONDS = ONE_MINUTE_IN_SECONDS * 60

  private const val ONE_DAY_IN_SECONDS = ONE_HOUR_IN_SECONDS * 24

  private const val ONE_SECOND_IN_MS = 1000

  @JvmStatic
  fun formatElapsedTime(resources: Resources, dateEpoch: Long): String {
    //Diff in ms
    val currentTimeEpoch = System.currentTimeMillis()
    val diff = currentTimeEpoch - dateEpoch

    //Diff in seconds
    val diffSeconds = diff / ONE_SECOND_IN_MS

    // Whole elapsed days, so "yesterday" means 24 to 48 hours old, not the previous calendar day;
    // e.g. 30 hours ago gives diffSeconds 108000 and floor(108000 / 86400) = 1.
    val days = floor(diffSeconds.toDouble() / ONE_DAY_IN_SECONDS).toInt()
    return when {
      // Zero is treated as "no date" and yields an empty string.
      dateEpoch == 0L ->
        ""
      // Only timestamps that are positive and strictly before now get elapsed text; any other
      // value, including now or later, gets the "the future" string.
      dateEpoch in 1 until currentTimeEpoch -> {
        if (days > 0) {
          val formatString = when (days) {
            1 -> {
              "'${resources.getString(R.string.date_format_yesterday)}' h:mm a"
            }
            in 2..7 -> "EEE h:mm a"
            else -> "MM/dd/yyyy"
          }
          DateTimeFormat.forPattern(formatString).print(dateEpoch)
        } else {
          // Branches match in order, so exactly 60 seconds still shows "now"; e.g. 90 minutes
          // gives diffSeconds 5400, which falls to the hours branch with floor(5400 / 3600) = 1.
          when (diffSeconds) {
            in 0..ONE_MINUTE_IN_SECONDS ->
              resources.getString(R.string.date_format_now)
            in ONE_MINUTE_IN_SECONDS..ONE_HOUR_IN_SECONDS -> {
              val minutes = floor(diffSeconds.toDouble() / 60).toInt()
              resources.getQuantityString(R.plurals
                  .date_format_minutes_ago, minutes, minutes)
            }
            else -> {
              val hours = floor(diffSeconds.toDouble() / 3600).toInt()
              resources.getQuantityString(R.plurals
                  .date_format_hours_ago, hours, hours)
            }
          }
        }
      }
      else ->
        resources.getString(R.string.date_format_the_future)
    }
  }

  @JvmStatic
  fun getFullDate(dateEpoch: Long) =
      DateTimeFormat.forPattern("MMMMM dd").print(dateEpoch) as String

  @JvmStatic
  fun getTimeOfDay(dateEpoch: Long) = DateTimeFormat.forPattern("h:mm a").print(dateEpoch) as String

  @JvmStatic
  fun formatNotificationDateTopper(resources: Resources, dateEpoch: Long): String {
    // Both sides are cut to local midnight, so DateTime equality below means "same calendar day".
    val today = DateTime.now().withTimeAtStartOfDay()
    val yesterday = today.minusDays(1)
    val dateForValue = DateTime(dateEpoch).withTimeAtStartOfDay()
    return when (dateForValue) {
      today ->
        resources.getString(R.string.date_format_today).toUpperCase()
      yesterday ->
        resources.getString(R.string.date_format_yesterday).toUpperCase()
      else ->
        getFullDate(dateEpoch)
    }
  }
}
