/*
 * Shows a preference screen inside a bottom dialog where the user picks one primary map layer from
 * a radio group and toggles any number of secondary layers with switches. Callers configure a
 * Builder, whose build packs the selected index and both layer lists into the dialog's content
 * arguments, and onCreatePreferences unpacks them through Builder.fromBundle. onAttach must find
 * an OnLayerChangeListener as the parent BottomDialogFragment's requester, and each later change
 * is reported to it.
 */
package com.obdaro.android.mln.app.radar.settings

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import com.obdaro.android.mln.views.BottomDialogFragment
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.preferences.CategoryPreference
import com.ixrotor.android.mln.views.preferences.ConfigurableSwitchPreference
import com.ixrotor.android.mln.views.preferences.RadioPreferenceGroupHelper

class MapLayerPreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {

    data class Layer(val label: String, val code: String) : Parcelable {

        /**
         * Label is written before code, and CREATOR reads them back in that same order; a null
         * dest writes nothing.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(label)
            dest?.writeString(code)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Layer> = object : Parcelable.Creator<Layer> {
                override fun createFromParcel(parcel: Parcel?): Layer {
                    val source = checkNotNull(parcel) { "Unable to restore object from null parcel" }
                    return Layer(source.readString(), source.readString())
                }
                override fun newArray(size: Int) = arrayOfNulls<Layer>(size)
            }
        }
    }
    data class SelectableLayer(val label: String, val code: String, val isSelected : Boolean) : Parcelable {

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(label)
            dest?.writeString(code)
            // The flag is stored as one byte, and createFromParcel reads it back as true only when
            // that byte is exactly 1.
            dest?.writeByte(if(isSelected) 1 else 0)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SelectableLayer> = object : Parcelable.Creator<SelectableLayer> {
                override fun createFromParcel(parcel: Parcel?): SelectableLayer {
                    val source = checkNotNull(parcel) { "Unable to restore object from null parcel" }
                    return SelectableLayer(source.readString(), source.readString(), source.readByte() == 1.toByte())
                }
                override fun newArray(size: Int) = arrayOfNulls<SelectableLayer>(size)
            }
        }
    }
    companion object {

        private const val ARG_SELECTED_PRIMARY = "ARG_SELECTED_PRIMARY"
        private const val ARG_PRIMARY_LAYERS = "ARG_PRIMARY_LAYERS"
        private const val ARG_SECONDARY = "ARG_SECONDARY"

        /**
         * Returns an unconfigured Builder, while bottomDialog applies the config block first, e.g.
         * bottomDialog(0, layers) { heightPx = 600 }.
         */
        @JvmStatic
        fun bottomDialogBuilder(selectedIndex : Int, primary : List<Layer>) = Builder(selectedIndex,primary)
        fun bottomDialog(selectedIndex : Int, primary : List<Layer>, config : Builder.() -> Unit) = Builder(selectedIndex,primary).apply(config)
    }

    class Builder(val selectedIndex : Int, val primary : List<Layer>){
        /**
         * An empty set makes onCreatePreferences leave out the secondary category, so a primary
         * pick then closes the dialog; heightPx is passed unchanged as the dialog height.
         */
        var secondaryLayers = setOf<SelectableLayer>()
        var heightPx = -1

        /**
         * Each value goes under a key that fromBundle reads back, so the two methods must keep the
         * same keys.
         */
        fun build() : BottomDialogFragment{
            return BottomDialogFragment.Builder(MapLayerPreferenceFragment::class.java,dialogHeight = heightPx).contentArgs{
                putInt(ARG_SELECTED_PRIMARY,selectedIndex)
                putParcelableArray(ARG_PRIMARY_LAYERS,primary.toTypedArray())
                putParcelableArray(ARG_SECONDARY,secondaryLayers.toTypedArray())
            }.build()
        }

