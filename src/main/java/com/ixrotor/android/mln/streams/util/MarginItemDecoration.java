/*
 * Computes each RecyclerView item's offsets from two Specs: horizontalSpec feeds left and right,
 * and verticalSpec feeds top and bottom. An item on the outer edge of the list or grid gets the
 * start or end value, and every other side gets mid. Grid and linear managers each have their own
 * path, and a ViewHolder that implements Augmentor can then edit the result. The result is stored
 * in the view's tag and reused when the view no longer has an adapter position. The observer from
 * createOffsetInvalidator should be registered on the adapter so that earlier items are
 * re-measured after inserts.
 */
package com.ixrotor.android.mln.streams.util;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrotor.android.mln.streams.R;

import timber.log.Timber;

/**
 * ItemDecoration that interprets Spec objects as four possible margin values, and then adjusts them according to where an item
 * appears in the layout based on adapter position.
 * <p>
 * Honors margin information set by {@link Augmentor}s
 * </p>
 */


public class MarginItemDecoration extends RecyclerView.ItemDecoration {

    private final Spec horizontalSpec;
    private final Spec verticalSpec;

    /**
     * A simple interface for classes that might want custom behavior in {@link MarginItemDecoration}.
     */
    public interface Augmentor {
        /**
         * Receives outRect after the layout-based offsets are filled in, so changes made here
         * override them and are cached with them.
         */
        void onAugmentMargins(@NonNull Rect margins);
    }

    /**
     * Holds pixel margins, with mid applied to each side of an inner edge. Two neighbours each add
     * mid, so newSpec(16) gives start 16, mid 8 and end 16, which leaves a 16px gap between items.
     * The int casts truncate, so newSpec(15) gives mid 7 and a gap of 14.
     */
    public static class Spec {
        public final int start;
        public final int mid;
        public final int end;

        public static Spec newSpec(float mid) {
            return new Spec(mid, mid / 2f, mid);
        }

        public Spec(float start, float mid, float end) {
            this.start = (int) start;
            this.mid = (int) mid;
            this.end = (int) end;
        }

        public Spec withStart(float start) {
            return new Spec(start, mid, end);
        }

        /**
         * The argument is halved the same way as in newSpec, while withStart and withEnd store
         * their argument unchanged.
         */
        public Spec withMid(float mid) {
            return new Spec(start, mid / 2f, end);
        }

        public Spec withEnd(float end) {
            return new Spec(start, mid, end);
        }

    }

    public MarginItemDecoration(Spec horizontalSpec, Spec verticalSpec) {
        this.horizontalSpec = horizontalSpec;
        this.verticalSpec = verticalSpec;
    }

    /**
     * Only insertions trigger invalidation. Appending items changes which item is last, so the old
     * last item's end offset must be recomputed.
     */
    public RecyclerView.AdapterDataObserver createOffsetInvalidator(final RecyclerView recyclerView) {
        return
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    recyclerView.invalidateItemDecorations();
                }
            };
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base implementation zeroes outRect, so a layout manager that is neither grid nor
        // linear gets zero offsets, apart from any Augmentor changes.
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.LayoutManager layout = parent.getLayoutManager();

        int adapterPosition = parent.getChildAdapterPosition(view);
        // Holds the Rect stored on the last successful pass for this view.
        Rect cachedOffsets = (Rect) view.getTag(R.id.tag_item_decoration);

        // With no adapter position, the row and column cannot be computed, so the last cached
        // offsets are replayed. If nothing is cached, the offsets stay zero.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            if (cachedOffsets != null) {
                outRect.set(cachedOffsets);
            } else {
                Timber.w("Attempting to get offsets for view that is not in the adapter: %s", view);
            }
        } else {
            // GridLayoutManager extends LinearLayoutManager, so the grid check has to come first
            // or grids would take the linear path.
            if (layout instanceof GridLayoutManager) {
                computeGridPadding((GridLayoutManager) layout, view, parent, outRect);
            } else if (layout instanceof LinearLayoutManager) {
                computeLinearPadding((LinearLayoutManager) layout, view, parent, outRect);
            }

            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            if (holder instanceof Augmentor) {
                ((Augmentor) holder).onAugmentMargins(outRect);
            }

            // The Rect in the tag is reused instead of allocating one on every pass. It is a copy,
            // so later edits to outRect do not change it.
            if (cachedOffsets == null) {
                cachedOffsets = new Rect(outRect);
            } else {
                cachedOffsets.set(outRect);
            }
            view.setTag(R.id.tag_item_decoration, cachedOffsets);
        }
    }

    private void computeGridPadding(GridLayoutManager lm, View child, RecyclerView parent, Rect outOffsets) {
        int adapterPosition = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        int maxSpanCount = lm.getSpanCount();
        GridLayoutManager.SpanSizeLookup lookup = lm.getSpanSizeLookup();

        // ColumnIdx 0 == left side
        int rowIdx = lookup.getSpanGroupIndex(adapterPosition, maxSpanCount);
        // Columns always map to left and right, and span groups always map to top and bottom.
        int columnIdx = lookup.getSpanIndex(adapterPosition, maxSpanCount);
        // Every item in the span group of the last adapter item gets the bottom end margin. The
        // count is at least one here because a valid position was found.
        int lastGroupRow = lookup.getSpanGroupIndex(adapter.getItemCount() - 1, maxSpanCount);

        if (columnIdx == 0) {
            outOffsets.left = horizontalSpec.start;
        } else {
            outOffsets.left = horizontalSpec.mid;
        }

        if (rowIdx == 0) {
            outOffsets.top = verticalSpec.start;
        } else {
            outOffsets.top = verticalSpec.mid;
        }

        // An item touches the right edge when its span ends at the span count. For example, with 3
        // spans, an item at span index 1 with span size 2 gives 1 + 2 = 3, so it gets end.
        if (columnIdx + lookup.getSpanSize(adapterPosition) == maxSpanCount) {
            outOffsets.right = horizontalSpec.end;
        } else {
            outOffsets.right = horizontalSpec.mid;
        }

        if (rowIdx == lastGroupRow) {
            outOffsets.bottom = verticalSpec.end;
        } else {
            outOffsets.bottom = verticalSpec.mid;
        }
    }

    private void computeLinearPadding(LinearLayoutManager lm, View child, RecyclerView parent, Rect outOffsets) {
        int adapterPosition = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        boolean isFirst = adapterPosition == 0;
        boolean isLast = adapterPosition == adapter.getItemCount() - 1;

        lm.getOrientation();

        // Along the scroll axis the first item gets start, the last gets end and the rest get mid.
        // The cross axis always gets start and end. A single item gets both start and end.
        if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL) {
            outOffsets.left = isFirst ? horizontalSpec.start : horizontalSpec.mid;
            outOffsets.top = verticalSpec.start;
            outOffsets.right = isLast ? horizontalSpec.end : horizontalSpec.mid;
            outOffsets.bottom = verticalSpec.end;
        } else {
            outOffsets.left = horizontalSpec.start;
            outOffsets.top = isFirst ? verticalSpec.start : verticalSpec.mid;
            outOffsets.right = horizontalSpec.end;
            outOffsets.bottom = isLast ? verticalSpec.end : verticalSpec.mid;
        }
    }

}
