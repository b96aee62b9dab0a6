package com.obdaro.android.mln.views

data class Line(
        var leftBound: Float,
        var rightBound: Float
) {
    /**
     * length and isValid are computed once at construction, so later changes to the bounds do not
     * update them.
     */
    val length = rightBound - leftBound
    val isValid = length > 0

    override fun toString(): String {
        return "($leftBound,y) -> ($rightBound,y)"
    }
}
