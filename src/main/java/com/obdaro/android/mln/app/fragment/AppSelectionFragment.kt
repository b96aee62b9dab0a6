/*
 * Builds its whole view in code: user and password fields prefilled from the arguments, a login
 * button and a list of apps. Login calls the host's interactor and observes the result on the main
 * thread. On success it caches the credentials and replaces the list contents; on failure it shows
 * a toast. Tapping an app passes its id to the host. The host is looked up from the activity at
 * each use, so nothing happens when the activity is not a Host.
 */
package com.obdaro.android.mln.app.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.obdaro.android.mln.app.activity.TesterLoginActivity
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.application.MobileLocalNews
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Tester tool: signs in to the app list service and loads the app picked from the list.
 */
class AppSelectionFragment : Fragment() {
    /**
     * Implemented by the activity that shows this fragment.
     */
    interface Host {
        fun getLoginInteractor(): AppListLoginInteractor
        fun removeSearch()
        fun onAppSelected(appId: String)
    }

    /**
     * The one login request in flight; each press replaces it, and onDestroyView drops it.
     */
    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // An empty Bundle when there are no arguments, so both fields start empty and search mode
        // is off.
        val args = arguments ?: Bundle()
        val user = EditText(context).apply { hint = "User"; setText(args.getString(ARG_USER)) }
        val password = EditText(context).apply {
            hint = "Password"
            // The password variation hides the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(args.getString(ARG_PASSWORD))
        }
        val apps = ArrayAdapter<AppListLoginInteractor.App>(context, android.R.layout.simple_list_item_1)
        val list = ListView(context).apply {
            adapter = apps
            // Items without an id, or an activity that is not a Host, are ignored.
            setOnItemClickListener { _, _, position, _ -> apps.getItem(position)?.id?.let { (activity as? Host)?.onAppSelected(it) } }
        }
        val login = Button(context).apply {
            text = "Log in"
            setOnClickListener {
                val host = activity as? Host ?: return@setOnClickListener
                // Drops the earlier request, so a slower earlier answer cannot overwrite the list
                // of a newer login.
                subscription?.unsubscribe()
                subscription = host.getLoginInteractor().login(user.text.toString(), password.text.toString())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Credentials are cached only after a login succeeds.
                            TesterLoginActivity.cacheLogin(MobileLocalNews.getSharedPreferences(context),
                                    user.text.toString(), password.text.toString())
                            // Clearing first means the list shows only the latest result, not the
                            // apps of earlier logins.
                            apps.clear()
                            apps.addAll(it)
                        }, { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() })
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Opaque white and clickable, so in search mode, shown over another screen, it hides
            // that screen and takes the touches meant for it.
            setBackgroundColor(0xFFFFFFFF.toInt())
            isClickable = true
            if (args.getBoolean(ARG_SEARCH_MODE)) {
                addView(Button(context).apply { text = "Close"; setOnClickListener { (activity as? Host)?.removeSearch() } })
            }
            addView(user)
            addView(password)
            addView(login)
            addView(list)
        }
    }

    override fun onDestroyView() {
        // Cancels the request so its result does not reach views that no longer exist.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_SEARCH_MODE = "AppSelectionFragment.ARG_SEARCH_MODE"
        private const val ARG_USER = "AppSelectionFragment.ARG_USER"
        private const val ARG_PASSWORD = "AppSelectionFragment.ARG_PASSWORD"

        /** searchMode: shown over a screen, with a close button */
        @JvmStatic
        fun newFragment(searchMode: Boolean, user: String?, password: String?) = AppSelectionFragment().apply {
            // A null user or password just leaves that field empty.
            arguments = Bundle().apply {
                putBoolean(ARG_SEARCH_MODE, searchMode)
                putString(ARG_USER, user)
                putString(ARG_PASSWORD, password)
            }
        }
    }
}
