package com.ixrotor.android.mln.streams.adapter.preparable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * PrepareCellList decides/declares when cells are ready to be presented
 * and adds them to the adapter. The goals are:
 *  - Prepare only one cell at a time
 *  - Show cells as soon as they are able
 *  - Show data in order
 *  - Notify changes to the underlying adapter when cells appear/disappear
 */

public class PrepareCellList<C extends PrepareCellList.PrepCell> {
    private final static int NOT_IN_ADAPTER = -1;

    /**
     * Every cell, in display order, whatever its state; the adapter holds only the SHOWN ones.
     */
    private final List<CellState<C>> masterList;
    private final Adapter<C> adapter;

    /**
     * Master list index up to which cells have been processed; only cells before it may be shown,
     * which keeps the display in order.
     */
    private int cursorPosition;
    private boolean notifyOnChange = true;

    public PrepareCellList(Adapter<C> adapter) {
        masterList = new ArrayList<>();
        cursorPosition = 0;
        // Starts the adapter empty so it matches the empty master list.
        adapter.clearCells();
        this.adapter = adapter;
    }

    /**
     * Replace all cells in the adapter.
     * @param newCells the list of cells to go in order
     */
    public void setCells(List<C> newCells) {
        for (CellState<C> oldCell : masterList) {
            if (oldCell.state == CellState.PREPARING) {
                cancelPrepare(oldCell);
            }
        }
        adapter.clearCells();
        masterList.clear();
        cursorPosition = 0;

        // Add to master list
        for (C cell : newCells) {
            CellState<C> newCell = new CellState<>(cell);
            masterList.add(newCell);
        }

        // Show any cells that can be shown
        setNotifying(false);
        // Notifications are suppressed while the cells are shown one by one and replaced by a
        // single notifyChanged afterwards.
        updateCursor();
        setNotifying(true);
        adapter.notifyChanged();
    }

    /**
     * Adds one new cell.
     * @param index   the index to add the cell in
     * @param cell  the cell to add
     */
    public void add(int index, C cell) {
        CellState<C> newCell = new CellState<>(cell);
        masterList.add(index, newCell);
        // Cells before the cursor are handled at once; at or after it they wait for updateCursor
        // to reach them.
        if (index < cursorPosition) {
            if (cell.getPreparable().isPresent()) {
                prepareCell(newCell);
            }
            else {
                showCell(index);
            }
        }

        // Show any cells that can be shown
        updateCursor();
    }

    /**
     * Replaces the data for the cell. Regardless of the preparability of
     * the cell, it will be removed and replaced as if it were new.
     */
    public void changeData(int index, C cell) {
        // Records whether the adapter held the old cell, so a change is notified even if the new
        // cell is not shown yet.
        boolean scrolledIntoView = false;
        setNotifying(false);

        // First kill the preparable to clean up resources
        CellState<C> oldCell = masterList.get(index);
        // A pending preparation is cancelled so its later completion cannot show the replaced
        // cell.
        if (oldCell.state == CellState.PREPARING) {
            cancelPrepare(oldCell);
        }
        else if(oldCell.state == CellState.SHOWN) {
            hideCell(index);
            scrolledIntoView = true;
        }

        // Remove this single from the master list
        masterList.remove(index);

        // Re-add it
        // The cell may have shown itself, which is fine
        add(index, cell);

        // Re-enable notifications
        setNotifying(true);

        // Only notify when the cell was in the adapter before
        // or is in the adapter now.
        if (scrolledIntoView ||
                masterList.get(index).state == CellState.SHOWN) {
            adapter.notifyChanged();
        }
    }

    /**
     * Removes one cell and shows the next cells
     */
    public void remove(int index) {
        // If the cell is shown, hide it
        CellState<C> cellState = masterList.get(index);
        if (CellState.SHOWN == cellState.state) {
            hideCell(index);
        }
        else if (CellState.PREPARING == cellState.state) {
            cancelPrepare(cellState);
        }

        masterList.remove(index);

        // Only move the cursor in the master list
        // to ensure we show the next cell, if any
        if (index < cursorPosition) {
            cursorPosition -= 1;
        }
        updateCursor();
    }

    /**
     * Returns the cell at the given master list index.
     * @return Cell data
     */
    public C getCell(int index) {
        CellState<C> cellState = masterList.get(index);
        return cellState.cell;
    }

    protected int getCursorPosition() {
        return cursorPosition;
    }

    /**
     * Mark that a cell has been backgrounded and skip preparation
     * @param cellState the state that is skipping preparation
     */
    private void skipCellPrep(CellState<C> cellState) {
        // A backgrounded cell stays PREPARING; only when it blocks the cursor does the cursor step
        // past it so later cells can show.
        int cellIndex = masterList.indexOf(cellState);
        Preconditions.checkState(cellIndex > -1, "Cell asked to be skipped but isn't in the master list");
        if (cellIndex == cursorPosition) {
            cursorPosition += 1;
            updateCursor();
        }
    }

    /**
     * Indicates that the cell has been prepared and that it can show itself
     * @param cellState the state for the cell that has completed preparation
     */
    private void completePrepare(CellState<C> cellState) {
        int cellIndex = masterList.indexOf(cellState);
        Preconditions.checkState(cellIndex > -1, "Cell was marked prepared but isn't in the master list");
        // Marked PREPARED before showCell, which requires that state.
        cellState.state = CellState.PREPARED;
        // Before the cursor the cell is shown in place; otherwise updateCursor shows it once the
        // cells ahead of it have been handled.
        if (cellIndex < cursorPosition) {
            showCell(cellIndex);
        }
        else {
            updateCursor();
        }
    }

