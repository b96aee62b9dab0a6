package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.events.BaseEvent;

import com.google.common.base.Optional;

/**
 * A screen the reader saw.
 */
public abstract class ViewEvent extends BaseEvent {
    private final String screenTitle;

    protected ViewEvent(long timestamp, String screenTitle) {
        super(timestamp);
        this.screenTitle = screenTitle;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    /**
     * The screen title also serves as the context string shown in logs.
     */
    @Override
    public String getNaviagtionContextString() {
        return screenTitle;
    }

    /** the screen's name in the admin's reports, absent when it has none */
    public Optional<String> getScreenNameForAdmin() {
        // Absent by default. Subclasses that have a name in the admin's reports override this.
        return Optional.absent();
    }
}
