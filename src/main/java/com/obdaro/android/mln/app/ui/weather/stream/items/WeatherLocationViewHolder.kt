/*
 * Shows one weather location as a list cell: its name, a title made from the location type and, in
 * debug mode, the channel id, the current conditions and temperature, and a bell that toggles push
 * notifications. The presenter drives the cell through the WeatherLocationPresenter.View
 * callbacks, and taps on the cell and on the bell go back to the presenter. setLocationInfo stores
 * the title builder so that a later setTint can recolour the debug span without rebuilding the
 * text. While the cell is visible it listens to the push stream and asks the presenter to refresh
 * the push state.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.push.Subscribable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.kotlin.extensions.setSpan
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.SelectedItemDecoration
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kotlin.text.append
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class WeatherLocationViewHolder(itemView: View, listener: OnSelectedListener?, private val debug: Boolean) :
        PresentableViewHolder<WeatherLocationPresenter.View, WeatherLocationPresenter>(itemView),
        WeatherLocationPresenter.View, StreamTintHook.Tintable, SelectedItemDecoration.Selectable, Subscribable {

	/**
	 * Read through the WeakRef delegate, so this can be null when used, and every call goes
	 * through a safe call.
	 */
	private val listener by WeakRef(listener)
	private val locationNameView: TextView = itemView.findView(R.id.location_name)
	private val conditionIconView: ImageView = itemView.findView(R.id.condition_icon)
	private val conditionDescriptionView: TextView = itemView.findView(R.id.condition_name)
	private val temperatureView: TextView = itemView.findView(R.id.temperature)
	private val currentTitleView: TextView = itemView.findView(R.id.current_location_text_view)
	private val timestampView: TextView = itemView.findView(R.id.weather_time)

	private val notificationIconView: ImageView = itemView.findView(R.id.bell)
	/**
	 * A var because setTint swaps in a tinted copy; the "off" bell is set by resource id and is
	 * never tinted.
	 */
	private var notificationDrawable: Drawable = context.findDrawable(R.drawable.notification_bell_on)

	/**
	 * mutate() keeps tinting from touching other users of the same drawable, and explicit bounds
	 * are needed because setCompoundDrawables draws with the bounds it is given.
	 */
	private var locationIcon: Drawable = context.findDrawable(R.drawable.ic_location_24dp)
			.mutate()
			.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }

	/**
	 * Last title built by setLocationInfo, or null when there was nothing to show; setTint
	 * replaces the debug span inside it.
	 */
	private var currentTitleSpanBuilder: SpannableStringBuilder? = null
	/**
	 * Resource colour used until the first setTint derives one from the tint.
	 */
	private var debugSpan: ForegroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.wsf_chan_id_debug_enabled))

	private var pushUpdateSub: Subscription? = null

	private var isSelected: Boolean = false

	/**
	 * Reused HSL buffer (hue, saturation, lightness) so setTint allocates no array per call.
	 */
	private val tintArray: FloatArray = FloatArray(3)
	/**
	 * Null until the first setTint, so the first tint is always applied.
	 */
	private var tintColor: Int? = null

	init {
		// The result of a tap comes back through setSelected(isSelected, isNewSelection).
		itemView.setOnClickListener {
			presenter?.setAsSelectedLocation()
		}
	}

	private fun setSelected(selected: Boolean) {
		this.isSelected = selected
	}

	override fun isSelected(): Boolean = isSelected

	override fun onVisibilityChange(visible: Boolean) {
		super.onVisibilityChange(visible)
		// Dropping the old subscription first means hiding stops the updates and repeated visible
		// calls do not stack subscriptions.
		pushUpdateSub?.unsubscribe()
		if (visible) {
			pushUpdateSub = pushStreamObservable
					.observeOn(AndroidSchedulers.mainThread())
					.retry()
					.subscribe { result ->
						presenter?.refreshPushState(isWeatherPushEnabled(context))
					}
			// Refreshes right away rather than waiting for the stream's next emission.
			presenter?.refreshPushState(isWeatherPushEnabled(context))
		}
	}

	override fun setTint(tint: Int) {
		val oldTintColor = tintColor
		// Skips all the work when the same tint arrives again.
		if (oldTintColor == null || tint != oldTintColor) {
			tintColor = tint
			locationIcon = AppThemeTinter.colorizeDrawable(locationIcon, tint)
			notificationDrawable = AppThemeTinter.colorizeDrawable(notificationDrawable, tint)
			// debug channel id color: hue rotated by 120 degrees and slightly darkened
			ColorUtils.colorToHSL(tint, tintArray)
			// Example: a tint with hue 300 and lightness 0.5 gives hue (300 + 120) % 360 = 60 and
			// lightness 0.45.
			tintArray[0] = (tintArray[0] + 120) % 360
			tintArray[2] = tintArray[2] * 0.9f
			val newDebugColor = ColorUtils.HSLToColor(tintArray)
			val newDebugSpan = ForegroundColorSpan(newDebugColor)

			currentTitleSpanBuilder?.let {
				// Both return -1 when the span is not attached, such as when the title has no
				// debug id, and then nothing is replaced.
				val spanStart = it.getSpanStart(debugSpan)
				val spanEnd = it.getSpanEnd(debugSpan)
				if (spanStart > -1 && spanEnd > -1) {
					it.removeSpan(debugSpan)
					// Gives the new span the same range as the old one, so only the colour
					// changes.
					it.setSpan(newDebugSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			currentTitleView.setTextColor(tint)

			// Binds the stored builder again so the view shows the recoloured span.
			currentTitleView.bindOrHide(currentTitleSpanBuilder) {
				setText(it)
			}

			// Kept so that the next setTint finds the span and setLocationInfo colours new ids
			// with it.
			debugSpan = newDebugSpan
		}
	}

	override fun checkPushEnabled() {
		presenter?.refreshPushState(isWeatherPushEnabled(context))
	}

	override fun setPushState(state: WeatherLocationStreamData.PushState) {
		// ON shows the tinted bell, and a tap turns push off; OFF shows the untinted off bell, and
		// a tap turns it on; DISABLED keeps the space but hides the bell and drops the click.
		when (state) {
			WeatherLocationStreamData.PushState.ON -> {
				notificationIconView.visibility = View.VISIBLE
				notificationIconView.setOnClickListener {
					presenter?.setPushEnabled(false)
				}
				notificationIconView.setImageDrawable(notificationDrawable)
			}
			WeatherLocationStreamData.PushState.OFF -> {
				notificationIconView.visibility = View.VISIBLE
				notificationIconView.setOnClickListener {
					presenter?.setPushEnabled(true)
				}
				notificationIconView.setImageResource(R.drawable.notification_bell_off)
			}
			WeatherLocationStreamData.PushState.DISABLED -> {
				notificationIconView.visibility = View.INVISIBLE
				notificationIconView.setOnClickListener(null)
			}
		}
	}

	override fun setChannelSubscribed(channelId: String, isSubscribed: Boolean) {
		if (isSubscribed) {
			subscribeToWeatherChannel(context, channelId)
		} else {
			unsubscribeFromWeatherChannel(context, channelId)
		}
	}

	override fun setLocationInfo(channelName: String?, channelId: String, type: WeatherLocationStreamData.Type) {
		locationNameView.bindOrHide(channelName, true) {
			text = it
		}

		var typeTxt: String? = null

		// DEFAULT and RESOLVED get the location icon and an upper-cased label; MANAGED gets
		// neither, so typeTxt stays null.
		when (type) {
			WeatherLocationStreamData.Type.DEFAULT -> {
				currentTitleView.setCompoundDrawables(locationIcon, null, null, null)
				typeTxt = context.getString(R.string.wsf_default_location).toUpperCase()
			}
			WeatherLocationStreamData.Type.RESOLVED -> {
				currentTitleView.setCompoundDrawables(locationIcon, null, null, null)
				typeTxt = context.getString(R.string.wsf_current_location).toUpperCase()
			}
			WeatherLocationStreamData.Type.MANAGED -> {
				currentTitleView.setCompoundDrawables(null, null, null, null)
			}
		}

		// The channel id appears only in debug mode, coloured with the current debugSpan.
		val idText = if (debug) channelId else null
		val chanTxt = idText?.setSpan(debugSpan)

		// With both parts set, the title is the type label, " - ", then the coloured id; with
		// MANAGED and debug off it is null, and null is passed to bindOrHide.
		val newTtlBuilder = when {
			chanTxt != null && typeTxt != null -> {
				SpannableStringBuilder().append(typeTxt, " - ", chanTxt)
			}
			chanTxt != null -> {
				SpannableStringBuilder(chanTxt)
			}
			typeTxt != null -> {
				SpannableStringBuilder(typeTxt)
			}
			else -> {
				null
			}
		}

		// Stored so that setTint can later swap the debug span's colour.
		currentTitleSpanBuilder = newTtlBuilder

		currentTitleView.bindOrHide(newTtlBuilder) {
			setText(it)
		}
	}

	override fun setSelected(isSelected: Boolean, isNewSelection: Boolean) {
		setSelected(isSelected)
		// Rebinding an existing selection does not notify the listener; only a new selection does.
		if (isNewSelection) {
			listener?.onLocationSelected()
		}
	}

	/**
	 * The description view shows the error text and every other field is emptied.
	 */
	override fun clearConditions(error: String?) {
		conditionIconView.setImageDrawable(null)
		temperatureView.text = null
		conditionDescriptionView.text = error
		timestampView.text = null
	}

	override fun setConditions(updateTime: Long, description: String, iconUrl: String, alert: String?) {
		timestampView.text = DateUtils.formatElapsedTime(context.resources, updateTime)
		val picasso = Picasso.get()
		val requestCreator: RequestCreator
		// An alert wins over the normal conditions: its text replaces the description and the
		// local alert icon replaces the one at iconUrl.
		if (alert != null) {
			conditionDescriptionView.text = alert
			requestCreator = picasso.load(R.drawable.wx_alert_icon)
		} else {
			conditionDescriptionView.text = description
			requestCreator = picasso.load(iconUrl)
		}
		requestCreator.into(conditionIconView)
	}

	override fun setTemperature(temperature: Int) {
		val tempStr = context.getString(R.string.temperature_format, temperature)
		temperatureView.text = tempStr
	}

	interface OnSelectedListener {
		fun onLocationSelected()
	}

	/**
	 * Inflates wsf_condition_cell with attachToRoot false and passes its own weakly held listener
	 * and debug flag to each new holder.
	 */
	class Factory(listener: OnSelectedListener?, private val debug: Boolean) : ViewHolderFactory<WeatherLocationViewHolder> {
		private val listener by WeakRef(listener)

		override fun createViewHolder(parent: ViewGroup): WeatherLocationViewHolder {
			val parentView = LayoutInflater.from(parent.context).inflate(R.layout.wsf_condition_cell, parent, false)
			return WeatherLocationViewHolder(parentView, listener, debug)
		}

		override fun getViewHolderType(): Class<WeatherLocationViewHolder> = WeatherLocationViewHolder::class.java

	}
}
