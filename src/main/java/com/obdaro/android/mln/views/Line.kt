package com.obdaro.android.mln.views

data class Line(
        var leftBound: Float,
        var rightBound: Float
) {
    /**
     * length and isValid are computed from the current bounds on each access, so they follow later
     * changes to the bounds.
     */
    val length get() = rightBound - leftBound
    val isValid get() = length > 0

    override fun toString(): String {
        return "($leftBound,y) -> ($rightBound,y)"
    }
}
