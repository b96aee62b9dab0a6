/*
 * Shows one onboarding step that asks the user to turn on push notifications, with text and an
 * animated image chosen by whether channels exist. The channel flag and the button tint arrive
 * through arguments set by newInstance and are read in onCreate. Views are bound in onCreateView
 * and wired to the hosting OnboardingActivity in onViewCreated. When the activity commits,
 * onCommitChanges reports the choice again, which is false unless the next button was pressed.
 */
package com.obdaro.android.mln.app.onboarding

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView

/**
 * Onboarding fragment used to enable notifications for all channels and breaking news alerts.
 *
 */
class OnboardingChannelPushFragment : Fragment(), OnboardingActivity.CommitListener {
  private var hasChannels: Boolean = false
  private var tint: Int = 0
  private lateinit var backgroundView: ImageView
  private lateinit var phoneImageView: ImageView
  private lateinit var titleView: TextView
  private lateinit var summaryView: TextView
  private lateinit var alertGif: GifImageView
  private lateinit var skipButton: Button
  private lateinit var nextButton: Button

  /**
   * Set to true only by the next button; nothing in this class resets it.
   */
  private var shouldEnablePush = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Missing arguments fall back to no channels and a tint of 0.
    hasChannels = arguments?.getBoolean(EXTRA_HAS_CHANNELS) ?: false
    tint = arguments?.getInt(EXTRA_TINT) ?: 0
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_onboarding_channel_push, container, false)
    backgroundView = view.requireView(R.id.background_view)
    phoneImageView = view.requireView(R.id.phone_image)
    alertGif = view.requireView(R.id.alert_gif)
    titleView = view.requireView(R.id.title)
    summaryView = view.requireView(R.id.summary)
    if (hasChannels) {
      alertGif.setBackgroundResource(R.drawable.onboarding_alerts_gif)
      titleView.setText(R.string.channel_push_title)
      summaryView.setText(R.string.channel_push_summary)
    } else {
      alertGif.setBackgroundResource(R.drawable.onboarding_notifications_gif)
      titleView.setText(R.string.channel_less_push_title)
      summaryView.setText(R.string.channel_less_push_summary)

    }
    skipButton = view.requireView(R.id.skip_button)
    skipButton.setText(R.string.not_now)
    nextButton = view.requireView(R.id.next_button)
    nextButton.setText(R.string.notify_me)
    // The tint is used as a colour int, so the default 0 draws the label fully transparent.
    nextButton.setTextColor(tint)
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Throws if the fragment sits in any other activity, because both buttons call methods on the
    // onboarding host.
    val host = activity as? OnboardingActivity
        ?: throw IllegalStateException("Must be attached to an onboarding activity.")
    Picasso.get()
        .load(R.drawable.onboarding_phone_skin)
        .into(phoneImageView)
    Picasso.get()
        .load(R.drawable.onboarding_push_background)
        .into(backgroundView)
    // The filter stays on the ImageView, so it also tints whatever Picasso loads into it later.
    backgroundView.colorFilter = MobileLocalNews.getAppThemeTinter().alphaTintFilter(0.7f)
    // Skipping leaves shouldEnablePush false and calls no setPushUpdate here.
    skipButton.setOnClickListener { host.skipOnboarding() }
    nextButton.setOnClickListener {
      shouldEnablePush = true
      host.setPushUpdate(shouldEnablePush, hasChannels)
      host.continueOnboarding()
    }
    // Registers with the host so that onCommitChanges is called when the activity commits; this
    // runs on every view creation.
    host.addListener(this)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Clearing the listeners drops the lambdas that hold the host activity once the view is gone.
    skipButton.setOnClickListener(null)
    nextButton.setOnClickListener(null)
  }

  /**
   * Finds a child view of the given type, failing if it is missing or of another type.
   */
  private inline fun <reified T : View> View.requireView(id: Int): T =
      findViewById<View>(id) as? T
          ?: throw IllegalStateException("Unable to find view with id " +
              resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)

  companion object {
    @JvmStatic
    val TAG: String = OnboardingChannelPushFragment::class.java.simpleName

    private const val EXTRA_HAS_CHANNELS = "EXTRA_HAS_CHANNELS"
    private const val EXTRA_TINT = "EXTRA_TINT"

    /**
     * Create a new instance of OnboardingChannelPushFragment.
     *
     * @param hasChannels true to create a fragment with option to use channel notifications.
     * @return a new instance of this fragment.
     */
    @JvmStatic
    fun newInstance(hasChannels: Boolean, tint: Int) = OnboardingChannelPushFragment().apply {
      // Kept in the arguments rather than in fields, so onCreate can read them back even after the
      // system recreates the fragment.
      arguments = Bundle().apply {
        putBoolean(EXTRA_HAS_CHANNELS, hasChannels)
        putInt(EXTRA_TINT, tint)
      }
    }
  }

  /**
   * Repeats the current choice, so a skipped step still reports false along with the channel flag.
   */
  override fun onCommitChanges(onboarding: OnboardingActivity) {
    onboarding.setPushUpdate(shouldEnablePush, hasChannels)
  }
}
