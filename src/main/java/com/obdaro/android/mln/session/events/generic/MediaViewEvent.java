/*
 * Analytics event for viewing or playing a media item, reported through the GoogleAnalyticsEvent
 * and QuantcastEvent interfaces. It always uses the Content category, the media name as label and
 * no value. The action text is chosen from the media type.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;

public class MediaViewEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {

  private String categoryName;
  private String subcategoryName;
  private String mediaName;
  private MediaItem.MediaType type;

  public MediaViewEvent(long timestamp, String categoryName, String subcategoryName, String mediaName, MediaItem.MediaType type) {
    super(timestamp);
    this.categoryName = categoryName;
    this.subcategoryName = subcategoryName;
    this.mediaName = mediaName;
    this.type = type;
  }

  @Override
  public String getEventCategory() {
    return "Content";
  }

  @Override
  public String getEventAction() {
    // A type with no case here keeps "Unknown". The type must not be null, because switching on a
    // null enum throws NullPointerException.
    String res = "Unknown";
    switch (type) {
      case IMAGE:
        res = "Image Viewed";
        break;
      case VIDEO:
        res = "Video Played";
        break;
      case AUDIO:
        res = "Audio Played";
        break;
    }

    return res;
  }

  @Override
  public String getEventLabel() {
    return mediaName;
  }

  @Override
  public Optional<Long> getEventValue() {
    return Optional.absent();
  }

  @Override
  public String getNaviagtionContextString() {
    // Joins the category, subcategory and media name through MLNEventUtils into the navigation
    // context string.
    return MLNEventUtils.buildDescription(categoryName, subcategoryName, mediaName);
  }
}
