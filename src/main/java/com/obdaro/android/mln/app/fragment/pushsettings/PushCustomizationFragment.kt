/*
 * Builds a settings screen where the user picks which push topics or weather alerts to follow,
 * shown in a RecyclerView that switches between two prebuilt adapters. The sealed base turns the
 * push module's topic or weather list into an "on" list and an "off" list. The on list is a header
 * text followed by the topics. The off list is a notice text, a push button, then the same topics
 * with their presenters disabled. Each subclass builds both adapters in onCreate and again on
 * every resume, then shows the on adapter only when customization is allowed and notifications are
 * enabled. The weather subclass also opens a search child fragment from an options menu item and
 * tracks whether it is open. A shared item decoration sets spacing by view holder type and draws
 * one divider above the first visible topic.
 */
package com.obdaro.android.mln.app.fragment.pushsettings

import android.app.NotificationManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity.PushType
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicPresenter
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicViewHolder
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.isChannelEnabled
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import kotlin.math.roundToInt

sealed class PushCustomizationFragment : Fragment() {
    /**
     * Only TopicCustomizationFragment reads this from its arguments, and the weather subclass
     * never assigns it, so it stays false there; when true, onCreateView pads the list top and
     * bottom.
     */
    protected var forOnboarding = false
    /**
     * Assigned in onCreateView; the adapters are assigned in loadAdapters, which must run first
     * because onCreateView reads them.
     */
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var onAdapter: StreamDataListAdapter
    protected lateinit var offAdapter: StreamDataListAdapter
    /**
     * Applies the global enabled boolean
     *
     * @param shouldEnable Whether push topic settings modification is enabled
     */
    fun setEnabled(shouldEnable: Boolean) {
        // Guards against calls made before loadAdapters and onCreateView have run; such calls are
        // ignored instead of throwing on an uninitialized lateinit property.
        if (this::onAdapter.isInitialized && this::offAdapter.isInitialized && this::recyclerView.isInitialized) {
            if (shouldEnable) {
                recyclerView.adapter = onAdapter
            } else {
                recyclerView.adapter = offAdapter
            }
        }
    }

    /**
     * Loads the push topics and toggle options
     *
     * @param pushType Which type of push to load
     */
    protected fun loadAdapters(pushType: PushType) {
        val module = MobileLocalNews.getPushModule()
        val toggledAdapterData = mutableListOf<StreamData>()
        val untoggledAdapterData = mutableListOf<StreamData>()
        // Weather pushes get their own header wording; every other push type shares the topic
        // header.
        val headerMessage = when (pushType) {
            PushType.WX -> requireContext().getString(R.string.follow_weather_you_care_about)
            else -> requireContext().getString(R.string.follow_topics_you_care_about)
        }
        val notificationsOff = requireContext().getString(R.string.enable_push_text)
        val messageColor = Color.parseColor("#ff5B5B5B")
        toggledAdapterData.add(TextData(SpannableString(headerMessage), messageColor))
        untoggledAdapterData.add(TextData(SpannableString(notificationsOff), messageColor))
        // At this point the off list holds only the notice text, so the size passed is 1, the
        // index the button takes when it is added next.
        val toggle = ButtonData.getPushButton(requireContext(), untoggledAdapterData.size)
        untoggledAdapterData.add(toggle)
        // The list may be null, in which case both lists keep only their leading text (and button)
        // items.
        val topics = when (pushType) {
            PushType.WX -> module.weatherChannelList
            else -> module.getTopicList(false)
        }

        // The same topic objects go into both lists, so both adapters display the same underlying
        // data items.
        topics?.forEach {
            untoggledAdapterData.add(it)
            toggledAdapterData.add(it)
        }


        // One extension list covers text, button and push topic cells and is shared by both
        // adapters.
        val cells: List<StreamAdapter.Extension<*, *, *, *, *, *>> = StreamExtensionBuilder()
                .textCell()
                .buttonCell()
                .pushTopicCard(false)
                .createExtensions()
        val tintHook = StreamTintHook(MobileLocalNews.getAppThemeTinter().color)
        // Each call creates fresh adapters; the RecyclerView keeps showing the old ones until a
        // caller reassigns its adapter, as reloadAdapters does.
        onAdapter = StreamDataListAdapter(cells).apply { addHook(tintHook) }
        offAdapter = StreamDataListAdapter(cells).apply { addHook(tintHook) }

        offAdapter.setData(untoggledAdapterData)
        offAdapter.notifyDataSetChanged()
        onAdapter.setData(toggledAdapterData)
        onAdapter.notifyDataSetChanged()
        // Runs after setData so the off adapter's cells exist to be disabled.
        configureOffAdapter()
        // The first topic sits at index 1 in the on list (after the header) and at index 2 in the
        // off list (after the notice and the button). For example, the off list [notice, button,
        // topic A, topic B] marks topic A, which gives it a top offset in
        // TopicCustomizationMarginDecoration.
        if (onAdapter.itemCount > 1) {
            (onAdapter.getCell(1).presenter as? PushTopicPresenter)?.let {
                it.setIsFirst(true)
            }
        }
        if (offAdapter.itemCount > 2) {
            (offAdapter.getCell(2).presenter as? PushTopicPresenter)?.let {
                it.setIsFirst(true)
            }
        }
    }

