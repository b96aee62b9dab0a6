package com.ixrotor.android.mln.streams.adapter.preparable;

import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream adapter that shows each cell only once its presenter is prepared, in data order (see
 * PrepareCellList). Positions of addData, removeData and moveData are those of the data, shown or
 * not; getCell and the adapter positions count only the shown cells.
 */
public class PreparingStreamDataAdapter extends StreamAdapter.Mutable {

	/**
	 * The cells on screen, changed only through the callbacks below. Adapter positions and getCell
	 * index this list.
	 */
	private final List<Cell> shownCells = new ArrayList<>();
	/**
	 * All cells, shown or not. Data positions index this list.
	 */
	private final PrepareCellList<PrepCellHolder> cells;

	public PreparingStreamDataAdapter(List<Extension> extensions) {
		super(extensions);
		// The callback indices are positions in shownCells, so each notification matches what
		// getCell returns.
		cells = new PrepareCellList<>(new PrepareCellList.Adapter<PrepCellHolder>() {
			@Override
			public void showCell(int index, PrepCellHolder cell) {
				shownCells.add(index, cell.cell);
			}

			@Override
			public void hideCell(int index) {
				shownCells.remove(index);
			}

			@Override
			public void clearCells() {
				shownCells.clear();
			}

			@Override
			public int getItemCount() {
				return shownCells.size();
			}

			@Override
			public void notifyChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void notifyInserted(int index) {
				notifyItemInserted(index);
			}

			@Override
			public void notifyRemoved(int index) {
				notifyItemRemoved(index);
			}
		});
	}

	@Override
	public void addData(int index, StreamData data) {
		// The cell joins hidden; PrepareCellList decides when it is shown.
		cells.add(index, new PrepCellHolder(createCell(data)));
	}

	@Override
	public StreamData removeData(int pos) {
		// The data is read before remove, since the holder leaves the list with it.
		final StreamData data = cells.getCell(pos).cell.getData();
		cells.remove(pos);
		return data;
	}

	@Override
	public void moveData(int fromPosition, int toPosition) {
		final PrepCellHolder cell = cells.getCell(fromPosition);
		// toPosition counts the list after this removal. Moving 0 to 2 in [a, b, c] gives [b, c]
		// and then [b, c, a]. The same holder is reused, so the cell keeps its presenter.
		cells.remove(fromPosition);
		cells.add(toPosition, cell);
	}

	@Override
	public void setData(List<StreamData> data) {
		// Every cell is made anew, and the whole list is replaced in one call.
		final List<PrepCellHolder> newCells = new ArrayList<>();
		for (Cell cell : createCellsFromList(data)) {
			newCells.add(new PrepCellHolder(cell));
		}
		cells.setCells(newCells);
	}

	@Override
	public Cell getCell(int position) {
		return shownCells.get(position);
	}

	@Override
	public int getItemCount() {
		return shownCells.size();
	}

	/**
	 * A cell whose presenter, when Preparable, is what gets prepared.
	 */
	private static class PrepCellHolder implements PrepareCellList.PrepCell {
		final Cell cell;

		PrepCellHolder(Cell cell) {
			this.cell = cell;
		}

		@Override
		public Optional<Preparable> getPreparable() {
			final Object presenter = cell.getPresenter();
			// Absent means there is nothing to prepare for this cell.
			return presenter instanceof Preparable ? Optional.of((Preparable) presenter) : Optional.<Preparable>absent();
		}
	}
}
