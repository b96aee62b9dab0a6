/*
 * Loads the subcategory's articles once the view exists, copies them into a list the subclass
 * reads, and then calls onContentUpdated or onContentUpdateError. The subscription lives from
 * onViewCreated to onDestroyView, where it is cancelled so that no callback arrives after the view
 * is gone.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * A screen of the content of one subcategory (its articles one by one): the articles are loaded
 * when the view is made, and the subclass is told once they are in or could not be loaded.
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {
    /**
     * The same list instance lasts for the fragment's life, so references from getContentArticles
     * see each new load.
     */
    private final List<Article> contentArticles = new ArrayList<>();
    @Nullable private Subscription contentSubscription;

    protected abstract String getLoggingTag();

    protected abstract void onContentUpdated();

    protected abstract void onContentUpdateError();

    public List<Article> getContentArticles() {
        return contentArticles;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Subcategory subcategory = getSubcategory();
        // Without arguments, or when the subcategory is not in the loaded content, the subclass is
        // told of an error at once and nothing is loaded.
        if (subcategory == null) {
            onContentUpdateError();
            return;
        }
        contentSubscription = loadArticles(subcategory, new Action1<List<Article>>() {
            @Override
            public void call(List<Article> articles) {
                // Clearing first makes a repeated load replace the articles instead of appending
                // to them.
                contentArticles.clear();
                contentArticles.addAll(articles);
                onContentUpdated();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.w(throwable, "%s failed to load its content", getLoggingTag());
                onContentUpdateError();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Null when no subcategory was found or the view was already destroyed.
        if (contentSubscription != null) {
            contentSubscription.unsubscribe();
            contentSubscription = null;
        }
        super.onDestroyView();
    }
}
