package com.ixrotor.android.mln.streams.util;

import com.ixrotor.android.mln.streams.adapter.StreamData;

import rx.functions.Func1;

/**
 * Reads the optional traits of stream data (StreamData's nested interfaces); data without a trait
 * gets its default.
 */
public enum StreamDataUtils {
	/**
	 * No constants. The enum only holds static helpers and cannot be instantiated.
	 */
	;

	/**
	 * isWide as an Rx predicate, e.g. for filter(). Data that is not Spannable is dropped.
	 */
	public static final Func1<StreamData, Boolean> WIDE_FILTER = new Func1<StreamData, Boolean>() {
		@Override
		public Boolean call(StreamData data) {
			return isWide(data);
		}
	};

	/** false unless the data is Spannable and wide */
	public static boolean isWide(StreamData data) {
		// Null data is not Spannable, so it reads as not wide. The same holds for the other
		// traits.
		return data instanceof StreamData.Spannable && ((StreamData.Spannable) data).isWide();
	}

	/** false unless the data is Movable and movable */
	public static boolean isMovable(StreamData data) {
		return data instanceof StreamData.Movable && ((StreamData.Movable) data).isMovable();
	}

	/** false unless the data is RouterRemovable and removable */
	public static boolean isRouterRemovable(StreamData data) {
		return data instanceof StreamData.RouterRemovable && ((StreamData.RouterRemovable) data).isRemovable();
	}

	/** NONE unless the data is Guardable */
	public static StreamData.Guardable.Direction getGuardingDirection(StreamData data) {
		return data instanceof StreamData.Guardable ? ((StreamData.Guardable) data).getGuardingDirection() : StreamData.Guardable.Direction.NONE;
	}
}
