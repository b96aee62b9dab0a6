/*
 * Presenter contract: attach a view of the declared type, then later detach it.
 */
package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;

public interface ListPresenter<VIEW> {
	void attachView(@NonNull VIEW view);
	
	Class<VIEW> getViewType();

	void detach();
}
