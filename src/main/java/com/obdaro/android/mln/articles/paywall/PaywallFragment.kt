/*
 * Shows the limit message and a sign-in button over the article. Tapping the button picks a login
 * fragment by the session paywall's authentication type and adds it over the paywall root as a
 * back stack entry named LOGIN_TAG. dismiss undoes this: it pops that entry and then lets the
 * first listener fragment remove the paywall, or removes it itself.
 */
package com.obdaro.android.mln.articles.paywall

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.articles.paywall.logins.BasicAuthLoginFragment
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.paywall.AuthenticationService

/**
 * Covers the article when the meter is full and offers the sign-in of the publisher's service.
 */
class PaywallFragment : Fragment() {
    interface PaywallStatusListener {
        fun onPaywallDismissed(fragment: PaywallFragment?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_paywall, container, false)
        view.findViewById<Button>(R.id.paywall_login_button).setOnClickListener { showLogin() }
        view.findViewById<TextView>(R.id.paywall_message).setText(R.string.paywall_limit_message)
        return view
    }

    private fun showLogin() {
        // Without a paywall in the session, tapping the button does nothing.
        val paywall = MLNSession.getExistingInstance(requireContext()).paywall ?: return
        // Only TOKEN gets the token form; every other type falls back to the basic form.
        val login = when (paywall.authService.type) {
            AuthenticationService.ProcessType.TOKEN -> TokenAuthLoginFragment.newInstance()
            else -> BasicAuthLoginFragment.newInstance(false)
        }
        requireFragmentManager().beginTransaction()
                .add(R.id.paywall_root_view, login, LOGIN_TAG)
                .addToBackStack(LOGIN_TAG)
                .commit()
    }

    /** the reader signed in: the login and the paywall go */
    fun dismiss() {
        val manager = fragmentManager ?: return
        // POP_BACK_STACK_INCLUSIVE pops the login entry itself along with any entries added after
        // it.
        manager.popBackStack(LOGIN_TAG, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // onPaywallDismissed returns Unit, so the elvis branch runs only when no fragment in the
        // manager implements PaywallStatusListener. In that case this fragment removes itself.
        manager.fragments.filterIsInstance<PaywallStatusListener>().firstOrNull()?.onPaywallDismissed(this)
                ?: manager.beginTransaction().remove(this).commit()
    }

    companion object {
        private const val LOGIN_TAG = "PaywallFragment.LOGIN"

        @JvmStatic
        fun newInstance() = PaywallFragment()
    }
}
