/*
 * Builds its view in code: a SwipeRefreshLayout around an EmptiableListContainer, whose content is
 * the subclass's inflated RecyclerView. The subclass supplies the layout, sets up the list in
 * setupRefreshableView and receives each loaded list in updateRefreshableData, while loadArticles
 * does the loading. Only one load is live at a time. A new load unsubscribes the previous one, and
 * onDestroyView unsubscribes the current one.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrotor.android.mln.streams.util.EmptiableListContainer;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * A subcategory screen that lists the subcategory's articles in a RecyclerView (the root of the
 * subclass's layout) under a pull to refresh, with an error view when nothing can be shown or the
 * list is empty. The
 * articles are loaded when the view is made and on each refresh.
 */
public abstract class RefreshableSubcategoryBaseFragment extends SubcategoryBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private EmptiableListContainer listContainer;
    private RecyclerView refreshableView;
    /**
     * Holds the latest load so it can be cancelled. It is null before the first load and after
     * onDestroyView.
     */
    @Nullable private Subscription loadingSubscription;

    protected abstract String getLoggingTag();

    @LayoutRes
    protected abstract int getRefreshableViewLayoutId();

    protected abstract void setupRefreshableView(RecyclerView view);

    protected abstract void updateRefreshableData(List<Article> data);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        listContainer = new EmptiableListContainer(inflater.getContext());
        // Inflated without attaching, then placed by setContentView, so the container decides
        // where the list sits next to its empty and error views.
        refreshableView = (RecyclerView) inflater.inflate(getRefreshableViewLayoutId(), listContainer, false);
        listContainer.setContentView(refreshableView);
        refreshLayout.addView(listContainer);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(MobileLocalNews.getAppThemeTinter().getColor());
        // Must run before the watcher line, which reads the adapter at that moment. An adapter set
        // later would not be watched.
        setupRefreshableView(refreshableView);
        // the container shows its empty view while the list has no items
        new EmptyRecyclerViewWatcher(listContainer).setAdapter(refreshableView.getAdapter());
        return refreshLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts only once the view exists, because loadContent drives
        // refreshLayout and the error view.
        loadContent();
    }

    @Override
    public void onRefresh() {
        loadContent();
    }

    @Override
    public void onDestroyView() {
        // Cancels a running load so its callbacks do not touch views of the destroyed layout.
        if (loadingSubscription != null) {
            loadingSubscription.unsubscribe();
            loadingSubscription = null;
        }
        super.onDestroyView();
    }

    public RecyclerView getRefreshableView() {
        return refreshableView;
    }

    public void setError(EmptiableListContainer.ErrorType errorType, boolean dark) {
        listContainer.setError(errorType, MobileLocalNews.getAppThemeTinter().getColor(), dark);
    }

    private void loadContent() {
        final Subcategory subcategory = getSubcategory();
        // With no subcategory there is nothing to load, so the spinner is stopped and a content
        // error is shown instead.
        if (subcategory == null) {
            refreshLayout.setRefreshing(false);
            setError(EmptiableListContainer.ErrorType.CONTENT, false);
            return;
        }
        // A pull during a running load drops the older load, so only the newest result reaches
        // updateRefreshableData.
        if (loadingSubscription != null) {
            loadingSubscription.unsubscribe();
        }
        refreshLayout.setRefreshing(true);
        loadingSubscription = loadArticles(subcategory, new Action1<List<Article>>() {
            @Override
            public void call(List<Article> articles) {
                refreshLayout.setRefreshing(false);
                updateRefreshableData(articles);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Every failure is logged and shown as an internet error, whatever its cause.
                Timber.w(throwable, "%s failed to load %s", getLoggingTag(), subcategory.getName());
                refreshLayout.setRefreshing(false);
                setError(EmptiableListContainer.ErrorType.INTERNET, false);
            }
        });
    }
}
