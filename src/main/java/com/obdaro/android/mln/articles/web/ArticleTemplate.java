package com.obdaro.android.mln.articles.web;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

/**
 * The HTML pages that article bodies are spliced into: the stream template for article streams,
 * the hybrid template for the rest, each with the URL it was loaded from as its base.
 */
public class ArticleTemplate {
    private final String hybridTemplate;
    private final String hybridBaseUrl;
    private final String streamTemplate;
    private final String streamBaseUrl;

    public ArticleTemplate(String hybridTemplate, String hybridBaseUrl,
                           String streamTemplate, String streamBaseUrl) {
        this.hybridTemplate = hybridTemplate;
        this.hybridBaseUrl = hybridBaseUrl;
        this.streamTemplate = streamTemplate;
        this.streamBaseUrl = streamBaseUrl;
    }

    /**
     * Only ARTICLE_STREAM uses the stream pages. Every other type uses the hybrid ones.
     */
    private static boolean isStream(Subcategory subcategory) {
        return subcategory.getSubcategoryType() == SubcategoryType.ARTICLE_STREAM;
    }

    public String getTemplateForSubcategory(Subcategory subcategory) {
        return isStream(subcategory) ? streamTemplate : hybridTemplate;
    }

    /**
     * Uses the same test as the template, so a template always comes with its own base URL.
     */
    public String getTemplateBaseUrlForSubcategory(Subcategory subcategory) {
        return isStream(subcategory) ? streamBaseUrl : hybridBaseUrl;
    }
}
