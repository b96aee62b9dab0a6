/*
 * RecyclerView adapter that turns StreamData into Cells by picking the one Extension that accepts
 * each item. That extension's index in the list serves as the view type, so later holder creation
 * goes back to the same extension. Each Cell carries a stable id, its presenter and the holder
 * class it needs. Binding hands the presenter to the holder, recycling takes it away, and window
 * attach or detach toggles the holder's visibility flag. Subclasses supply the storage behind
 * getCell.
 */
package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter;

import java.util.List;

/**
 * An adapter that facilitates multiple view types, by collecting
 * ViewHolder creations/bindings into extensions.
 */
public abstract class StreamAdapter extends HookableAdapter<PresentableViewHolder> {

	@NonNull
	private final ImmutableList<Extension> extensions;

	public StreamAdapter(List<Extension> extensions) {
		// The list is copied so the positions that serve as view types cannot shift afterwards;
		// Guava's copyOf throws on null elements.
		this.extensions = ImmutableList.copyOf(extensions);
		// Stable ids come from each Cell's id via getItemId.
		this.setHasStableIds(true);
	}

	public Cell createCell(StreamData data) {
		Extension extension = null;
		int extensionType = -1;
		// Checks every extension instead of stopping at the first match, so ambiguity is caught:
		// if extensions 0 and 2 both accept the data, the second match throws
		// IllegalArgumentException.
		for (int i = 0, extensionsSize = extensions.size(); i < extensionsSize; i++) {
			if (extensions.get(i).shouldExtend(data)) {
				if (extension != null) {
					throw new IllegalArgumentException("Found multiple extensions for StreamData " + data);
				}
				extension = extensions.get(i);
				extensionType = i;
			}
		}

		// No match also throws IllegalArgumentException.
		Preconditions.checkArgument(extension != null, "Unable to find an extension for StreamData " + data);

		return extension.createCell(data, extensionType);
	}

	/**
	 * Wraps createCell so FluentIterable can map each item.
	 */
	private Function<StreamData, Cell> STREAM_DATA_CELL_FUNCTION = new Function<StreamData, Cell>() {
		@Override
		public Cell apply(StreamData input) {
			return createCell(input);
		}
	};

	public List<Cell> createCellsFromList(List<StreamData> list) {
		// toList builds an immutable list right away, so any item without exactly one extension
		// aborts the whole conversion.
		return FluentIterable.from(list).transform(STREAM_DATA_CELL_FUNCTION).toList();
	}

	public abstract Cell getCell(int position);

	@Override
	public PresentableViewHolder onHookedCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the extension index chosen in createCell; for example, 2 sends creation to
		// extensions.get(2).
		return extensions.get(viewType).createViewHolder(parent);
	}

	@Override
	public void onHookedBindViewHolder(PresentableViewHolder holder, int position) {
		getCell(position).bind(holder);
	}

	@Override
	public long getItemId(int position) {
		return getCell(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return getCell(position).viewType;
	}

	@Override
	public void onViewRecycled(PresentableViewHolder holder) {
		// Detaches the presenter before the holder is reused for another position.
		holder.unsetPresenter();
	}

	@Override
	public boolean onFailedToRecycleView(PresentableViewHolder holder) {
		holder.unsetPresenter();
		// Clears the presenter, then returns true to ask RecyclerView to recycle the holder
		// anyway.
		return true;
	}

	@Override
	public void onViewAttachedToWindow(PresentableViewHolder holder) {
		holder.onVisibilityChange(true);
	}

	@Override
	public void onViewDetachedFromWindow(PresentableViewHolder holder) {
		holder.onVisibilityChange(false);
	}


	/**
	* Interface for determining whether an extension supports a piece of data.
	*/
	public interface Extendable {
		boolean shouldExtend(StreamData data);
	}

	public interface PresenterFactory<D extends StreamData, V, P extends ListPresenter<V>> {
		boolean canCreate(@NonNull D data);

		@NonNull
		P createPresenter(@NonNull D data);
	}

	/**
	 * Extension class for adding additional data support to the StreamAdapter.
	 */
	public static class Extension<D extends StreamData, V, P extends ListPresenter<V>, VH extends PresentableViewHolder<V, P>, PF extends PresenterFactory<D, V, P>, VHF extends ViewHolderFactory<VH>> implements Extendable {

		final Class<D> dataType;

		final PF presenterFactory;
		final VHF viewHolderFactory;

		public Extension(Class<D> dataType, PF presenterFactory, VHF viewHolderFactory) {

			this.dataType = dataType;
			this.presenterFactory = presenterFactory;
			this.viewHolderFactory = viewHolderFactory;
		}

		@Override
		public boolean shouldExtend(StreamData data) {
			// The isInstance test guards the cast, so data of another type is rejected before
			// canCreate sees it.
			return dataType.isInstance(data) && presenterFactory.canCreate(dataType.cast(data));
		}

		public Cell<V, P, VH> createCell(StreamData data, int viewType) {
			P presenter = presenterFactory.createPresenter(dataType.cast(data));
			// The int and the String id concatenate into a string whose hash is widened to long:
			// viewType 3 and id "abc" hash "3abc".
			long adapterId = (viewType + data.getId()).hashCode();
			return new Cell<>(adapterId, presenter, viewHolderFactory.getViewHolderType(), viewType, data);
		}

		public VH createViewHolder(ViewGroup parent) {
			return (VH) viewHolderFactory.createViewHolder(parent);
		}
	}

	public static class Cell<V, P extends ListPresenter<V>, VH extends PresentableViewHolder<V, P>> {

		final long id;

		final Class<VH> viewHolderType;

		final P presenter;

		final int viewType;

		final StreamData data;

		public Cell(long id, P presenter, Class<VH> viewHolderType, int viewType, StreamData data) {
			this.id = id;
			this.viewHolderType = viewHolderType;
			this.presenter = presenter;
			this.viewType = viewType;
			this.data = data;
		}

		public void bind(PresentableViewHolder holder) {
			// Throws IllegalArgumentException when the holder is not of the extension's holder
			// class.
			Preconditions.checkArgument(viewHolderType.isInstance(holder));
			VH vh = viewHolderType.cast(holder);
			vh.setPresenter(presenter);
		}

		public P getPresenter() {
			return presenter;
		}

		public StreamData getData() {
			return data;
		}
	}

	/**
	 * Adds positional add, remove, move and replace-all operations, with storage left to
	 * subclasses.
	 */
	public static abstract class Mutable extends StreamAdapter {

		public abstract void addData(int index, StreamData data);

		public abstract StreamData removeData(int pos);

		public abstract void moveData(int fromPosition, int toPosition);

		public abstract void setData(List<StreamData> data);

		public Mutable(List<Extension> extensions) {
			super(extensions);
		}
	}
}
