/*
 * Reports to a listener whether an adapter holds any items, acting as the adapter's data observer.
 * setAdapter moves registration to the new adapter and always notifies once. After that, each data
 * change recounts the items and notifies only when the empty state flips. Both the listener and
 * the adapter are held weakly, so this watcher does not keep them alive.
 */
package com.ixrotor.android.mln.streams.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Listen to the state of the RecyclerView so an EmptyView may be shown.
 */
public class EmptyRecyclerViewWatcher extends RecyclerView.AdapterDataObserver {
    /**
     * If the listener has been collected, the empty state is still tracked but no longer reported.
     */
    private WeakReference<OnEmptyStatusListener> wOnEmptyStatusListener;
    private WeakReference<RecyclerView.Adapter> wAdapter;

    /**
     * Starts true, so a first non-forced check on a non-empty adapter counts as a change.
     */
    private boolean isEmpty;

    public EmptyRecyclerViewWatcher(@NonNull OnEmptyStatusListener listener) {
        isEmpty = true;
        wOnEmptyStatusListener = new WeakReference<>(null);
        wOnEmptyStatusListener = new WeakReference<>(listener);
        wAdapter = new WeakReference<>(null);
    }

    public void setAdapter(@NonNull RecyclerView.Adapter adapter) {
        RecyclerView.Adapter prevAdapter = wAdapter.get();
        if (prevAdapter != null) {
            prevAdapter.unregisterAdapterDataObserver(this);
        }

        wAdapter = new WeakReference<>(adapter);
        adapter.registerAdapterDataObserver(this);
        // Forced so the listener learns the starting state even when it matches the previous one,
        // for example a new empty adapter replacing an empty one.
        checkEmpty(true);
    }

    /**
     * Determines if the adapter is empty and calls the listener.
     *
     * @param force
     *      Forces a notification to the OnEmptyStatusListener
     */
    private void checkEmpty(boolean force) {
        boolean newIsEmpty = wAdapter.get().getItemCount() == 0;
        boolean changed = (newIsEmpty != isEmpty);

        if (force || changed) {
            OnEmptyStatusListener em = wOnEmptyStatusListener.get();
            if (em != null) {
                em.onEmpty(newIsEmpty);
            }
        }
        // Stored even when no listener remains, so the next check compares against the actual last
        // state.
        isEmpty = newIsEmpty;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        checkEmpty(false);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        checkEmpty(false);
    }


    public interface OnEmptyStatusListener {
        void onEmpty(boolean isEmpty);
    }
}
