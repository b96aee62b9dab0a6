package com.obdaro.android.tools.rx;

import java.lang.ref.WeakReference;

import rx.SingleSubscriber;

/**
 * A single's subscriber that hands its result to a receiver together with a key (usually the
 * caller who asked), holding both weakly so a late result reaches no one who has gone.
 */
public final class KeyedSingleSubscriber<KEY, VALUE> extends SingleSubscriber<VALUE> {

    public interface Receiver<KEY, VALUE> {
        void onSuccess(KEY key, VALUE value);

        void onError(KEY key, Throwable error);
    }

    /**
     * Held weakly so that this subscriber, kept alive by the pending single, does not keep the
     * receiver or the key alive.
     */
    private final WeakReference<Receiver<KEY, VALUE>> receiver;
    private final WeakReference<KEY> key;

    private KeyedSingleSubscriber(Receiver<KEY, VALUE> receiver, KEY key) {
        this.receiver = new WeakReference<>(receiver);
        this.key = new WeakReference<>(key);
    }

    public static <KEY, VALUE> KeyedSingleSubscriber<KEY, VALUE> create(Receiver<KEY, VALUE> receiver, KEY key) {
        return new KeyedSingleSubscriber<>(receiver, key);
    }

    @Override
    public void onSuccess(VALUE value) {
        final Receiver<KEY, VALUE> r = receiver.get();
        final KEY k = key.get();
        // If either has been collected, the result is dropped without notice.
        if (r != null && k != null) {
            r.onSuccess(k, value);
        }
    }

    @Override
    public void onError(Throwable error) {
        final Receiver<KEY, VALUE> r = receiver.get();
        final KEY k = key.get();
        // Errors are dropped the same way once the receiver or key is gone.
        if (r != null && k != null) {
            r.onError(k, error);
        }
    }
}
