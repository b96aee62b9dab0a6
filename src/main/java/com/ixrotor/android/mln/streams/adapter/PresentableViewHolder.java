/*
 * RecyclerView holder that carries at most one presenter and offers itself as that presenter's
 * view if it matches the presenter's declared view type. A static WeakHashMap records which holder
 * each presenter was last attached to. Both sides are held weakly, so neither keeps the other
 * alive.
 */
package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.common.base.Preconditions;

public class PresentableViewHolder<PV, P extends ListPresenter<PV>> extends RecyclerView.ViewHolder {

	// Tracks which holder each presenter is currently attached to.
	private static final Map<ListPresenter<?>, WeakReference<PresentableViewHolder<?, ?>>> ATTACHED_HOLDERS =
			new WeakHashMap<>();

	protected boolean isVisible = false;

	private P presenter;

	public PresentableViewHolder(View itemView) {
		super(itemView);
	}

	void setPresenter(P presenter) {
		// Swapping presenters detaches the old one first.
		if (this.presenter != null) {
			this.presenter.detach();
		}
		this.presenter = presenter;

		Class<PV> viewType = presenter.getViewType();
		Preconditions.checkState(viewType.isInstance(this), "Unable to set presenter on unsupported view");
		this.presenter.attachView(viewType.cast(this));
		ATTACHED_HOLDERS.put(presenter, new WeakReference<PresentableViewHolder<?, ?>>(this));
	}

	void unsetPresenter() {
		if (presenter != null) {
			WeakReference<PresentableViewHolder<?, ?>> owner = ATTACHED_HOLDERS.get(presenter);
			// Detaches only if no owner is recorded or this holder still owns the presenter; if
			// the presenter has since been bound elsewhere, only the local field is cleared.
			if (owner == null || owner.get() == this) {
				ATTACHED_HOLDERS.remove(presenter);
				presenter.detach();
			}
			presenter = null;
		}
	}

	protected void onVisibilityChange(boolean isVisible) {
		this.isVisible = isVisible;
	}

	@Nullable
	protected P getPresenter() {
		return presenter;
	}
}
