package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;

/**
 * Interface for data elements that need a display.
 */
public interface StreamData {

	/**
	 * Combined with the view type to build stable adapter ids, so it should stay the same for the
	 * same item.
	 */
	String getId();

	/**
	 * Interface for streamADT that can remove themselves from streams
	 */
	public interface Removable {
		void removeSelf();
	}

	/**
	 * Interface to delegate removal of data from the stream
	 */
	public interface Remover {
		void remove(@NonNull StreamData data);
	}

	/**
	 * Interface for streamADT that can span the entire list.
	 */
	public interface Spannable {
		boolean isWide();
	}

	/**
	 * Interface for spannable streamADT that can change width.
	 */
	public interface Flexible extends Spannable {
		boolean isFlexible();
		void setWide(boolean wide);
	}

	/**
	 * Interface for data elements that can be moved
	 */
	public interface Movable {
		/**
		 * Whether the data can be moved
		 */
		boolean isMovable();
	}

	/**
	 * Interface for streamADT that can be removed by a router
	 */
	public interface RouterRemovable {
		boolean isRemovable();
	}

	/**
	 * Interface for data elements that guard adjacent items
	 */
	public interface Guardable {

		/**
		 * Which neighbouring items a guard protects: none, the previous one, the next one, or
		 * both.
		 */
		public enum Direction {
			NONE, PREVIOUS, NEXT, ALL
		}

		/**
		 * Specify which direction the guard should protect for
		 */
		Direction getGuardingDirection();
	}
}
