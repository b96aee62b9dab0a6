/*
 * A named event bus on a publish subject. Each send is logged under the bus's name and then
 * delivered to every current subscriber.
 */
package com.obdaro.android.tools.rx;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;
import timber.log.Timber;

/**
 * A named event bus: what is sent reaches everyone subscribed at that time.
 */
public final class RxBus<EVENT> {
    private final String name;
    private final Subject<EVENT, EVENT> subject;

    private RxBus(String name, Subject<EVENT, EVENT> subject) {
        this.name = name;
        // Wrapping in SerializedSubject makes concurrent send calls deliver one event at a time,
        // which plain Rx subjects do not ensure.
        this.subject = new SerializedSubject<>(subject);
    }

    public static <EVENT> RxBus<EVENT> publishBus(String name) {
        // A publish subject replays nothing, so a subscriber misses events sent before it
        // subscribed.
        return new RxBus<>(name, PublishSubject.<EVENT>create());
    }

    public void send(EVENT event) {
        Timber.v("%s: %s", name, event);
        subject.onNext(event);
    }

    public Observable<EVENT> asObservable() {
        return subject.asObservable();
    }
}
