/*
 * Builds the app's analytics events, each stamped with the clock's timestamp at the moment it is
 * built rather than when a recorder later handles it. Most calls produce a generic
 * category/action/label event. Image screens, media views and push subscriptions get their own
 * event types. The session creates the factory with its own clock, so event times and the
 * session's start time come from one source.
 */
package com.obdaro.android.mln.session;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent;
import com.obdaro.android.mln.session.events.generic.MediaViewEvent;
import com.obdaro.android.mln.session.events.generic.PushSubscriptionEvent;
import com.obdaro.android.mln.session.events.view.ImageScreenEvent;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.time.Clock;

/**
 * Makes the app's events, stamped with the session's clock.
 */
public class EventFactory {
    private final Clock clock;

    /**
     * Package-private, so only code in this package can build one; MLNSession passes in its own
     * clock.
     */
    EventFactory(Clock clock) {
        this.clock = clock;
    }

    public Event createFrontPageViewEvent() {
        // With a null label, the generic event adds no label to Adobe context data, and its
        // description holds only category and action.
        return GenericRecordableEvent.create(clock.timestamp(), "Navigation", "Front Page View", null);
    }

    public Event createCategoryOpenEvent(Category category) {
        return GenericRecordableEvent.create(clock.timestamp(), "Navigation", "Category Open", category.getName());
    }

    public Event createArticleSetOpenEvent(Category category, Subcategory subcategory) {
        // Names are joined with a bare "/", e.g. "News/Local", unlike the " / " separator used in
        // descriptions.
        return GenericRecordableEvent.create(clock.timestamp(), "Navigation", "Article Set Open", category.getName() + "/" + subcategory.getName());
    }

    public Event createArticleViewEvent(Category category, Subcategory subcategory, Article article) {
        return GenericRecordableEvent.create(clock.timestamp(), "Content", "Article View",
                category.getName() + "/" + subcategory.getName() + "/" + article.getTitle());
    }

    public Event createImageScreenEvent(Category category, Subcategory subcategory, String title) {
        return new ImageScreenEvent(clock.timestamp(), category.getName(), subcategory.getName(), subcategory.getSubcategoryType(), title);
    }

    public Event createMediaViewEvent(String categoryName, String subcategoryName, String mediaName, MediaItem.MediaType type) {
        return new MediaViewEvent(clock.timestamp(), categoryName, subcategoryName, mediaName, type);
    }

    public Event createWebPageViewedEvent(String url) {
        return GenericRecordableEvent.create(clock.timestamp(), "Content", "Web Page Viewed", url);
    }

    public Event createWeatherWidgetClickedEvent() {
        return GenericRecordableEvent.create(clock.timestamp(), "Navigation", "Weather Widget Clicked", null);
    }

    public Event createPushSubscriptionEvent(String channelId, boolean isSubscribed) {
        return new PushSubscriptionEvent(clock.timestamp(), channelId, isSubscribed);
    }

    /**
     * An event of the app's own workings, for the debug log only.
     */
    public Event createInternalEvent(final String source, final String message) {
        // The anonymous class gets only a timestamp and a context string from BaseEvent, none of
        // the category, action or label accessors that the generic events carry.
        return new BaseEvent(clock.timestamp()) {
            @Override
            public String getNaviagtionContextString() {
                // E.g. source "Feed" and message "loaded" give "Feed: loaded".
                return source + ": " + message;
            }
        };
    }
}
