/*
 * Onboarding page where the user picks the location used for weather. onCreateView builds the
 * views and chooses a Google map visual when Play services report success, or a static one
 * otherwise. onViewCreated then wires the interactors into a presenter and shows the weather
 * module's default channel. The presenter drives the page through the View callbacks below, and
 * the host activity asks for results through onCommitChanges. The host must be both an
 * OnboardingActivity and a PermissionInteractor, or onViewCreated throws.
 */
package com.obdaro.android.mln.app.onboarding

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import pl.droidsonroids.gif.GifImageView
import java.util.concurrent.TimeUnit

class OnboardingWeatherLocationFragment : Fragment(),
        OnboardingWeatherLocationPresenter.View,
        OnboardingActivity.CommitListener {

    /**
     * Hides which map implementation is used: getView supplies the view added to mapFrame, and
     * setLocation points it at coordinates.
     */
    interface MapVisual {
        fun getView(): View
        fun setLocation(latitude: Double, longitude: Double)
    }

    /**
     * Created only in onViewCreated, so calls made through ?. before then do nothing.
     */
    private var presenter: OnboardingWeatherLocationPresenter? = null

    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var mapFrame: FrameLayout
    private lateinit var locationNameView: TextView
    private lateinit var selectLocationButton: OutlineButton
    private lateinit var nextButtonFrame: FrameLayout
    private lateinit var nextButton: Button
    private lateinit var backgroundGif: GifImageView
    private lateinit var mapView: MapVisual

    private var tint: Int = 0
    private var isLoading: Boolean = false
    /**
     * Captured from the weather module state in onViewCreated and used by publishUpdate when no
     * channel was selected.
     */
    private var defaultChannel: WeatherContentChannel? = null
    /**
     * Sticky flag: once the layout was too tight it stays true, so the map is not shown again for
     * this fragment instance.
     */
    private var needToHideMap: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to 0 when the fragment was created without newInstance arguments.
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_onboarding_weather_location, container, false)

        // The map visual must exist before mapFrame is set up below, because its view is added
        // there.
        mapView =
                if (GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    GoogleMapVisual(requireContext(), savedInstanceState)
                } else {
                    StaticMapVisual(requireContext())
                }

        backgroundGif = fragmentView.findTypedView<GifImageView>(R.id.rain_gif).apply {
            setImageResource(R.drawable.onboarding_weather_gif)
            setColorFilter(MobileLocalNews.getAppThemeTinter().alphaTintFilter(0.7f))
        }

        titleView = fragmentView.findTypedView<TextView>(R.id.title)
                .apply { setText(R.string.weather_location_title) }

        summaryView = fragmentView.findTypedView<TextView>(R.id.summary)
                .apply { setText(R.string.weather_location_summary) }

        mapFrame = fragmentView.findTypedView<FrameLayout>(R.id.map_frame)
                .apply {
                    addView(mapView.getView())
                }

        locationNameView = fragmentView.findTypedView<TextView>(R.id.location_name)

        selectLocationButton = fragmentView.findTypedView<OutlineButton>(R.id.location_button)
                .apply {
                    setText(R.string.use_my_location)
                    setColor(Color.WHITE)
                    // A click that arrives before onViewCreated has created the presenter is
                    // ignored.
                    setOnClickListener { presenter?.requestLocationPermission() }
                }

        nextButtonFrame = fragmentView.findTypedView<FrameLayout>(R.id.next_button_frame)
        nextButton = fragmentView.findTypedView<Button>(R.id.next_button)
                .apply {
                    setText(R.string.ww_done_button)
                    setTextColor(tint)
                }

        return fragmentView
    }

    /**
     * Can be called before onCreateView has run, which is why the lateinit views are checked
     * before any layout values are read.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) return

        // make sure all elements are actually created already
        if (!::nextButtonFrame.isInitialized || !::selectLocationButton.isInitialized) return

        // Hides the map when the next button would come within 10 pixels of the location button.
        // For example, a frame top of 900 and a button bottom of 895 gives 900 < 905, so the map
        // is hidden.
        needToHideMap = needToHideMap || nextButtonFrame.top < (selectLocationButton.bottom + 10)
        if (needToHideMap) mapFrame.visibility = View.GONE
        else mapFrame.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fails fast if the host is not an OnboardingActivity. The captured reference is later
        // used by the next button.
        val activity = (activity as? OnboardingActivity)
                ?: throw IllegalStateException("Must be attached to an onboarding activity.")
        activity.addListener(this)

        val weatherModule = MobileLocalNews.getWeatherModule()
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.continueOnboarding()
            }
        })

        val channelSearchInteractor = ChannelSearchInteractor.Impl(requireContext(), weatherModule)
        val locationService = ObservableLocationService(getActivity())
        // The location interactor is given a duration of one second.
        val locationInteractor = LocationInteractor.Impl(locationService, 1, TimeUnit.SECONDS)
        val permissionInteractor = (getActivity() as? PermissionInteractor)
                ?: throw IllegalStateException("OnboardingWeatherLocation must be hosted by a PermissionInteractor")

        presenter = OnboardingWeatherLocationPresenter(channelSearchInteractor, locationInteractor, permissionInteractor)
        presenter?.attachView(this)

        defaultChannel = weatherModule.state.defaultChannel
        // Shows the stored default before the presenter has chosen anything.
        setSelected(defaultChannel)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the presenter so it stops calling into views that are being destroyed, then
        // drops the click listeners that reference the presenter and the activity.
        presenter?.detach()
        nextButton.setOnClickListener(null)
        selectLocationButton.setOnClickListener(null)
    }

    override fun disableLocationButton() {
        selectLocationButton.isClickable = false
        // Semi-transparent white is applied to both the outline and the text so the button looks
        // disabled as well as being unclickable.
        val color = Color.parseColor("#55ffffff")
        selectLocationButton.setColor(color)
        selectLocationButton.setTextColor(color)
    }

    override fun showLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    /**
     * Respects needToHideMap, so a channel change never brings back a map that was hidden for lack
     * of space.
     */
    override fun setSelected(channel: WeatherContentChannel?) {
        if (needToHideMap) {
            mapFrame.visibility = View.GONE
        } else {
            mapFrame.visibility = View.VISIBLE
            // bindOrHide is given the channel, and the lambda moves the map to that channel's
            // latitude and longitude.
            mapView.getView().bindOrHide(channel) { mapView.setLocation(it.latitude, it.longitude) }
        }
        // A null channel clears the location name.
        locationNameView.text = channel?.name
    }

    override fun complete() {
        val activity = activity as? OnboardingActivity
                ?: throw IllegalStateException("Must be attached to OnboardingActivity")
        activity.continueOnboarding()
    }

    /**
     * Forwards the result to the host activity. A null selection is replaced by the default
     * channel captured in onViewCreated.
     */
    override fun publishUpdate(location: Location?, selectedChannel: WeatherContentChannel?, enableAlerts: Boolean, resolvedChannel: WeatherContentChannel?) {
        val activity = activity as? OnboardingActivity
                ?: throw IllegalStateException("Must be attached on OnboardingActivity")
        activity.setLocationUpdate(location, selectedChannel ?: defaultChannel, enableAlerts, resolvedChannel)
    }

    /**
     * Called by the host activity when it commits; the presenter holds the current selection, so
     * it performs the publish.
     */
    override fun onCommitChanges(onboarding: OnboardingActivity) {
        presenter?.publishUpdate()
    }

    companion object {

        private const val EXTRA_TINT = "EXTRA_TINT"

        @JvmStatic val TAG: String = OnboardingWeatherLocationFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(tint : Int) = OnboardingWeatherLocationFragment().apply {
            arguments = Bundle().apply { putInt(EXTRA_TINT, tint) }
        }
    }
}

// Looks up a child view of the expected type, failing with a descriptive message otherwise
private inline fun <reified T : View> View.findTypedView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
