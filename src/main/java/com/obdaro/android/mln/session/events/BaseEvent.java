/*
 * Base for events that keep the timestamp given at construction. Its toString shows the class's
 * simple name and the navigation context, e.g. "GenericRecordableEvent[Navigation / Category Open
 * / News]".
 */
package com.obdaro.android.mln.session.events;

/**
 * An event stamped with the time it happened.
 */
public abstract class BaseEvent implements Event {
    private final long timestamp;

    protected BaseEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getNaviagtionContextString() + "]";
    }
}
