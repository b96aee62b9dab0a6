/*
 * Collects Android keyframes for one animated property and turns them into an ObjectAnimator. A
 * timeline starts with optional scene-wide start and end values pinned at fractions 0 and 1.
 * FrameBuilder spans then add keyframes through addFrame, which converts frame numbers to
 * fractions via the owning KeyFrameSceneBuilder. animator assembles the final list with the scene
 * start first and the scene end last.
 */
package com.obdaro.android.tools.animation

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.Interpolator

sealed class TimelineBuilder(
    private val master: KeyFrameSceneBuilder,
    private val startFrame: Keyframe?,
    private val endFrame: Keyframe?
) {

    /**
     * Kept in the order addFrame is called, since nothing here sorts keyframes by fraction.
     */
    private val keyframes: MutableList<Keyframe> = mutableListOf()

    fun animator(target: Any, property: String): ObjectAnimator {
        val keyframes = createKeyList()
        return ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofKeyframe(property, *keyframes)
        )
    }

    internal fun addFrame(
        builder: FrameBuilder<*>,
        startFrame: Int,
        endFrame: Int,
        interpolator: Interpolator?
    ) {
        // The interpolator is set on the keyframe that closes the span: the end keyframe when there is one.
        builder.getStartFrame(master.convertFrame(startFrame)).apply {
            // Without an end frame, the single start keyframe closes the gap from the previous
            // keyframe, so it carries the interpolator.
            if (endFrame == KeyFrameSceneBuilder.NO_FRAME) interpolator?.let(::setInterpolator)
        }.also(keyframes::add)

        if (endFrame != KeyFrameSceneBuilder.NO_FRAME) {
            // convertFrame throws IllegalArgumentException when the frame lies outside 0 to
            // totalFrames - 1, for example frame 20 in a 20-frame scene.
            builder.getEndFrame(master.convertFrame(endFrame)).apply {
                interpolator?.let(::setInterpolator)
            }.also(keyframes::add)
        }
    }

    /**
     * Works on a copy so that calling animator more than once does not add the scene start and end
     * keyframes into the stored list.
     */
    private fun createKeyList(): Array<Keyframe> = keyframes.toMutableList().apply {
        startFrame?.let {
            add(0, it)
        }
        endFrame?.let {
            add(it)
        }
    }.toTypedArray()

    class IntTimeline private constructor(
        master: KeyFrameSceneBuilder,
        startFrame: Keyframe?,
        endFrame: Keyframe?
    ) : TimelineBuilder(master, startFrame, endFrame) {
        internal fun at(frame: Int) = FrameBuilder.IntBuilder(this, frame)

        companion object {
            internal fun create(
                master: KeyFrameSceneBuilder,
                startValue: Int,
                endValue: Int
            ): IntTimeline {
                // A value equal to the NO_FRAME sentinel (-1) means no keyframe, so ofInts(-1, 5)
                // yields only an end keyframe of 5 at fraction 1.
                val start = if (startValue != KeyFrameSceneBuilder.NO_FRAME) {
                    Keyframe.ofInt(0f, startValue)
                } else {
                    null
                }

                val end = if (endValue != KeyFrameSceneBuilder.NO_FRAME) {
                    Keyframe.ofInt(1f, endValue)
                } else {
                    null
                }

                return IntTimeline(master, start, end)
            }
        }
    }

    class FloatTimeline private constructor(
        master: KeyFrameSceneBuilder,
        startFrame: Keyframe?,
        endFrame: Keyframe?
    ) : TimelineBuilder(master, startFrame, endFrame) {
        internal fun at(frame: Int) = FrameBuilder.FloatBuilder(this, frame)

        companion object {
            internal fun create(
                master: KeyFrameSceneBuilder,
                startValue: Float,
                endValue: Float
            ): FloatTimeline {
                // The same sentinel is compared as a float, so ofFloats(0f, -1f) keeps only a
                // start keyframe of 0f at fraction 0.
                val start = if (startValue != KeyFrameSceneBuilder.NO_FRAME.toFloat()) {
                    Keyframe.ofFloat(0f, startValue)
                } else {
                    null
                }

                val end = if (endValue != KeyFrameSceneBuilder.NO_FRAME.toFloat()) {
                    Keyframe.ofFloat(1f, endValue)
                } else {
                    null
                }

                return FloatTimeline(master, start, end)
            }
        }
    }
}
