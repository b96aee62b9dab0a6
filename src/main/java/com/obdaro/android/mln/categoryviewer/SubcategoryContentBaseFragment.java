package com.obdaro.android.mln.categoryviewer;

/**
 * A screen of the content of one subcategory (its articles one by one), named in logs by its tag.
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {
    protected abstract String getLoggingTag();
}
