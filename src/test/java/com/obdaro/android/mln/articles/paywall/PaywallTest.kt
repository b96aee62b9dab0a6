/*
 * Follows the article paywall through two login flows. The first test reads three articles, so the
 * meter puts the paywall over the third. It then logs in through the basic form three times: with
 * wrong credentials, with an account that has no access, and successfully once the backend grants
 * access. The second test switches the served settings to token auth. It posts credentials
 * straight to the backend's login endpoint to get the redirect and hands that URL to the WebView's
 * client. It then reruns loading to check that the login survives a rebuilt session. Helpers read
 * an article and find the paywall fragment over it.
 */
package com.obdaro.android.mln.articles.paywall

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.articles.paywall.logins.BasicAuthLoginFragment
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.uri.MlnNavUri
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theMeterShowsThePaywallAndOnlyAnAccountWithAccessLogsPastIt() {
        val home = AppStarter.startApp()
        // The first two reads show no paywall, so the meter lets two articles through before the
        // third is covered.
        assertTrue(paywallOver(read(home, "a1")) == null && paywallOver(read(home, "a2")) == null)
        val reader = read(home, "a3")
        val paywall = AppStarter.await("the paywall") { paywallOver(reader)?.view }
        // The text list goes into the message, so a failure shows what the paywall displayed.
        assertTrue(AppStarter.texts(paywall).toString(), AppStarter.texts(paywall).any { "free articles" in it })

        paywall.findViewById<Button>(R.id.paywall_login_button).performClick()
        val form = AppStarter.await("the login form") {
            reader.supportFragmentManager.fragments.filterIsInstance<BasicAuthLoginFragment>().firstOrNull()?.view
        }
        assertEquals("the app's name", "Local News", form.findViewById<android.widget.TextView>(R.id.appTitle).text.toString())
        // Each attempt resets the toasts first, so await waits for this attempt's toast instead of
        // returning the previous one.
        fun logIn(user: String, password: String, expected: String) {
            ShadowToast.reset()
            form.findViewById<EditText>(R.id.paywallUsername).setText(user)
            form.findViewById<EditText>(R.id.paywallPassword).setText(password)
            form.findViewById<Button>(R.id.loginButton).performClick()
            assertEquals(expected, AppStarter.await("the answer to $user") { ShadowToast.getTextOfLatestToast() })
        }
        logIn("reader@newsapp.example", "wrong", "Wrong user name or password")
        logIn("reader@newsapp.example", "letmein", "This account has no subscription")
        assertTrue("the paywall stays", paywallOver(reader) != null)

        // The form still holds the last credentials, so the same click succeeds once the account
        // has access.
        server.backend.grantAccess("reader@newsapp.example")
        form.findViewById<Button>(R.id.loginButton).performClick()
        AppStarter.await("the paywall lifted") { reader.takeIf { paywallOver(it) == null } }
    }

    @Test
    fun theTokenLoginExchangesTheRedirectsCodeAndStaysLoggedInOnTheNextStart() {
        // The settings hold the auth setting inside an escaped string, so both the match and its
        // replacement carry escaped quotes to switch "basic" to "token".
        server.changeSettings { it.replace("\\\"auth\\\": \\\"basic\\\"", "\\\"auth\\\": \\\"token\\\"") }
        val home = AppStarter.startApp()
        // Reading a1 and a2 uses up the meter, so a3 shows the paywall.
        read(home, "a1")
        read(home, "a2")
        val reader = read(home, "a3")
        AppStarter.await("the paywall") { paywallOver(reader)?.view }!!.findViewById<View>(R.id.paywall_login_button).performClick()
        val page = AppStarter.await("the login page") {
            reader.supportFragmentManager.fragments.filterIsInstance<TokenAuthLoginFragment>().firstOrNull()?.view as? WebView
        }
        val loginPage = shadowOf(page).lastLoadedUrl
        assertTrue(loginPage, loginPage.startsWith("https://accounts.example/checkout/user/loginShow?"))

        // the reader signs in on the service's page, which redirects to the app's host with a code
        server.backend.grantAccess("walker@newsapp.example")
        // The helper disables redirect following, so the backend's Location header, the redirect
        // URL carrying the code, comes back as the result.
        val redirect = post("/accounts.example/checkout/user/login", FormBody.Builder().add("username", "walker@newsapp.example")
                .add("password", "dogpark").add("redirect_uri", "https://www.redirect-host.example").build())
        // The client must claim the redirect by returning true, and then exchange its code for the
        // login.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect))
        AppStarter.await("the paywall lifted") { reader.takeIf { paywallOver(it) == null } }

        // the next start's loading builds the paywall again from what was stored
        val signedIn = MLNSession.getExistingInstance(reader).paywall
        // Running loading again must rebuild the session's paywall from stored state; the
        // reference taken above shows whether a new object was made.
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        AppStarter.await("the loading") { loading.takeIf { it.isFinishing } }
        assertTrue(MLNSession.getExistingInstance(home).paywall !== signedIn)
        val next = read(home, "a3")
        // settle first, because a missing paywall could otherwise only mean it had not been added
        // yet.
        AppStarter.settle()
        assertTrue("logged in on the next start", paywallOver(next) == null)
    }

    /**
     * The action bar subtitle is awaited as the sign that the article has loaded.
     */
    private fun read(home: Activity, guid: String): ArticleStreamActivity {
        val reader = Robolectric.buildActivity(ArticleStreamActivity::class.java,
                ArticleStreamActivity.newIntent(home, MlnNavUri("news", "local", guid))).setup().get()
        AppStarter.await("article $guid") { reader.supportActionBar?.subtitle }
        return reader
    }

    /**
     * Yields null when no PaywallFragment is attached to the reader.
     */
    private fun paywallOver(reader: ArticleStreamActivity) =
            reader.supportFragmentManager.fragments.filterIsInstance<PaywallFragment>().firstOrNull()

    /** a post to the stand-in backend; the redirect's target when it answers with one */
    private fun post(path: String, body: RequestBody): String =
            OkHttpClient.Builder().followRedirects(false).build()
                    .newCall(Request.Builder().url(server.backend.url() + path).post(body).build()).execute()
                    .use { it.header("Location") ?: it.code().toString() }
}
