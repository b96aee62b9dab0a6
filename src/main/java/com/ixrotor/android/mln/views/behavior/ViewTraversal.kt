/*
 * Walks a view's descendants lazily and yields those that pass the filter, in breadth-first or
 * pre-order depth-first order, optionally not descending into views that match. The class is its
 * own Iterator, with the pending list as the queue, so an instance serves one walk at a time and
 * forRoot resets it.
 */
package com.ixrotor.android.mln.views.behavior

import android.view.View
import android.view.ViewGroup

class ViewTraversal(
        private val dfs : Boolean = true,
        private val prune : Boolean = false,
        private val filter : (View) -> Boolean = { true }
) : Iterator<View> {
    private val children = mutableListOf<View>()

    // Only the root's descendants are tested, never the root itself; the returned sequence reads
    // this iterator and can be consumed once.
    fun forRoot(root: View) = children.clear().also {
        addChildren(root)
    }.run { asSequence().filter(filter) }

    override fun hasNext() = children.isNotEmpty()

    override fun next(): View = children.removeAt(0).also {
        // With prune, a matching view's subtree is skipped, so nested targets inside a target are
        // not yielded.
        if (!prune || !filter(it)) addChildren(it)
    }

    private fun addChildren(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // Depth-first inserts children at the front of the queue, breadth-first appends them
                children.add(if (dfs) i else children.size, view.getChildAt(i))
            }
        }
    }
}