    /**
     * Disables all topics in the off adapter
     */
    private fun configureOffAdapter() {
        // The safe cast skips the text and button cells, so only topic presenters are disabled.
        offAdapter.also {
            for (i in 0 until offAdapter.itemCount) {
                (offAdapter.getCell(i).presenter as? PushTopicPresenter)?.let {
                    it.setEnabled(false)
                }
            }
        }
    }

    /**
     * Creates the topic customization fragment
     */
    class TopicCustomizationFragment : PushCustomizationFragment() {

        companion object {
            private const val EXTRA_ONBOARDING = "EXTRA_ONBOARDING"
            @JvmStatic
            fun newInstance(forOnboarding: Boolean): TopicCustomizationFragment {
                // The flag goes into the arguments Bundle, so it is read back in onCreate,
                // including when the fragment is re-created from saved state.
                return TopicCustomizationFragment().also {
                    Bundle().apply {
                        putBoolean(EXTRA_ONBOARDING, forOnboarding)
                    }.also { args -> it.arguments = args }
                }
            }
        }

        /**
         * @return Whether or not the on adapter view should be used
         */
        private fun shouldEnable(): Boolean {
            val module = MobileLocalNews.getPushModule()
            // Returns true only when the module allows topic customization and notifications are
            // on. On Android O and later this checks the alert notification channel; on older
            // versions it checks the push manager's global flag.
            if (PushModule.canCustomizeTopics(module)) {
                val notificationsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .isChannelEnabled(resources.getString(R.string.alert_notification_channel_id))
                } else {
                    module.pushManager.isPushEnabled
                }
                if (notificationsEnabled) {
                    return true
                }
            }
            return false
        }

        /**
         * Reloads both adapters
         */
        fun reloadAdapters() {
            // Rebuilds both lists and picks the adapter again, so changes made outside the screen,
            // such as turning off the notification channel in system settings, show up on return.
            loadAdapters(PushType.TOPIC)
            if (shouldEnable()) {
                recyclerView.adapter = onAdapter
            } else {
                recyclerView.adapter = offAdapter
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(false)
            // With no arguments the flag falls back to false.
            forOnboarding = arguments?.getBoolean(EXTRA_ONBOARDING) ?: false
            // Must run before onCreateView, which assigns one of these lateinit adapters to the
            // RecyclerView.
            loadAdapters(PushType.TOPIC)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            recyclerView = RecyclerView(inflater.context).apply {
                layoutManager = LinearLayoutManager(inflater.context)
                // The initial choice uses the same rule as reloadAdapters, so the list is right
                // before onResume rebuilds it.
                adapter = if (shouldEnable()) onAdapter else offAdapter
                addItemDecoration(PushCustomizationFragment.TopicCustomizationMarginDecoration())
                if (forOnboarding) {
                    clipToPadding = false
                    // With clipToPadding off, rows scroll through the padding rather than being
                    // clipped at it.
                    setPadding(0, resources.getDimension(R.dimen.onboarding_padding_top).roundToInt(), 0, resources.getDimension(R.dimen.onboarding_padding_bottom).roundToInt())
                }
            }
            return recyclerView
        }

        override fun onResume() {
            super.onResume()
            // On first display the adapters are therefore built twice: once in onCreate and once
            // here.
            reloadAdapters()
        }
    }

    /**
     * Creates the weather topic customization fragment
     */
    class WeatherCustomizationFragment : PushCustomizationFragment(), View.OnClickListener {
        /**
         * True while the search child fragment is added; onOptionsItemSelected checks it so a
         * second search fragment is not stacked on top.
         */
        private var searchUp: Boolean = false
        private lateinit var menuItem: MenuItem
        /**
         * @return Whether or not the on adapter view should be used
         */
        private fun shouldEnable(): Boolean {
            // Same rule as the topic fragment, except that it asks the weather module whether
            // customization is allowed and checks the weather notification channel.
            val module = MobileLocalNews.getPushModule()
            val wxModule = MobileLocalNews.getWeatherModule()
            if (PushModule.canCustomizeWeather(wxModule)) {
                val notificationsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .isChannelEnabled(resources.getString(R.string.wx_notification_channel_id))
                } else {
                    module.pushManager.isPushEnabled
                }
                if (notificationsEnabled) {
                    return true
                }
            }
            return false
        }

        fun reloadAdapters() {
            // Closes any open search before rebuilding, so a resume never leaves the search
            // covering a freshly loaded list.
            popSearch()
            loadAdapters(PushType.WX)
            if (shouldEnable()) {
                recyclerView.adapter = onAdapter
            } else {
                recyclerView.adapter = offAdapter
            }
        }

        fun popSearch() {
            // Pops back to and including the "WeatherSearch" entry, removing the search fragment
            // and anything added above it, then clears searchUp.
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack("WeatherSearch", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                searchUp = false
            }
            // Hides the soft keyboard of whatever view has focus, whether or not a search was
            // open.
            activity?.currentFocus?.let {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(it.windowToken, 0)

            }
        }

