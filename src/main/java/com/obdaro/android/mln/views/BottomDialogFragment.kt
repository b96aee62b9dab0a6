/*
 * Shows a fragment chosen by the caller inside a bottom sheet dialog with a confirm button,
 * carrying every setting through the arguments bundle. Builder writes the content fragment's class
 * name, its optional nested arguments and a container height into that bundle. The companion
 * helpers read them back later in the lifecycle. onActivityCreated picks the listener and adds the
 * content fragment, and onViewCreated sizes the container and wires the button. A click hands the
 * fragment currently in the container to the listener and then dismisses the dialog.
 */
package com.obdaro.android.mln.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatDialogFragment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.views.bottomsheet.SizeableBottomSheetDialog

/**
 * Simple bottom sheet [AppCompatDialogFragment] implementation that takes in a fragment class to display at
 * instantiation time
 */
class BottomDialogFragment : AppCompatDialogFragment(), View.OnClickListener {

    companion object {
        private const val ARGS_CONTENT_FRAGMENT_NAME = "ARGS_CONTENT_FRAGMENT"
        private const val ARGS_CONTENT_ARGS = "ARGS_CONTENT_ARGS"
        private const val ARGS_DIALOG_HEIGHT = "ARGS_DIALOG_HEIGHT"

        /**
         * Falls back to WRAP_CONTENT only when there is no arguments bundle at all.
         */
        private fun getHeightArg(args: Bundle?) = args?.getInt(ARGS_DIALOG_HEIGHT) ?: ViewGroup.LayoutParams.WRAP_CONTENT

        /**
         * Creates the content fragment by class name and gives it the nested bundle as its own
         * arguments, which may be null. It fails fast when no name was stored.
         */
        private fun getContentFragment(context: Context, args: Bundle?): Fragment {
            val contentFragmentName = args?.getString(ARGS_CONTENT_FRAGMENT_NAME) ?: throw IllegalStateException(
                    "Unable to show bottom dialog fragment without a content fragment argument")
            return Fragment.instantiate(context, contentFragmentName, args.getParcelable(ARGS_CONTENT_ARGS))
        }
    }

    /**
     * The parent fragment when this dialog is nested, otherwise the host activity.
     */
    val requester: Any? get() = parentFragment ?: activity

    private var onConfirmListener: OnConfirmListener? = null

    private lateinit var confirmButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wrapping the inflater's context with AppTheme gives the layout that theme whatever theme
        // the dialog window uses.
        val contextThemeWrapper = ContextThemeWrapper(inflater.context, R.style.AppTheme)
        return LayoutInflater.from(contextThemeWrapper).inflate(R.layout.fragment_bottom_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The requester is checked first and the activity is used as a fallback, so a requester that does
        // not implement the listener still lets an implementing activity receive confirmations.
        onConfirmListener = (requester as? OnConfirmListener ?: (activity as? OnConfirmListener))
        // On a restore the child fragment manager already recreates the content fragment, and
        // replacing it again would swap in a fresh instance without its saved state.
        if (savedInstanceState == null) {
            val contentFragment = getContentFragment(requireContext(), arguments)
            childFragmentManager.beginTransaction()
                    .replace(R.id.container, contentFragment)
                    .commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialogHeight = getHeightArg(arguments)
        view.findViewById<View>(R.id.container)
                ?.apply {
                    // Existing params only get their height changed. Without params, new ones use
                    // MATCH_PARENT width, so a dialogHeight of 600 gives a container 600px high.
                    layoutParams = layoutParams?.apply { height = dialogHeight } ?:
                            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight)
                }
                ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.container)} and type ${View::class.java.simpleName}")

        // Assigned here because onClick compares the clicked view against this field.
        confirmButton = view.findViewById<View>(R.id.ok_button) as? Button
                ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.ok_button)} and type ${Button::class.java.simpleName}")
        confirmButton.setOnClickListener(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built on the activity with this fragment's configured theme.
        return SizeableBottomSheetDialog(requireActivity(), theme)
    }

    override fun onClick(v: View?) {
        // Only the confirm button notifies the listener, but every click routed here dismisses the
        // dialog.
        if (v == confirmButton) {
            val contentFragment = childFragmentManager.findFragmentById(R.id.container)
            onConfirmListener?.onDialogConfirmed(contentFragment!!)
        }
        dismiss()
    }

    interface OnConfirmListener {
        fun onDialogConfirmed(contentFragment: Fragment)
    }

    data class Builder(
            val contentFragment: Class<out Fragment>,
            var contentArgs: Bundle? = null,
            val dialogHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    ) {

        /**
         * Creates the bundle on first use and applies each later block to the same bundle, so
         * repeated calls add up. It returns the builder for chaining.
         */
        fun contentArgs(config: Bundle.() -> Unit) = apply {
            contentArgs = (contentArgs ?: Bundle()).apply { config() }
        }

        /**
         * Writes the keys the companion helpers read. The nested bundle is stored only when one
         * was set, and the height is always stored.
         */
        fun build() = BottomDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARGS_CONTENT_FRAGMENT_NAME, contentFragment.name)
                contentArgs?.let { putParcelable(ARGS_CONTENT_ARGS, it) }
                putInt(ARGS_DIALOG_HEIGHT, dialogHeight)
            }
        }
    }
}
