package com.obdaro.android.tools.animation

import com.google.common.base.Preconditions

class KeyFrameSceneBuilder(
    /**
     * The number of frames in this scene, used to scale frames to fractions.
     */
    val totalFrames: Int
) {


    /**
     * Used to create a timeline of integer values.
     *
     * @param startValue The initial value of the timeline. Use [NO_FRAME] if no start value is required.
     * @param endValue   The final value for the timeline. Use [NO_FRAME] if only a start value is required.
     * @return The timeline that can be used to add key frames to the animation.
     */
    fun ofInts(startValue: Int, endValue: Int): TimelineBuilder.IntTimeline {
        return TimelineBuilder.IntTimeline.create(this, startValue, endValue)
    }

    /**
     * Used to create a timeline of float values.
     *
     * @param startValue The initial value of the timeline. Use [NO_FRAME] if no start value is required.
     * @param endValue   The final value for the timeline. Use [NO_FRAME] if only a start value is required.
     * @return The timeline that can be used to add key frames to the animation.
     */
    fun ofFloats(startValue: Float, endValue: Float): TimelineBuilder.FloatTimeline {
        return TimelineBuilder.FloatTimeline.create(this, startValue, endValue)
    }

    /**
     * Maps a frame index to a fraction. With totalFrames 60, frame 30 gives 0.5 and frame 59 about
     * 0.983, so a frame never reaches the 1f of the timeline end value.
     */
    internal fun convertFrame(frame: Int): Float {
        // A frame outside 0..totalFrames-1 throws IllegalArgumentException. With totalFrames 0
        // every frame fails, so nothing is divided by zero.
        Preconditions.checkArgument(
            frame >= 0 && totalFrames - 1 >= frame,
            "Unable to convert frame that is outside of the scene: $frame"
        )
        // The 1f forces float division.
        return 1f * frame / totalFrames
    }

    companion object {
        var NO_FRAME = -1
    }

}
