package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * A screen of one subcategory. Its arguments carry the ids of the category and subcategory that
 * the screen's uri points at; the subcategory is looked up again in the loaded content.
 */
public abstract class SubcategoryBaseFragment extends Fragment {
    private static final String TAG = SubcategoryBaseFragment.class.getSimpleName();
    /**
     * The keys carry the class name as a prefix, so they cannot clash with a subclass's own
     * argument keys.
     */
    private static final String ARG_CATEGORY_ID = TAG + ".ARG_CATEGORY_ID";
    private static final String ARG_SUBCATEGORY_ID = TAG + ".ARG_SUBCATEGORY_ID";

    @Nullable private Subcategory subcategory;

    /**
     * The arguments for the first subcategory that the uri matches, or null when it matches none.
     */
    @Nullable
    public static Bundle createArguments(MlnUri uri) {
        // The loop returns on the first match; when nothing matches, it falls through to null.
        for (Subcategory subcategory : MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), uri)) {
            Bundle arguments = new Bundle();
            arguments.putString(ARG_CATEGORY_ID, subcategory.getParent().getId());
            arguments.putString(ARG_SUBCATEGORY_ID, subcategory.getId());
            return arguments;
        }
        return null;
    }

    protected abstract SubcategoryType getSubcatType();

    public String getCategoryId() {
        return getArguments() != null ? getArguments().getString(ARG_CATEGORY_ID) : null;
    }

    public String getSubcategoryId() {
        return getArguments() != null ? getArguments().getString(ARG_SUBCATEGORY_ID) : null;
    }

    public Subcategory getSubcategory() {
        // Cached after the first successful lookup. While nothing matches, every call searches
        // again; without arguments it stays null.
        if (subcategory == null && getSubcategoryId() != null) {
            for (Subcategory match : MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(),
                    new MlnNavUri(getCategoryId(), getSubcategoryId()))) {
                subcategory = match;
                break;
            }
        }
        return subcategory;
    }

    /**
     * Loads the articles of the subcategory and hands them, or the failure, over on the main
     * thread.
     */
    protected Subscription loadArticles(Subcategory subcategory, Action1<List<Article>> onLoaded,
                                        Action1<Throwable> onError) {
        // toList emits once, after the whole stream completes; an empty stream gives an empty
        // list. The caller has to unsubscribe when its view goes away.
        return MobileLocalNews.getContentRetriever().getContent(subcategory)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onLoaded, onError);
    }

    @Nullable
    public Category getCategory() {
        // Null when there are no arguments or they no longer match the loaded content.
        Subcategory subcategory = getSubcategory();
        return subcategory != null ? subcategory.getParent() : null;
    }
}
