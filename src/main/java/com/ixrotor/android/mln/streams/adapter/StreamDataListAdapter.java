/*
 * Stores cells in an ArrayList in display order, so adapter positions are list indexes. Each
 * incoming StreamData is turned into a Cell through createCell.
 */
package com.ixrotor.android.mln.streams.adapter;

import java.util.ArrayList;
import java.util.List;

public class StreamDataListAdapter extends StreamAdapter.Mutable {

	public StreamDataListAdapter(List<Extension> extensions) {
		super(extensions);
	}

	private List<Cell> cellList = new ArrayList<>();


	@Override
	public void addData(int index, StreamData data) {
		Cell cell = createCell(data);
		// createCell runs first, so a failing item leaves the list unchanged.
		cellList.add(index, cell);
	}

	@Override
	public StreamData removeData(int pos) {
		return cellList.remove(pos).getData();
	}

	@Override
	public void moveData(int fromPosition, int toPosition) {
		Cell cell = cellList.remove(fromPosition);
		// toPosition indexes the shortened list: moving 0 to 2 in [a, b, c] gives [b, c, a].
		cellList.add(toPosition, cell);
	}

	@Override
	public void setData(List<StreamData> list) {
		cellList.clear();
		List<Cell> newList = createCellsFromList(list);
		cellList.addAll(newList);
	}

	@Override
	public Cell getCell(int position) {
		return cellList.get(position);
	}

	@Override
	public int getItemCount() {
		return cellList.size();
	}
}
