/*
 * Fetches a channel's current conditions and its most important unexpired alert of at least
 * moderate severity, then merges them into one AlertConditions value delivered to a listener on
 * the Android main thread. Impl keeps a single subscription: each new request unsubscribes the
 * previous one and cancel drops it, so only the latest request reaches its listener. The two
 * service calls are zipped; a failed alert lookup falls back to no alert title, while a
 * current-conditions failure or a missing field yields ServiceError.
 */
package com.obdaro.android.mln.app.interactor

import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity
import com.obdaro.mlndata.weather.service.data.v1.CurrentConditionData
import com.obdaro.mlndata.weather.service.util.Alerts
import org.joda.time.DateTime
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.NoSuchElementException
import kotlin.math.roundToInt

interface WeatherAlertConditionsInteractor {

    interface OnAlertConditions {
        fun onAlertConditions(alertConditions: AlertConditions)
    }

    sealed class AlertConditions {
        data class Result(
            // epoch of the last update
            val updateTime: Long,
            val description: String,
            val icon: String,
            val alertTitle: String?,
            private val fahrenheit: Int,
            private val celsius: Int
        ) : AlertConditions() {
            /**
             * Both rounded temperatures are stored, so either unit can be read from the same
             * result.
             */
            fun getTemp(units: WeatherService.Units): Int = when (units) {
                WeatherService.Units.IMPERIAL -> fahrenheit
                WeatherService.Units.METRIC -> celsius
            }
        }

        data class ServiceError(
            val message: String?
        ) : AlertConditions()
    }

    fun requestAlertConditions(channelId: String, listener: OnAlertConditions)
    fun cancel()

    class Impl(
        private val service: WeatherService
    ) : WeatherAlertConditionsInteractor {

        private var subscription: Subscription? = null

        override fun cancel() {
            subscription?.unsubscribe()
            subscription = null
        }

        override fun requestAlertConditions(channelId: String, listener: OnAlertConditions) {
            // Unsubscribing the earlier request keeps a superseded response from reaching its
            // listener.
            subscription?.unsubscribe()

            val current = service.getCurrentConditions(channelId).toSingle()
            // scan with GET_MOST_IMPORTANT folds the remaining alerts pairwise and last keeps the
            // final fold, so alerts A, B, C give f(f(A, B), C). With no alerts left, last signals
            // NoSuchElementException; onErrorReturn below turns that into an empty AlertHolder
            // without logging. Any other alert failure is logged and also gives a null title, so
            // alerts never fail the whole request.
            val alert = service.getAlertsForChannel(channelId)
                .filter(Alerts.filterExpiredAlerts(DateTime()))
                .filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
                .scan(Alerts.GET_MOST_IMPORTANT)
                .last() // most important of all alerts
                .map { item ->
                    AlertHolder(item.title)
                }
                .switchIfEmpty(Observable.just(AlertHolder(null)))
                .toSingle()
                .onErrorReturn { error ->
                    if (!(error is NoSuchElementException)) {
                        Timber.w(error, "Failure while attempting to get alerts")
                    }
                    AlertHolder(null)
                }

            // zip waits for both singles, so an error from the current-conditions call fails the
            // zip and reaches the error callback as ServiceError.
            val zip = Single.zip(current, alert) { c, a ->
                parse(c, a)
            }.observeOn(AndroidSchedulers.mainThread())

            subscription = zip.subscribe(
                { alertConditions ->
                    listener.onAlertConditions(alertConditions)
                },
                { err ->
                    Timber.w(err, "Error when requesting alert conditions")
                    listener.onAlertConditions(
                        AlertConditions.ServiceError(err.message)
                    )
                }
            )
        }

        private data class AlertHolder(
            val alertTitle: String?
        )

        // The timestamp, label, icon URL and both temperatures are all required, and any null
        // gives ServiceError instead of a Result; only the alert title may stay null. Temperatures
        // round to the nearest integer, so 71.5 becomes 72.
        private fun parse(current: CurrentConditionData, alert: AlertHolder): AlertConditions {
            val updateTime = current.timestamp?.epoch
            val desc = current.conditions?.label
            val icon = current.conditions?.icon?.url

            val tempFahr = current.temperature?.fahrenheitTemp?.roundToInt()
            val tempCelsius = current.temperature?.celsiusTemp?.roundToInt()
            return if (updateTime != null &&
                    desc != null &&
                    icon != null &&
                    tempFahr != null &&
                    tempCelsius != null) {
                AlertConditions.Result(
                    updateTime,
                    desc,
                    icon,
                    alert.alertTitle,
                    tempFahr,
                    tempCelsius)
            } else {
                AlertConditions.ServiceError("Invalid response, missing required field")
            }
        }
    }
}