        companion object {

            /**
             * A missing selected index becomes -1, which makes the primary lookup in
             * onCreatePreferences throw, so the bundle must come from build; converting to a Set
             * merges equal secondary layers.
             */
            fun fromBundle(bundle: Bundle) = Builder(
                    bundle.getInt(ARG_SELECTED_PRIMARY, -1),
                    bundle.getParcelableArray(ARG_PRIMARY_LAYERS).map { it as Layer }).apply {
                this.secondaryLayers= bundle.getParcelableArray(ARG_SECONDARY).map{ it as SelectableLayer }.toSet()
            }
        }
    }
    private var listener : OnLayerChangeListener? by WeakRef()
    /**
     * Reads the radio group's current value, so it throws until onCreatePreferences has set
     * primaryGroup.
     */
    val primaryLayer : Layer
        get() = primaryGroup.getSelectedValue()

    val selectedSecondary : Set<SelectableLayer>
        get() {
            // Maps each checked switch's key, a layer code, back to its SelectableLayer; the
            // returned objects keep isSelected from the arguments, e.g. a layer passed unselected
            // and then checked still has isSelected false.
            return secondaryGroup.filter { it.isChecked }.mapNotNull { secondaryLayers[it.key] }.toSet()
        }

    private lateinit var primaryGroup : RadioPreferenceGroupHelper<Layer>
    private lateinit var secondaryGroup : List<ConfigurableSwitchPreference>
    private lateinit var secondaryLayers : Map<String, SelectableLayer>
    private val parentDialog : BottomDialogFragment? get() = parentFragment as? BottomDialogFragment

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throws unless the parent fragment is a BottomDialogFragment whose requester implements
        // OnLayerChangeListener.
        listener =  (parentDialog?.requester as? MapLayerPreferenceFragment.OnLayerChangeListener) ?:
                throw IllegalStateException("Unable to show MapLayerPreferenceFragment without being connected to a DialogFragment contained by a OnLayerChangeListener")
    }
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen  = preferenceManager.createPreferenceScreen(context)
        val builder = Builder.fromBundle(arguments!!)

        primaryGroup = run {
            // selectedIndex must be a valid index into primary.
            val selected = builder.primary[builder.selectedIndex]
            val radioBuilder = RadioPreferenceGroupHelper.Builder(preferenceManager, selected)
            // toSet drops layers equal in both label and code while keeping first-seen order.
            builder.primary.toSet().forEach { layer ->
                radioBuilder.create(screen, layer.label, layer) {
                    title = layer.label
                }
            }

            // The callback reads secondaryGroup, which is assigned further down this method, so it
            // relies on running only after setup completes.
            radioBuilder.build { layer ->
                listener?.onPrimaryLayerChanged(this,layer)
                // If we don't have secondary options, close the dialog
                if(secondaryGroup.isEmpty()){parentDialog?.dismiss()}
            }
        }

        // Keying by code makes a later layer replace an earlier one with the same code, and the
        // keys match the switch keys used by selectedSecondary.
        secondaryLayers = builder.secondaryLayers.associateBy { it.code }

        secondaryGroup = secondaryLayers.values.map { layer ->
               ConfigurableSwitchPreference(preferenceManager.context).apply {
                    title = layer.label
                    key = layer.code
                    // If the parent wants this to start on lets take it
                    isChecked = layer.isSelected
                    // Not persisted, so each switch's state comes only from the arguments passed
                    // in.
                    isPersistent = false
                    onPreferenceClickListener = this@MapLayerPreferenceFragment
                }
        }
        // Don't add secondary group options unless we have options
        if(secondaryGroup.isNotEmpty()) {
            // The category is added before the switches so it appears above them as their header.
            screen.addPreference(CategoryPreference(context!!))
            // Add the preferences after so we have a header
            secondaryGroup.forEach { screen.addPreference(it) }
        }
        preferenceScreen = screen
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        // Any switch click reports the whole set of checked layers, not only the clicked one;
        // returning true marks the click as handled.
        listener?.onSecondaryLayerChanged(this,selectedSecondary)
        return true
    }
    interface OnLayerChangeListener {
        fun onPrimaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedPrimary: Layer)
        fun onSecondaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedSecondaryLayers: Set<SelectableLayer>)
    }
}
