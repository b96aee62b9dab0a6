/*
 * Holds a rectangle that text lines must avoid, with the horizontal comparisons used to narrow
 * free gaps.
 */
package com.obdaro.android.mln.views

data class Obstacle(val topLeftx: Int, val topLefty: Int, val bottomRightx: Int, val bottomRighty: Int) {
    /**
     * Blocks when either line edge falls within the vertical span, edges included.
     */
    fun doesBlockLine(lineBottom: Float, lineTop: Float): Boolean {
        return (lineBottom >= topLefty && lineBottom <= bottomRighty) ||
                (lineTop >= topLefty && lineTop <= bottomRighty)
    }

    fun isLefterThan(otherObstacle: Obstacle): Boolean = topLeftx < otherObstacle.topLeftx
    fun isRighterThan(otherObstacle: Obstacle): Boolean = bottomRightx > otherObstacle.bottomRightx

    override fun toString(): String = "Obstacle:($topLeftx,$topLefty), ($bottomRightx,$bottomRighty)"
}