    /**
     * Toggles notifying when cells are added / removed to/from the adapter
     */
    private void setNotifying(boolean notifyNow) {
        notifyOnChange = notifyNow;
    }

    /**
     * Adds cells to the adapter from the master list
     */
    private void updateCursor() {
        // Show prepared cell(s) and skip shown ones
        // When the next cell hasn't started preparing, start it
        // Stop at a cell that is still preparing
        while (cursorPosition < masterList.size()) {
            CellState<C> cell = masterList.get(cursorPosition);
            switch (cell.state) {
                case CellState.PREPARED:
                    showCell(cursorPosition);
                    break;
                case CellState.WAITING_FOR_PREPARE:
                    prepareCell(cell);
                    break;
                case CellState.SHOWN:
                    cursorPosition += 1;
                    continue;
            }
            // The cursor moves on only when the next cell is not PREPARING; it stops at a
            // preparing cell so cells behind it are not shown out of order.
            CellState<C> nextCell = cursorPosition < masterList.size() ?
                    masterList.get(cursorPosition) :
                    null;

            if (nextCell != null && CellState.PREPARING != nextCell.state) {
                cursorPosition += 1;
            }
            else {
                break;
            }
        }
    }

    private void prepareCell(final CellState<C> cellState) {
        // Only called for cells whose Preparable is present; get() fails on an absent one.
        Preparable preparable = cellState.cell.getPreparable().get();
        cellState.state = CellState.PREPARING;
        preparable.prepare(new Preparable.PrepListener() {
            @Override
            public void onPrepComplete() {
                // A completion that arrives after cancelPrepare or a reset is ignored.
                if (cellState.state == CellState.PREPARING) {
                    completePrepare(cellState);
                }
            }

            @Override
            public void onPrepBackgrounded() {
                if (cellState.state == CellState.PREPARING) {
                    skipCellPrep(cellState);
                }
            }
        });
    }

    private void cancelPrepare(CellState<C> cellState) {
        Preparable preparable = cellState.cell.getPreparable().get();
        cellState.state = CellState.WAITING_FOR_PREPARE;
        preparable.cancelPrepare();
    }

    private void showCell(int masterListIndex) {
        CellState<C> cellState = masterList.get(masterListIndex);
        // Checked before the adapter position is computed, because getAdapterPosition counts SHOWN
        // cells.
        Preconditions.checkState(
                CellState.PREPARED == cellState.state,
                "Unable to show cell that isn't already prepared");
        int adapterPosition = getAdapterPosition(masterListIndex);
        // When no shown cell follows this one, the cell is appended at the end of the adapter.
        if (adapterPosition == NOT_IN_ADAPTER) {
            adapterPosition = adapter.getItemCount();
        }
        cellState.state = CellState.SHOWN;
        adapter.showCell(adapterPosition, cellState.cell);

        if (notifyOnChange) {
            adapter.notifyInserted(adapterPosition);
        }
    }

    private void hideCell(int masterListIndex) {
        CellState<C> cellState = masterList.get(masterListIndex);
        Preconditions.checkState(
                CellState.SHOWN == cellState.state,
                "Unable to hide a cell that isn't already in the adapter");

        int adapterPosition = getAdapterPosition(masterListIndex);

        Preconditions.checkState(
                adapterPosition != NOT_IN_ADAPTER,
                "Unable to hide a cell that isn't in the adapter");

        // The state is reset before hideCell so a preparable cell goes back to waiting and an
        // unpreparable one back to prepared.
        cellState.resetState();
        adapter.hideCell(adapterPosition);

        if (notifyOnChange) {
            adapter.notifyRemoved(adapterPosition);
        }
    }

    /**
     * The adapter position is the number of SHOWN cells before the index; for example, with shown
     * cells at 0 and 2, index 3 gives position 2.
     */
    private int getAdapterPosition(int masterListIndex) {
        int shownLength = 0;
        for (int i = 0; i < masterListIndex; i += 1) {
            if (CellState.SHOWN == masterList.get(i).state) {
                shownLength += 1;
            }
        }
        // All shown cells before the cell are still in the adapter, indexes
        // do not shift between the two containers.
        return shownLength >= adapter.getItemCount() ?
                NOT_IN_ADAPTER :
                shownLength;
    }

    /**
     * For the cell adapter.
     * Implements ways to add or change items in the backing list
     */
    public interface Adapter<C extends PrepCell> {
        void showCell(int index, C cell);
        void hideCell(int index);
        void clearCells();
        int getItemCount();
        void notifyChanged();
        void notifyInserted(int index);
        void notifyRemoved(int index);
    }

    /**
     * A cell that can optionally be Preparable
     */
    public interface PrepCell {
        Optional<Preparable> getPreparable();
    }

    /**
     * Holds information about a PrepCell
     */
    private static class CellState<C extends PrepCell> {
        static final int WAITING_FOR_PREPARE = 0;
        static final int PREPARING = 1;
        static final int PREPARED = 2;
        static final int SHOWN = 3;

        final C cell;
        int state;

        public CellState(C cell) {
            this.cell = cell;
            resetState();
        }

        void resetState() {
            // Cells with no Preparable need no preparation and start as PREPARED.
            if (cell.getPreparable().isPresent()) {
                state = WAITING_FOR_PREPARE;
            }
            else {
                state = PREPARED;
            }
        }

    }

}
