/*
 * A FrameLayout holding a play/pause button and, once an image URL is set, a card showing the
 * station image, plus a blurred and darkened copy of the same image as the view's own background.
 * setStationImage starts two Picasso loads sized from the measured size, waiting for a layout pass
 * if the view has not been measured yet. The DrawableTarget callbacks pass each result to
 * onStationImageLoad or onBackgroundImageLoad. The station callback stores the drawable and
 * requests layout; onMeasure then sizes the card to the image's aspect ratio and records in
 * centerButton whether the button is stacked below the card or centered over it, which onLayout
 * reads. Clicks report the state last given to setPlaying.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.design.widget.FloatingActionButton
import android.support.transition.TransitionManager
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.obdaro.android.mln.R
import com.obdaro.android.tools.picasso.BlurTransformation
import com.ixrotor.android.mln.views.picasso.DrawableTarget
import com.ixrotor.android.mln.views.utils.MeasureUtils
import com.squareup.picasso.Picasso
import kotlin.properties.Delegates

/**
 * Streaming audio control with a station image and a blurred, darkened background image.
 */
class StreamingAudioView @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyle : Int = 0)
	: FrameLayout(context, attrs, defStyle)
{
	companion object {
		/**
		 * Load time in milliseconds. A first image that takes longer than this to arrive is
		 * animated in with a delayed transition; a faster one, or a cached one, just appears.
		 */
		private var TRANSITION_TIMEOUT_MS : Int = 500
	}

	/**
	 * Called when the button is clicked by the user, with the current playing state.
	 */
	var onControlClickListener : ((Boolean) -> Unit)? = null

	/**
	 * Used to darken background images.
	 */
	var darkTintAlpha : Float by Delegates.observable(0f) { _, _, new -> background?.setColorFilter(ColorUtils.setAlphaComponent(Color.BLACK, (255 * new).toInt()), PorterDuff.Mode.SRC_OVER) }

	/**
	 * Built fresh from darkTintAlpha on each read and applied to newly loaded backgrounds. For
	 * example, alpha 0.4 gives black at alpha 102 drawn SRC_OVER the image.
	 */
	private val darkColorFilter : ColorFilter
		get() = PorterDuffColorFilter(ColorUtils.setAlphaComponent(Color.BLACK, (255 * darkTintAlpha).toInt()), PorterDuff.Mode.SRC_OVER)

	/**
	 * Stays GONE until a drawable arrives. Its background holds the image, whose intrinsic size
	 * drives onMeasure.
	 */
	private val stationImage = CardView(context).apply { visibility = View.GONE }
	/**
	 * The elevation is 8 converted to pixels, so it is 16 px at density 2.
	 */
	private val innerContent = FloatingActionButton(context).apply { compatElevation = resources.displayMetrics.density * 8 }

	/**
	 * Written by onMeasure and read by onLayout, so it always reflects the most recent measure
	 * pass.
	 */
	private var centerButton = false

	/**
	 * The last requested URL. It skips repeated requests and lets a deferred load notice that it
	 * has been superseded.
	 */
	private var imageUrl : String? = null
	private var isPlaying = false

	/**
	 * Kept as fields so that the same instances can be passed to cancelRequest.
	 */
	private val backgroundTarget = DrawableTarget(context.resources) { onBackgroundImageLoad(it) }
	private val stationTarget = DrawableTarget(context.resources) { onStationImageLoad(it) }

	/**
	 * Pixel sizes. buttonSize is the button's exact width and height, innerPadding is the gap term
	 * between the card and the button, and outerPadding is the margin around everything.
	 */
	var buttonSize : Int = 0
	var innerPadding : Int = 0
	var outerPadding : Int = 0

	init {
		// read sizes and tint from attrs
		context.obtainStyledAttributes(attrs, R.styleable.StreamingAudioView).apply {
			// The indexes are positions in the R.styleable.StreamingAudioView array, so they
			// depend on the order in which its attributes are declared.
			buttonSize = getDimension(2, 0f).toInt()
			innerPadding = getDimension(1, 0f).toInt()
			outerPadding = getDimension(3, 0f).toInt()


			// Clamped to 0..1, so 1.5 becomes 1, which is opaque black (255).
			darkTintAlpha = getFloat(0, 0f).coerceAtLeast(0f).coerceAtMost(1f)
			recycle()
		}

		addView(innerContent)
		addView(stationImage)

		// The view never toggles itself. The caller receives the current state and must call
		// setPlaying to change it.
		innerContent.setOnClickListener { onControlClickListener?.invoke(isPlaying) }

		// sets the initial play icon
		setPlaying(false)
	}

	/**
	 * Sets the image shown in the view, which is also blurred and darkened for the background.
	 * A null url clears the image.
	 */
	fun setStationImage(url : String?)
	{
		// A repeated URL, including null after null, keeps the current image and any pending
		// loads.
		if (url == imageUrl) {
			return
		}

		val picasso = Picasso.get()
		// Cancelling first stops a slower earlier request from overwriting the newer image.
		picasso.cancelRequest(stationTarget)
		picasso.cancelRequest(backgroundTarget)

		if (url != null) {
			loadImage(url)
		} else {
			clearImage()
		}

		// This is assigned after loadImage, and a deferred load compares against it only when its
		// layout callback runs.
		imageUrl = url
	}

	/**
	 * Sets the current state of the view.
	 *
	 * @param isPlaying true if an audio feed is currently being played.
	 */
	fun setPlaying(isPlaying : Boolean)
	{
		this.isPlaying = isPlaying
		innerContent.setImageResource(if (isPlaying) R.drawable.ic_streaming_audio_pause else R.drawable.ic_streaming_audio_play_arrow)
	}

	fun setTint(@ColorInt color: Int)
	{
		// SRC_IN keeps the shape of the button's background and replaces its color.
		innerContent.background?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
	}

	override fun onDetachedFromWindow()
	{
		super.onDetachedFromWindow()

		// Pending loads are cancelled so that their callbacks do not update a view that is no
		// longer attached.
		Picasso.get().also {
			it.cancelRequest(stationTarget)
			it.cancelRequest(backgroundTarget)
		}
	}

	override fun onMeasure(widthMeasureSpec : Int, heightMeasureSpec : Int)
	{
		val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
		val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)

		val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
		val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

		// measure button first
		innerContent.measure(View.MeasureSpec.makeMeasureSpec(buttonSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(buttonSize, View.MeasureSpec.EXACTLY))

		// Both values are -1 while the card has no drawable, which selects the button-only size
		// below.
		val imageHeight = stationImage.background?.intrinsicHeight ?: -1
		val imageWidth = stationImage.background?.intrinsicWidth ?: -1

		var centerButton = true

		val widthUsed : Int
		var heightUsed : Int

		if (imageHeight <= 0 || imageWidth <= 0) { // no image
			// For example, a 56 px button with 16 px padding measures 88 by 88.
			widthUsed = buttonSize + outerPadding * 2
			heightUsed = buttonSize + outerPadding * 2
		}
		else {
			val ratio = imageWidth.toFloat() / imageHeight

			val imageNaturalWidth = imageWidth
			val imageNaturalHeight = imageHeight

			// determine max image size
			// Use exact size for defined sizes.  Use natural size capped by the available size for at most.  Use natural size for undefined.
			val maxWidth : Int = when (widthMode) {
				// EXACTLY 400 with 16 px padding gives 368; AT_MOST 400 with a 300 px image gives
				// min(300, 368) = 300.
				View.MeasureSpec.EXACTLY -> widthSize - outerPadding * 2
				View.MeasureSpec.AT_MOST -> Math.min(imageNaturalWidth, widthSize - outerPadding * 2)
				else -> imageNaturalWidth
			}

			val maxHeight : Int = when (heightMode) {
				View.MeasureSpec.EXACTLY -> heightSize - outerPadding * 2
				View.MeasureSpec.AT_MOST -> Math.min(imageNaturalHeight, heightSize - outerPadding * 2)
				else -> imageNaturalHeight
			}

			val widthDiff = maxWidth - imageNaturalWidth
			val heightDiff = maxHeight - imageNaturalHeight

			// size out the smallest downsized dimension first then downscale the next dimension to maintain ratio.
			val finalHeight : Int
			val finalWidth : Int
			// The more constrained axis wins. A 400x200 image (ratio 2) with max 300x200 has diffs
			// of -100 and 0, so it becomes 300x150.
			if (widthDiff < heightDiff) {
				finalHeight = (maxWidth / ratio).toInt()
				finalWidth = maxWidth
			}
			else {
				finalHeight = maxHeight
				finalWidth = (maxHeight * ratio).toInt()
			}

			stationImage.measure(
				View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY))

			widthUsed = Math.max(finalWidth, buttonSize) + outerPadding * 2
			heightUsed = finalHeight + buttonSize + innerPadding + outerPadding * 2

			// if image and button don't fit stacked, overlap them with the button centered.
			if (heightUsed > MeasureUtils.clampToSpec(heightUsed, heightMeasureSpec)) {
				heightUsed = Math.max(finalHeight, buttonSize) + outerPadding*2
			}
			else {
				centerButton = false
			}
		}

		this.centerButton = centerButton

		val width = MeasureUtils.clampToSpec(widthUsed, widthMeasureSpec)
		val height = MeasureUtils.clampToSpec(heightUsed, heightMeasureSpec)

		setMeasuredDimension(width, height)
	}

	override fun onLayout(changed : Boolean, l : Int, t : Int, r : Int, b : Int)
	{

		// The button is horizontally centered in both modes.
		val buttonLeft = (measuredWidth - innerContent.measuredWidth) / 2

		if (centerButton) {
			val buttonTop = (measuredHeight - innerContent.measuredHeight) / 2
			innerContent.layout(buttonLeft, buttonTop, buttonLeft + innerContent.measuredWidth, buttonTop + innerContent.measuredHeight)

			if (stationImage.visibility != View.GONE) {
				val top = (measuredHeight - stationImage.measuredHeight) / 2
				val left = (measuredWidth - stationImage.measuredWidth) / 2
				stationImage.layout(
					left, top,
					left + stationImage.measuredWidth, top + stationImage.measuredHeight
				)
			}
		}
		else
		{
			val imageLeft = (measuredWidth - stationImage.measuredWidth) / 2
			val imageTop = outerPadding
			stationImage.layout(imageLeft, imageTop, imageLeft + stationImage.measuredWidth, imageTop + stationImage.measuredHeight)

			// The button is centered in the space left below the image after subtracting
			// innerPadding. With a height of 246, a top of 16, an image of 150, a padding of 8 and
			// a button of 56, the offset is 8, so the top is 174.
			val buttonTop = imageTop + stationImage.measuredHeight + (measuredHeight - imageTop - stationImage.measuredHeight - innerPadding - innerContent.measuredHeight) / 2
			innerContent.layout(buttonLeft, buttonTop, buttonLeft + innerContent.measuredWidth, buttonTop + innerContent.measuredHeight)
		}
	}

	/**
	 * Null after clearImage, which makes the measured load time 0.
	 */
	private var loadStartTime : Long? = null
	private fun loadImage(url : String)
	{

		val width = measuredWidth
		val height = measuredHeight

		// Both resize targets come from the measured size, which is 0 before the first measure.
		if (width > 0 && height > 0) {
			loadStartTime = System.currentTimeMillis()
			with (Picasso.get()) {
				cancelRequest(stationTarget)
				// The station copy fits inside the padded area, while the background copy fills
				// the whole view and is cropped, then blurred.
				load(url)
					.resize(measuredWidth - outerPadding * 2, measuredHeight - outerPadding * 2)
					.centerInside()
					.into(stationTarget)

				cancelRequest(backgroundTarget)
				load(url)
					.resize(measuredWidth, measuredHeight)
					.centerCrop()
					.transform(BlurTransformation(25F, .1F))
					.into(backgroundTarget)
			}
		} else {
			// not measured yet, retry after the next layout
			addOnLayoutChangeListener(object : OnLayoutChangeListener {
				override fun onLayoutChange(v : View?, left : Int, top : Int, right : Int, bottom : Int,
											oldLeft : Int, oldTop : Int, oldRight : Int, oldBottom : Int)
				{
					// The listener is one-shot. The URL check drops the retry if another URL was
					// set in the meantime.
					removeOnLayoutChangeListener(this)
					if (url == imageUrl) {
						loadImage(url)
					}
				}
			})
		}
	}

	private fun clearImage()
	{
		loadStartTime = null
		// Passing null through the load callbacks hides the card and removes the background.
		onBackgroundImageLoad(null)
		onStationImageLoad(null)
	}

	private fun onBackgroundImageLoad(drawable : Drawable?)
	{
		// The filter is set before the drawable is assigned, so the first frame is already
		// darkened.
		drawable?.colorFilter = darkColorFilter

		background = drawable
	}

	private fun onStationImageLoad(drawable : Drawable?)
	{

		val loadTime : Long = if (loadStartTime != null) System.currentTimeMillis() - loadStartTime!! else 0

		// The transition runs only when no image was shown before and the load was slow.
		if (stationImage.background == null && loadTime > TRANSITION_TIMEOUT_MS)
		{
			startLayoutTransitions()
		}

		stationImage.background = drawable
		stationImage.visibility = if (drawable == null) View.GONE else View.VISIBLE
		// The card's new intrinsic size changes the measurement, so a new measure pass is
		// requested.
		requestLayout()
	}

	private fun startLayoutTransitions()
	{
		// This animates the visibility and bounds changes of the next layout pass within this
		// view.
		TransitionManager.beginDelayedTransition(this)
	}
}
