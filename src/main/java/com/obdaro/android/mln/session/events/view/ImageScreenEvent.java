/*
 * Describes one visit to the image viewer screen and supplies its labels to Google, Adobe and
 * Quantcast analytics through the interfaces it implements. The constructor stores the category,
 * subcategory, type and article title, and each getter builds its label or data map from them when
 * it is called.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ImageScreenEvent extends ViewEvent implements
        GoogleAnalyticsScreen, AdobeState, QuantcastEvent {
    private static final String PHOTO_FMT = "%s:Photos";

    private String articleTitle;
    private String subcategoryName;
    private String categoryName;
    private SubcategoryType type;
    private static final String TITLE = "Image Viewer Screen";

    public ImageScreenEvent(long timestamp, String categoryName,
            String subcategoryName, SubcategoryType type, String articleTitle) {
        super(timestamp, TITLE);
        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        // An article titled "Storm" yields "Storm:Photos".
        return String.format(PHOTO_FMT, articleTitle);
    }

    @Override
    public String getScreenName() {
        // Categories "News" and "Local" give "News - Local - Image Viewer Screen".
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public Map<String, Object> getContextData(
            final Map<String, Object> result) {
        // Copies the caller's entries and adds section, subsection and content type; Guava's
        // builder throws if a value is null or if result already holds one of these keys.
        return ImmutableMap.<String, Object> builder().
                putAll(result).
                put("gnt.ssts.Subsection", subcategoryName).
                put("gnt.ssts.Section", categoryName).
                put("gnt.ContentType", "Article Gallery").build();
    }

    @Override
    public String getNaviagtionContextString() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(TITLE + " ("
                + SubcategoryType.getDisplayableName(type) + ")");
    }

}
