/*
 * Lays out a floating card with a select-location button, a divider, and a two-row block: the
 * place name in one row, and the condition icon and temperature in the other. bindConditions shows
 * or hides the divider and detail views together, depending on whether conditions are present.
 * onMeasure sizes the card to the button plus the wider of the two rows and stores both row
 * widths. onLayout then uses those widths to line the rows up, so layout depends on a preceding
 * measure. Clicks on the card and on the button go to the listener.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.placeView
import com.ixrotor.android.mln.kotlin.extensions.resName
import com.ixrotor.android.mln.views.utils.MeasureUtils
import com.squareup.picasso.Picasso

class RadarConditionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    interface ConditionsListener {
        fun onConditionsClick()
        fun onSelectLocationClick()
    }

    private val targetLocationView: ImageView
    private val dividerView: View
    private val conditionIconView: ImageView
    private val locationNameView: TextView
    private val temperatureView: TextView
    /**
     * A single Point reused as a placement cursor. Each onLayout resets it before placing
     * children.
     */
    private val layoutCursor = Point()
    private val theme = MobileLocalNews.getAppThemeTinter()
    /**
     * Row widths computed in onMeasure and read in onLayout. Both are zero when the divider is
     * gone.
     */
    private var locationWidth = 0
    private var detailWidth = 0
    /**
     * Sixteen density-independent pixels converted to pixels, for example 32 px at density 2. It
     * is used on both sides of the button in the width, and as the button's x offset.
     */
    private var buttonPadding = (context.resources.displayMetrics.density * 16).toInt()

    var listener: ConditionsListener? by WeakRef(null)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_radar_conditions, this, true)
        setBackgroundResource(R.drawable.drawable_floating_shadow)
        setOnClickListener(this)

        theme.tintForeground(this)

        targetLocationView = findRequiredView(R.id.select_location_icon)
        targetLocationView.apply {
            colorFilter = theme.tintFilter()
            // The background may be null, in which case it is left as is rather than tinted.
            background = background?.let { theme.tintDrawable(it) }
            setOnClickListener(this@RadarConditionsView)
        }

        dividerView = findRequiredView(R.id.divider)
        conditionIconView = findRequiredView(R.id.condition_icon)
        locationNameView = findRequiredView(R.id.location_name)
        temperatureView = findRequiredView(R.id.temperature)
    }

    // Fails with a descriptive message when the view is missing or has an unexpected type.
    private inline fun <reified T : View> findRequiredView(id: Int): T =
        findViewById<View>(id) as? T
            ?: throw IllegalStateException(
                "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}"
            )

    fun bindConditions(conditions: WeatherConditionsPresenter.CurrentConditions?) {
        val picasso = Picasso.get()
        dividerView.bindOrHide(conditions)
        // The old drawable is cleared before Picasso loads the new icon. If bindOrHide yields
        // null, the elvis branch cancels any load still pending for this view.
        conditionIconView.bindOrHide(conditions) { conditions -> val view = this
            view.setImageDrawable(null)
            picasso.load(conditions.iconUrl)
                .fit()
                .centerInside()
                .into(view)
        } ?: picasso.cancelRequest(conditionIconView)
        locationNameView.bindOrHide(conditions) { conditions -> val view = this
            view.text = conditions.name
        }
        temperatureView.bindOrHide(conditions) { conditions -> val view = this
            view.text = view.context.getString(R.string.temperature, conditions.temperature)
        }
    }

    override fun onClick(v: View?) {
        // The card itself and the location button share this listener, told apart by id. A click
        // from any other view throws.
        when (v?.id) {
            id -> listener?.onConditionsClick()
            targetLocationView.id -> listener?.onSelectLocationClick()
            else -> throw IllegalStateException("Unknown view was clicked ${v.resName()}")
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // All five children are measured whether visible or not. The total width below adds only
        // the button until the divider is shown.
        measureChildWithMargins(targetLocationView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(dividerView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(locationNameView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(conditionIconView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(temperatureView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // For example, with a 24 px button, no margins and 16 px padding, the width starts at 56.
        // Adding a 1 px divider and a name row of 120 px against a detail row of 80 px gives 177.
        var measuredWidth = targetLocationView.measuredWidth + MeasureUtils.getMarginWidth(targetLocationView) + (buttonPadding * 2)
        if (dividerView.visibility != View.GONE) {
            measuredWidth += dividerView.measuredWidth + MeasureUtils.getMarginWidth(dividerView)
            locationWidth = locationNameView.measuredWidth + MeasureUtils.getMarginWidth(locationNameView)
            detailWidth = conditionIconView.measuredWidth +
                    MeasureUtils.getMarginWidth(conditionIconView) +
                    temperatureView.measuredWidth +
                    MeasureUtils.getMarginWidth(temperatureView)
            measuredWidth += maxOf(locationWidth, detailWidth)
        } else {
            locationWidth = 0
            detailWidth = 0
        }

        // The height is taken straight from the spec size, whatever the spec mode.
        setMeasuredDimension(measuredWidth, heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        layoutCursor.set(buttonPadding, paddingTop)
        targetLocationView.placeView(layoutCursor)

        if (dividerView.visibility == View.VISIBLE) {
            layoutCursor.y = paddingTop
            dividerView.placeView(layoutCursor)

            val rowHeight = locationNameView.measuredHeight + MeasureUtils.getMarginHeight(locationNameView)
            // The wider row decides alignment. If the name is wider, it is placed first, and x is
            // stepped back by detailWidth from where the name left the cursor before the icon is
            // placed.
            if (locationWidth > detailWidth) {
                layoutCursor.y = paddingTop
                locationNameView.placeView(layoutCursor)
                layoutCursor.x -= detailWidth
                conditionIconView.placeView(layoutCursor)
                // The second row starts at the name row's height plus margins, measured from
                // paddingTop.
                layoutCursor.y = paddingTop + rowHeight
                temperatureView.placeView(layoutCursor)
            } else {
                layoutCursor.y = paddingTop + rowHeight
                conditionIconView.placeView(layoutCursor)
                layoutCursor.y = paddingTop + rowHeight
                temperatureView.placeView(layoutCursor)
                layoutCursor.x -= locationWidth
                layoutCursor.y = paddingTop
                locationNameView.placeView(layoutCursor)
            }
        }
    }
}
