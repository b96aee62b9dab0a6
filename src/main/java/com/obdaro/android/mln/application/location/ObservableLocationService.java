/*
 * Wraps LocationManager in a cold Observable that emits one location per subscription. Each
 * subscription first compares the last known fixes of all enabled providers and emits the newest.
 * Only when no provider has one does it register a listener on every enabled provider and wait for
 * the first update. timeout bounds that wait, and first() cuts the stream to a single value.
 */
package com.obdaro.android.mln.application.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/**
 * The device's location as an Observable: the last known fix when there is one, else the first
 * new fix; fails when none comes in time. The caller checks the location permission first.
 */
public class ObservableLocationService {
    private final LocationManager locationManager;

    public ObservableLocationService(Context context) {
        // Uses the application context, so the service keeps no reference to the calling activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Without the location permission, the LocationManager calls below throw SecurityException
     * when a subscriber subscribes.
     */
    @SuppressLint("MissingPermission")
    public Observable<Location> getLocation(int time, TimeUnit unit) {
        // subscribeOn(mainThread) runs this OnSubscribe, and so the listener registration, on the
        // main thread.
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                Location best = null;
                for (String provider : locationManager.getProviders(true)) {
                    final Location last = locationManager.getLastKnownLocation(provider);
                    // Keeps the newest fix by getTime and skips providers with none. For example,
                    // fixes at 1000 and 1500 ms give the one at 1500.
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                }
                if (best != null) {
                    subscriber.onNext(best);
                    subscriber.onCompleted();
                    return;
                }
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The listener is removed at its first call, so later updates from the
                        // other providers are not delivered.
                        locationManager.removeUpdates(this);
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                for (String provider : locationManager.getProviders(true)) {
                    // With a minimum time and distance of 0, any update from any provider is
                    // accepted, and updates arrive on the main looper.
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
                // Removing the listener on unsubscription covers the timeout and downstream
                // unsubscribing, as well as the normal first fix.
                subscriber.add(Subscriptions.create(() -> locationManager.removeUpdates(listener)));
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).timeout(time, unit).first();
    }
}
