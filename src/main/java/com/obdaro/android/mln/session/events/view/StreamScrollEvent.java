/*
 * Reports a scroll through a content stream as a Google Analytics event with category "Navigation"
 * and action "Scrolled Stream". The label joins the subcategory type's displayable name and the
 * category name with a slash, and the scroll count becomes the event value.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;

public class StreamScrollEvent extends ViewEvent implements
        GoogleAnalyticsEvent {
    private static final String ACTION = "Scrolled Stream";
    private static final String CATEGORY = "Navigation";
    private static final String TITLE = "Scrollable Stream";
    private final String label;
    private final long scrollCount;

    public StreamScrollEvent(long timestamp, SubcategoryType type,
            String categoryName, long scrollCount) {
        super(timestamp, TITLE);
        this.label = String.format("%s/%s",
                SubcategoryType.getDisplayableName(type), categoryName);
        this.scrollCount = scrollCount;
    }

    @Override
    public String getEventLabel() {
        return label;
    }

    @Override
    public Optional<Long> getEventValue() {
        // The count is always supplied, so the event value is never absent.
        return Optional.of(scrollCount);
    }

    @Override
    public String getEventAction() {
        return ACTION;
    }

    @Override
    public String getEventCategory() {
        return CATEGORY;
    }

}
