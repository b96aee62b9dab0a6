/*
 * Darkens one RecyclerView item and the area below it, fading the darkening in and out. Callers
 * store a ScrimControl in RecyclerView.State through setScrim or clearScrim, and each onDraw reads
 * it. The item's view gets scrimDrawable in its overlay, and paint fills the area below the item.
 * isPainting holds the target state and paintedPosition the last item drawn, so after clearScrim
 * that item can fade out.
 */
package com.obdaro.android.mln.views

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.View

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.allViews

class ScrimItemDecoration : RecyclerView.ItemDecoration() {

    private val scrimDrawable = ColorDrawable(SCRIM_COLOR).apply { alpha = 0 }
    private val paint = Paint().apply {
        color = SCRIM_COLOR
        alpha = 0
        style = Paint.Style.FILL
    }
    private var drawBounds = RectF()
    private var animator: ValueAnimator? = null
    private var recyclerView: RecyclerView? by WeakRef<RecyclerView>(null)

    private var isPainting = false
    private var paintedPosition: Int? = null

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        // Detached from every view first so the drawable sits only on the current target after the
        // position changes.
        parent.allViews().forEach { view -> view.overlay.remove(scrimDrawable) }
        val scrimControl = state.get<ScrimControl>(R.id.scrim_item_decor_position)
        // After clearScrim, falls back to the last painted position so the fade-out has a view to
        // draw on.
        val currentPosition = scrimControl?.backingPosition ?: paintedPosition

        val viewToScrim =
            currentPosition?.let { (parent.findViewHolderForLayoutPosition(it))?.itemView }

        // With no laid-out view for the position, everything resets with no fade.
        if (viewToScrim == null) {
            endAnimation()
            return
        }


        val shouldShow = scrimControl != null
        if (isPainting != shouldShow) {
            changeShowing(shouldShow, scrimControl?.animate ?: true)
        }

        drawScrim(c, parent, viewToScrim)
        paintedPosition = currentPosition

    }

    private fun drawScrim(c: Canvas, parent: RecyclerView, view: View) {
        // In view coordinates the top bound reaches up by the view's top when positive: top 120
        // and height 80 give -120 to 80.
        scrimDrawable.setBounds(0, -view.top.coerceAtLeast(0), view.width, view.height)

        view.overlay.add(scrimDrawable)

        if (view.bottom < parent.height) {
            drawBounds.set(
                0f,
                view.bottom.toFloat(),
                parent.width.toFloat(),
                parent.height.toFloat()
            )
            c.drawRect(drawBounds, paint)
        }
        recyclerView = parent
    }

    private fun changeShowing(
        shouldShow: Boolean,
        animate: Boolean
    ) {
        if (!animate) {
            endAnimation()
            updateAlphaValues((if (shouldShow) MAX_ALPHA else 0))
        } else {
            // Created lazily; endAnimation discards it, so a later change builds a new one.
            val animator = animator ?: ValueAnimator.ofInt(0, MAX_ALPHA).also { animator ->
                animator.addUpdateListener { updateAlphaValues(it.animatedValue as Int) }
                animator.duration = ANIMATION_DURATION
                this.animator = animator
            }
            // A running fade reverses midway; otherwise it starts from 0 to show or reverses from
            // the end to hide.
            if (animator.isRunning) {
                animator.reverse()
            } else if (shouldShow) {
                animator.start()
            } else {
                animator.reverse()
            }
        }
        isPainting = shouldShow
    }

    /**
     * Dropping recyclerView means alpha updates do not invalidate until drawScrim stores the
     * parent again.
     */
    private fun endAnimation() {
        isPainting = false
        animator?.cancel()
        animator = null
        recyclerView = null
        scrimDrawable.alpha = 0
        paint.alpha = 0
        paintedPosition = null
    }

    private fun updateAlphaValues(alpha: Int) {
        scrimDrawable.alpha = alpha
        paint.alpha = alpha
        // Redrawing the decorations makes onDraw apply the new alpha.
        recyclerView?.invalidateItemDecorations()
    }

    private data class ScrimControl(val backingPosition: Int, val animate: Boolean)

    companion object {
        private const val MAX_ALPHA = 204 // 80 percent opacity
        private const val SCRIM_COLOR = Color.BLACK
        private const val ANIMATION_DURATION = 250L

        /**
         * Sets the position the RecyclerView should read from to show a scrim
         */
        fun setScrim(state: RecyclerView.State, scrimPosition: Int, animate: Boolean) {
            // Takes effect when onDraw next reads the state.
            state.put(
                R.id.scrim_item_decor_position,
                ScrimControl(
                    backingPosition = scrimPosition,
                    animate = animate
                )
            )
        }

        /**
         * Reset the state so no scrim is shown
         */
        fun clearScrim(state: RecyclerView.State) {
            state.remove(R.id.scrim_item_decor_position)
        }
    }
}
