package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Creates the view holders of one view type of a StreamAdapter.
 */
public interface ViewHolderFactory<VH extends PresentableViewHolder> {
	/**
	 * Makes a new holder of this type on each call. Parent is the group it will be shown in.
	 */
	@NonNull
	VH createViewHolder(@NonNull ViewGroup parent);

	/**
	 * The class of the holders this factory creates; cells check their holder against it.
	 */
	@NonNull
	Class<VH> getViewHolderType();
}
