/*
 * Gives each grid position either the full row width or a single column, depending on whether the
 * StreamAdapter cell's data is wide. A per-position list of wide flags is built from the adapter
 * and kept in step by a registered data observer. Whole or range changes rebuild the list, while
 * inserts, removes and moves patch it in place. Every change invalidates the span index cache that
 * the constructor enables, so the grid recomputes its spans.
 */
package com.ixrotor.android.mln.streams.util;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for a GridLayoutManager to set the width of
 * an item in a StreamAdapter. This will implement cell
 * wide/wrap_content logic.
 */
public class CellAdapterSpanLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Parallel to adapter positions: entry i is true when cell i should span maxWidth columns.
     */
    private List<Boolean> wideSpans;
    private final RecyclerView.AdapterDataObserver observer;
    private int maxWidth;
    @Nullable
    private StreamAdapter adapter;

    public CellAdapterSpanLookup(int spanCount, StreamAdapter adapter) {
        wideSpans = new ArrayList<>();
        maxWidth = spanCount;
        observer = new CellDataObserver();
        // The cache stays correct only because each change to wideSpans or maxWidth invalidates
        // it.
        setSpanIndexCacheEnabled(true);
        setAdapter(adapter);
    }

    public void setAdapter(@Nullable StreamAdapter adapter) {
        if (this.adapter != null) {
            // Stops observing the previous adapter before switching. wideSpans is rebuilt from the
            // new adapter below.
            clear();
        }
        this.adapter = adapter;
        wideSpans.clear();
        invalidateSpanIndexCache();
        // A null adapter leaves wideSpans empty, so every position then gets the full width.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            syncSpans();
        }
    }

    public void clear() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
            // After this the observer no longer fires, and wideSpans keeps its last contents until
            // the next setAdapter.
            adapter = null;
        }
    }

    public void setColumns(int columns) {
        maxWidth = columns;
        invalidateSpanIndexCache();
    }

    @Override
    public int getSpanSize(int position) {
        // Positions outside the known list default to the full width. With 3 columns, a wide cell
        // gets 3 and a narrow one gets 1, so three narrow cells share a row.
        int spanSize = maxWidth;

        if (position >= 0 && position < wideSpans.size()) {
            boolean isWide = wideSpans.get(position);
            if (!isWide) {
                spanSize = 1;
            }
        }

        return spanSize;
    }

    private class CellDataObserver extends RecyclerView.AdapterDataObserver {
        private CellDataObserver() {
            super();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            syncSpans();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            syncSpans();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            syncSpans();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            addSpans(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            removeSpans(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Handled as a removal followed by an insertion; addSpans re-reads the cells at the
            // new positions from the adapter, which already reflects the move.
            removeSpans(fromPosition, itemCount);
            addSpans(toPosition, itemCount);
        }
    }

    private void syncSpans() {
        Preconditions.checkNotNull(
                adapter,
                "syncSpans should always be called from the observer " +
                        "which requires us to hold reference to adapter");
        wideSpans.clear();
        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            final StreamAdapter.Cell cell = adapter.getCell(i);
            wideSpans.add(StreamDataUtils.isWide(cell.getData()));
        }

        invalidateSpanIndexCache();
    }

    private void addSpans(int addStart, int itemCount) {
        Preconditions.checkNotNull(
                adapter,
                "addSpans should only ever be called from the observer");
        // Inserts one flag at a time at ascending positions, so each flag lands at its adapter
        // index; the adapter must already hold the new cells when it notifies.
        for (int i = 0; i < itemCount; i++) {
            int adapterPosition = addStart + i;
            final StreamAdapter.Cell cell = adapter.getCell(adapterPosition);
            wideSpans.add(adapterPosition, StreamDataUtils.isWide(cell.getData()));
        }
        invalidateSpanIndexCache();
    }

    private void removeSpans(int removeStart, int itemCount) {
        // Each removal shifts the following entries down to removeStart
        for (int i = 0; i < itemCount; i++) {
            wideSpans.remove(removeStart);
        }
        invalidateSpanIndexCache();
    }
}