        override fun onClick(v: View) {
            // A tap on the RecyclerView closes the search.
            popSearch()

        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Needed so that onCreateOptionsMenu is called and the search item is added.
            setHasOptionsMenu(true)
            loadAdapters(PushType.WX)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            recyclerView = RecyclerView(inflater.context).apply {
                layoutManager = LinearLayoutManager(inflater.context)
                adapter = if (shouldEnable()) onAdapter else offAdapter
                addItemDecoration(PushCustomizationFragment.TopicCustomizationMarginDecoration())
                if (forOnboarding) {
                    clipToPadding = false
                    setPadding(0, resources.getDimension(R.dimen.onboarding_padding_top).roundToInt(), 0, resources.getDimension(R.dimen.onboarding_padding_bottom).roundToInt())
                }
            }
            return recyclerView
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // Attached here because recyclerView is only assigned once onCreateView has run.
            recyclerView.setOnClickListener(this)
        }

        override fun onResume() {
            super.onResume()
            reloadAdapters()
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            super.onCreateOptionsMenu(menu, inflater)
            val tinter = MobileLocalNews.getAppThemeTinter()
            val iconColor = tinter.invertColor
            val icon = AppThemeTinter.getDrawable(requireContext(), R.drawable.ic_add_white_24dp, iconColor)

            // The returned item is kept so onOptionsItemSelected can recognise it by identity.
            menuItem = menu.add("Search")
                    .setIcon(icon)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            // While a search is open, selecting the item adds nothing, and the call still falls
            // through to super.
            if (!searchUp) {
                when (item) {
                    menuItem -> {
                        // The entry is added under the name "WeatherSearch", the same name
                        // popSearch pops by.
                        childFragmentManager.beginTransaction()
                                .add(WeatherSearchFragment.newInstance(true), "WeatherSearch")
                                .addToBackStack("WeatherSearch")
                                .commit()
                        searchUp = true
                    }
                }
            }
            return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Handles the margins of the topic customization adapter
     */
    class TopicCustomizationMarginDecoration : RecyclerView.ItemDecoration() {

        /**
         * Gets the ViewHolder of the provided view
         *
         * @param child  The view to retrieve the ViewHolder of
         * @param parent The RecyclerView that holds child
         * @return The ViewHolder associated with child
         */
        private fun getViewHolder(child: View, parent: RecyclerView) = parent.getChildViewHolder(child)

        /**
         * Spacing depends on the row's view holder type; rows that match no case get the default
         * empty offsets.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val holder = getViewHolder(view, parent)
            when (holder) {
                is DateTopperViewHolder -> {
                    val top = view.context.resources.getDimension(R.dimen.setting_text_top)
                    val bottom = view.context.resources.getDimension(R.dimen.setting_text_bottom)
                    val inset = view.context.resources.getDimension(R.dimen.setting_text_inset)

                    outRect.set(inset.roundToInt(), top.roundToInt(), inset.roundToInt(), bottom.roundToInt())
                }
                is ButtonViewHolder -> {
                    val bottom = view.context.resources.getDimension(R.dimen.setting_text_bottom)
                    outRect.set(0, 0, 0, bottom.roundToInt())
                }
                is PushTopicViewHolder -> {
                    // Main topics and the row marked first in loadAdapters get a top gap, which is
                    // where onDraw places its divider.
                    if (holder.isMainTopic() || holder.isFirst()) {
                        val top = view.context.resources.getDimension(R.dimen.setting_text_top)
                        outRect.set(0, top.roundToInt(), 0, 0)
                    } else {
                        super.getItemOffsets(outRect, view, parent, state)
                    }
                }
                else -> super.getItemOffsets(outRect, view, parent, state)
            }
        }

        /**
         * The divider is placed setting_text_top above the row's top edge, adjusted for
         * translation and top margin. For example, a row with top 200, no translation, no margin
         * and setting_text_top 24 gets a divider from 176 down to 176 plus stream_divider_height.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            var drawn = false
            // Draw a single divider above the first visible push topic
            for (i in 0 until parent.childCount) {
                // Stops after the first topic row found among the attached children, so at most
                // one divider is drawn per pass.
                if (drawn) {
                    return
                }
                parent.getChildAt(i).also {
                    when (getViewHolder(it, parent)) {
                        is PushTopicViewHolder -> {
                            val params = it.layoutParams as RecyclerView.LayoutParams
                            val left = parent.paddingLeft
                            val right = parent.width + parent.paddingRight

                            val top = it.top + it.translationY - params.topMargin - parent.context.resources.getDimension(R.dimen.setting_text_top)
                            val bottom = top + parent.context.resources.getDimension(R.dimen.stream_divider_height)

                            ColorDrawable(Color.parseColor("#ffDDDDDD")).apply {
                                setBounds(left, top.roundToInt(), right, bottom.roundToInt())
                                draw(c)
                                drawn = true
                            }
                        }
                    }
                }
            }
        }
    }
}
