/*
 * A preference showing a 0 to 100 seek bar with a text label, stored and persisted as an int
 * percent but exposed as a 0 to 1 float through value. Values arrive from onSetInitialValue, the
 * value setter, or user drags, and each path ends in syncSeekBar or updateText so the bar and
 * label agree. The bar and label exist only after onBindViewHolder, so earlier syncs change just
 * internalValue. Persisting and notifying the listener wait until a touch ends.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.content.res.TypedArray
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.R


class PercentPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyle:Int = R.attr.seekBarPreferenceStyle):Preference(context,attrs,defStyle), SeekBar.OnSeekBarChangeListener {
    private var seekBar : SeekBar? = null
    private var textView : TextView? = null
    val config = PreferenceConfig.from(context,attrs)
    private var internalValue = 0

    var listener by WeakRef(null as OnPercentChangedListener?)


    /**
     * Conversion truncates: setting 0.257 stores 25, so reading value back gives 0.25.
     */
    var value:Float get() = internalValue/100f
    set(value) {
        internalValue = (value*100).toInt()
        syncSeekBar()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        config.configHolder(holder!!)
        // The bound layout must contain both the seek bar and the value label, or binding throws.
        val bar = holder.findViewById(R.id.seekbar) as? SeekBar
                ?: throw IllegalStateException("unable to bind percent preference to viewholder without a R.id.seekbar seekbar")

        textView = holder.findViewById(R.id.seekbar_value) as? TextView
                ?: throw IllegalStateException("Unable to bind percent preference to viewholder without a R.id.seekbar_value text view")

        bar.apply {
            // A max of 100 makes seek bar progress equal internalValue directly, with one key
            // press moving one percent.
            max = 100
            keyProgressIncrement = 1
            setOnSeekBarChangeListener(this@PercentPreference)
        }.also { seekBar = it }

        syncSeekBar()
    }

    override fun onGetDefaultValue(a: TypedArray?, index: Int): Any {
        return a!!.getInt(index,0)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        // When restoring, the persisted int is read, falling back to the default if it is an Int,
        // else 0.
        internalValue = if(restoreValue) getPersistedInt((defaultValue as? Int) ?: 0)
        else defaultValue as Int

        syncSeekBar()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
//        DO NOTHING
    }

    /**
     * Fires for every drag step as well as programmatic changes, so only the label updates here;
     * the value is persisted and the listener told when the touch ends.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        internalValue = progress
        updateText()
    }


    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // The int percent is persisted (for example 50) while the listener receives the float form
        // (0.5).
        persistInt(internalValue)
        listener?.onPercentChanged(this,value)
    }


    private fun syncSeekBar(){
        seekBar?.let { it.progress = internalValue }
        updateText()
    }

    private fun updateText(){
        val formatted =context.getString(R.string.percent_preference_format,internalValue)
        textView?.let {
            // Skipping an equal string avoids resetting the label on every drag step.
            if(formatted != it.text)  it.text = formatted
        }
    }

    interface OnPercentChangedListener{
        fun onPercentChanged(preference: PercentPreference, percent:Float)
    }



}
