/*
 * Shows the onboarding step where the user picks topics, embedding a topic customization fragment
 * above a button that advances the hosting OnboardingActivity. Arguments written by newInstance
 * are read in onCreate, views are bound in onCreateView, and onViewCreated then adds the child
 * fragment and styles the button, so those callbacks must run in that order. Selection inside the
 * child is switched on only when the page becomes visible while push is enabled.
 */
package com.obdaro.android.mln.app.onboarding

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.pushsettings.PushCustomizationFragment
import com.obdaro.android.mln.application.MobileLocalNews

class OnboardingTopicSelectionFragment : Fragment() {

  private lateinit var nextButton: Button
  /**
   * Null until onViewCreated creates the child, so enableSelection is a no-op before then.
   */
  private var selectionFragment: PushCustomizationFragment.TopicCustomizationFragment? = null
  private lateinit var fragmentContainer: FrameLayout
  private var hasWeather: Boolean = false
  private var tint: Int = 0

  fun enableSelection() {
    selectionFragment?.setEnabled(true)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Absent arguments fall back to false and 0, which is what a fragment built without
    // newInstance gets.
    hasWeather = arguments?.getBoolean(EXTRA_HAS_WEATHER) ?: false
    tint = arguments?.getInt(EXTRA_TINT) ?: 0
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val fragmentView = inflater.inflate(R.layout.fragment_onboarding_topic_selection, container, false)

    fragmentContainer = fragmentView.findViewById<View>(R.id.fragment_container) as? FrameLayout ?: throw IllegalStateException("Unable to find view with id ${fragmentView.resources
        .getResourceEntryName(R.id.fragment_container)} and type ${FrameLayout::class.java.simpleName}")
    nextButton = fragmentView.findViewById<View>(R.id.next_button) as? Button ?: throw IllegalStateException("Unable to find view with id ${fragmentView.resources
        .getResourceEntryName(R.id.next_button)} and type ${Button::class.java.simpleName}")
    return fragmentView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Fails fast outside OnboardingActivity, because the button's click handler calls
    // continueOnboarding on that activity.
    val callingActivity = activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached to onboarding activity.")

    selectionFragment = PushCustomizationFragment.TopicCustomizationFragment.newInstance(true)

    // replace clears whatever already sits in the container, so a recreated view does not stack a
    // second topic fragment.
    childFragmentManager
        .beginTransaction()
        .replace(R.id.fragment_container, selectionFragment!!, "TOPIC_CUSTOMIZATION")
        .commit()
    nextButton.setTextColor(tint)
    if (hasWeather) nextButton.setText(R.string.ww_next_button) else nextButton.setText(R.string.ww_done_button)
    nextButton.setOnClickListener { callingActivity.continueOnboarding() }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The click lambda captures the activity, so the listener is dropped once the view is gone.
    nextButton.setOnClickListener(null)
  }

  /**
   * This can run before onViewCreated, when selectionFragment is still null and nothing happens;
   * hiding the page never turns selection off again.
   */
  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (isVisibleToUser && MobileLocalNews.getPushModule().getPushManager().isPushEnabled) enableSelection()
  }

  companion object {
    private const val EXTRA_HAS_WEATHER = "EXTRA_HAS_WEATHER"
    private const val EXTRA_TINT = "EXTRA_TINT"

    @JvmStatic
    fun newInstance(hasWeather: Boolean, tint: Int) = OnboardingTopicSelectionFragment().also {
      Bundle().apply {
        putBoolean(EXTRA_HAS_WEATHER, hasWeather)
        putInt(EXTRA_TINT, tint)
        it.arguments = this
      }
    }

    @JvmStatic
    val TAG: String = OnboardingTopicSelectionFragment::class.java.simpleName
  }
}
