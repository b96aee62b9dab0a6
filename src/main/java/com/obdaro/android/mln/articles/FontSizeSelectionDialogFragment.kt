/*
 * Shows the size names from R.array.font_sizes as a single-choice list, with the argument index
 * checked, or 0 without arguments. A pick reports the chosen index to every fragment in the same
 * fragment manager that implements FontSizeChangeListener. Build it with create so the index is
 * set.
 */
package com.obdaro.android.mln.articles

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.obdaro.android.mln.R

/**
 * Lets the reader pick the article text size; the article screen hears the chosen index.
 */
class FontSizeSelectionDialogFragment : DialogFragment() {
    interface FontSizeChangeListener {
        fun onFontSizeChanged(sizeIndex: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.font_size_title)
                    .setSingleChoiceItems(R.array.font_sizes, arguments?.getInt(ARG_INDEX) ?: 0) { dialog, which ->
                        requireFragmentManager().fragments.filterIsInstance<FontSizeChangeListener>()
                                .forEach { it.onFontSizeChanged(which) }
                        // Closing right after the callbacks makes one tap both apply the size and
                        // close the dialog.
                        dialog.dismiss()
                    }
                    .create()

    companion object {
        private const val ARG_INDEX = "FontSizeSelectionDialogFragment.ARG_INDEX"

        @JvmStatic
        fun create(currentIndex: Int) = FontSizeSelectionDialogFragment().apply {
            arguments = Bundle().apply { putInt(ARG_INDEX, currentIndex) }
        }
    }
}
