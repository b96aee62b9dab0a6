/*
 * Records one span of a timeline (a start frame, an optional end frame, an optional interpolator,
 * and start and end values) and hands it to the owning TimelineBuilder. Callers chain over, till
 * or interpolator first, because value stores the numbers and immediately calls build. build adds
 * the keyframes and returns the timeline rather than this builder. IntBuilder and FloatBuilder
 * differ only in whether getStartFrame and getEndFrame produce int or float keyframes.
 */
package com.obdaro.android.tools.animation

import android.animation.Keyframe
import android.view.animation.Interpolator

sealed class FrameBuilder<T : TimelineBuilder>(
    private val timelineBuilder: T,
    private val startFrame: Int
) {
    private var interpolator: Interpolator? = null

    /**
     * Stays NO_FRAME unless over or till is called, and in that case addFrame emits only the start
     * keyframe.
     */
    private var endFrame: Int = KeyFrameSceneBuilder.NO_FRAME
    protected fun setDuration(frames: Int) {
        // Relative length: a builder at frame 10 given over(5) ends at frame 15, which
        // convertFrame turns into 0.75 in a 20-frame scene.
        endFrame = startFrame + frames
    }

    protected fun setEndFrame(endFrame: Int) {
        this.endFrame = endFrame
    }

    protected fun setInterpolator(interpolator: Interpolator?) {
        this.interpolator = interpolator
    }

    /**
     * Each call adds keyframes to the timeline again, so calling value twice on one builder
     * records the span twice.
     */
    protected fun build(): T {
        return timelineBuilder.also {
            it.addFrame(this, startFrame, endFrame, interpolator)
        }
    }

    internal abstract fun getStartFrame(fraction: Float): Keyframe

    internal abstract fun getEndFrame(fraction: Float): Keyframe

    class IntBuilder(
        timelineBuilder: TimelineBuilder.IntTimeline,
        startFrame: Int
    ) : FrameBuilder<TimelineBuilder.IntTimeline>(timelineBuilder, startFrame) {
        private var endValue = 0
        private var startValue = 0

        override fun getStartFrame(fraction: Float): Keyframe = Keyframe.ofInt(fraction, startValue)

        override fun getEndFrame(fraction: Float): Keyframe = Keyframe.ofInt(fraction, endValue)

        fun over(frames: Int) = this.also { setDuration(frames) }
        fun till(endFrame: Int) = this.also { setEndFrame(endFrame) }
        fun interpolator(interpolator: Interpolator) = this.also { setInterpolator(interpolator) }
        /**
         * The same value at both ends holds the property steady across the span.
         */
        fun value(value: Int) = this.also {
            startValue = value
            endValue = value
        }.build()

        fun value(startValue: Int, endValue: Int) = this.also {
            this.startValue = startValue
            this.endValue = endValue
        }.build()
    }

    class FloatBuilder(
        timelineBuilder: TimelineBuilder.FloatTimeline,
        startFrame: Int
    ) : FrameBuilder<TimelineBuilder.FloatTimeline>(timelineBuilder, startFrame) {
        private var endValue = 0f
        private var startValue = 0f

        override fun getStartFrame(fraction: Float): Keyframe = Keyframe.ofFloat(fraction, startValue)

        override fun getEndFrame(fraction: Float): Keyframe = Keyframe.ofFloat(fraction, endValue)

        fun over(frames: Int) = this.also { setDuration(frames) }
        fun till(endFrame: Int) = this.also { setEndFrame(endFrame) }
        fun interpolator(interpolator: Interpolator) = this.also { setInterpolator(interpolator) }
        fun value(value: Float) = this.also {
            startValue = value
            endValue = value
        }.build()

        fun value(startValue: Float, endValue: Float) = this.also {
            this.startValue = startValue
            this.endValue = endValue
        }.build()
    }
}
