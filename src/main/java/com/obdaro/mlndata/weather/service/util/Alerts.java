/*
 * Holds RxJava operators for alert streams as constants and factories, in an enum with no values
 * so it is never instantiated. EXTRACT_ALERTS flattens alert data into single alerts, the two
 * filter factories drop alerts, and GET_MOST_IMPORTANT combines two alerts into one.
 */
package com.obdaro.mlndata.weather.service.util;

import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.AlertData;
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public enum Alerts {
    ;

    /**
     * Returns the first argument only when it compares strictly greater than the second, otherwise
     * the second. On a tie the second argument is kept.
     */
    public static Func2<Alert, Alert, Alert> GET_MOST_IMPORTANT = new Func2<Alert, Alert, Alert>() {
        @Override
        public Alert call(Alert alert, Alert alert2) {
            Alert curMostImportant = alert2;
            Alert nextItem = alert;
            if (nextItem.compareTo(curMostImportant) > 0) {
                curMostImportant = nextItem;
            }
            return curMostImportant;
        }
    };

    public static Func1<AlertData, Observable<Alert>> EXTRACT_ALERTS = new Func1<AlertData, Observable<Alert>>() {
        @Override
        public Observable<Alert> call(AlertData alertData) {
            return Observable.from(alertData.getAlerts());
        }
    };

    /**
     * Parses the expiry with DateTime.parse and keeps an alert only while the reference time is
     * strictly before that expiry. An alert that expires exactly at the reference time is dropped.
     */
    public static Func1<Alert, Boolean> filterExpiredAlerts(final DateTime referenceTimeToFilterAgainst) {
        return new Func1<Alert, Boolean>() {
            @Override
            public Boolean call(Alert alert) {
                DateTime alertExpirationTime = DateTime.parse(alert.getExpires().getTimestampInLocalTimezone());
                return referenceTimeToFilterAgainst.isBefore(alertExpirationTime);
            }
        };
    }

    /**
     * Compares enum ordinals, so the order of the severity constants decides the result. The
     * minimum itself passes.
     */
    public static Func1<Alert, Boolean> filterMinimumSeverity(final AlertSeverity minimumServerity) {
        return new Func1<Alert, Boolean>() {
            @Override
            public Boolean call(Alert alert) {
                return alert.getSeverity().ordinal() >= minimumServerity.ordinal();
            }
        };
    }
}
