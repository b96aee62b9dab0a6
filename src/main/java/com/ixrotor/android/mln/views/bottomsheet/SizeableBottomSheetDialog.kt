/*
 * A bottom sheet dialog that sets the sheet's peek height to the sheet's own measured height after
 * its first layout, and sizes the window from a width resource.
 */
package com.ixrotor.android.mln.views.bottomsheet

import android.content.Context
import android.os.Bundle
import android.support.annotation.StyleRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.view.ViewGroup
import com.ixrotor.android.mln.views.R

class SizeableBottomSheetDialog(context: Context, @StyleRes theme : Int) : BottomSheetDialog(context, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creation fails with an exception if the design_bottom_sheet view is absent, since there
        // is no sheet to size.
        val bottomSheet: View = findViewById<View>(R.id.design_bottom_sheet)
                ?: throw IllegalStateException("Unable to find bottom sheet behavior view for dialog".toString())

        bottomSheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?,
                                        left: Int,
                                        top: Int,
                                        right: Int,
                                        bottom: Int,
                                        oldLeft: Int,
                                        oldTop: Int,
                                        oldRight: Int,
                                        oldBottom: Int) {
                // The listener removes itself on its first call, so the peek height is set once
                // from the first layout; later size changes keep that value.
                bottomSheet.removeOnLayoutChangeListener(this)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // A peek height equal to the full measured height makes the collapsed state show
                // the whole sheet.
                behavior.peekHeight = bottomSheet.measuredHeight
            }
        })

        val w = context.resources.getDimensionPixelSize(R.dimen.map_preference_bottom_width)

        // A width of 0 or less falls back to MATCH_PARENT, while for example 600 gives a 600 px
        // wide window; the height always fills the screen.
        window.setLayout(if (w <= 0) ViewGroup.LayoutParams.MATCH_PARENT else w,
                ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
