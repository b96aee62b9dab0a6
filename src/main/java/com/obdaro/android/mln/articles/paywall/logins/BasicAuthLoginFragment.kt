/*
 * A login screen that takes a username and password, keeps its login button enabled only while
 * both are non-blank and no request is running, and sends the credentials to the basic-auth
 * service supplied by the hosting activity. The activity must implement Host, which also receives
 * the resulting authorization or error. onCreateView binds the views, and onActivityCreated then
 * fills their hints, labels and assist text from a paywall config setting. One Subscription field
 * holds the running login so that a new request or onDestroy can cancel it.
 */
package com.obdaro.android.mln.articles.paywall.logins

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.paywall.AssistTextUtil
import com.obdaro.android.mln.articles.paywall.config.LoginResources
import com.obdaro.android.mln.articles.paywall.config.PaywallResources
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.paywall.auth.BasicAuthenticationService

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The fragment itself is the text watcher and editor-action listener for both input fields, and
 * the listener for assist-text actions.
 */
class BasicAuthLoginFragment : Fragment(), TextWatcher, TextView.OnEditorActionListener, AssistTextUtil.PaywallAssistListener {
  //region TODO SHOULD BE INJECTED
  private var paywallResources: PaywallResources? = null
  /**
   * Taken from paywallResources in onActivityCreated; it is null when no config was found, and
   * then configureLoginText leaves the layout's own texts.
   */
  private var loginResources: LoginResources? = null
  private lateinit var appIconView : ImageView
  private lateinit var appTitleView : TextView
  private lateinit var assistTextView : TextView
  private lateinit var usernameView : EditText
  private lateinit var passwordView : EditText
  private lateinit var loginButton : Button
  private lateinit var progressBar : ProgressBar
  //endregion TODO SHOULD BE INJECTED


  //region TODO Should not be instance wide fields

  private var isShortMode : Boolean = false

  /**
   * True from setAuthMode(true) until the login callback runs; while it is set,
   * checkEnableLoginButton keeps the button disabled whatever the fields contain.
   */
  private var isAuthorizing : Boolean = false
  /**
   * Holds the login in flight so that a repeat request or onDestroy can unsubscribe it.
   */
  private var authSub : Subscription? = null

  //endregion

  interface Host : PaywallHost{
    fun getBasicAuthService() : BasicAuthenticationService
    fun setActionBarVisible(visible : Boolean)
  }

  /**
   * Resolved on every access, so it throws if the fragment is detached or the activity does not
   * implement Host.
   */
  private val paywallHost : Host
    get() {
      val host : Host? = activity as? Host
      if(host != null){
        return host
      }else {
        throw IllegalStateException("Unable to get paywall host : " + activity + " is not " + Host::class.java.simpleName)
      }
    }
  //region Companion objects
  companion object {
    private const val ARGS_SHORT_MODE = "BasicAuthLoginFragment.ARGS_SHORT_MODE"

    /**
     * The flag goes into the arguments Bundle so it survives the framework recreating the
     * fragment; onCreate reads it back.
     */
    @JvmStatic
    fun newInstance(shortMode : Boolean) : BasicAuthLoginFragment = BasicAuthLoginFragment().apply {
      arguments = Bundle().apply {
        putBoolean(ARGS_SHORT_MODE,shortMode)
      }
    }
  }
  //endregion


  //region Object Lifecycle
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With no arguments, isShortMode stays false and the full layout is used.
    arguments?.run {
      //Pull out objects from the args bundle
      this@BasicAuthLoginFragment.isShortMode = getBoolean(ARGS_SHORT_MODE)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.fragment_basic_auth_login,container,false)
    //region Bind to and setup views
    appIconView = rootView.findViewById<View>(R.id.appIcon) as? ImageView ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.appIcon)+" and type "+ImageView::class.java.simpleName)
    appTitleView = rootView.findViewById<View>(R.id.appTitle) as? TextView ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.appTitle)+" and type "+TextView::class.java.simpleName)
    appTitleView.text = rootView.context.applicationInfo.loadLabel(rootView.context.packageManager)
    // Only full mode forces the icon and title visible; short mode keeps whatever visibility the
    // layout declares.
    if (!isShortMode) {
      appIconView.visibility = View.VISIBLE
      appTitleView.visibility = View.VISIBLE
    }

    usernameView = rootView.findViewById<View>(R.id.paywallUsername) as? EditText ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.paywallUsername)+" and type "+EditText::class.java.simpleName)
    // Every edit to either field re-runs checkEnableLoginButton through afterTextChanged.
    usernameView.addTextChangedListener(this)
    usernameView.setOnEditorActionListener(this)
    passwordView = rootView.findViewById<View>(R.id.paywallPassword) as? EditText ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.paywallPassword)+" and type "+EditText::class.java.simpleName)
    passwordView.addTextChangedListener(this)
    passwordView.setOnEditorActionListener(this)

    loginButton = rootView.findViewById<View>(R.id.loginButton) as? Button ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.loginButton)+" and type "+Button::class.java.simpleName)
    loginButton.setOnClickListener { requestLogin() }
    loginButton.setBackgroundColor(MobileLocalNews.getAppThemeTinter().color)

    assistTextView = rootView.findViewById<View>(R.id.assistText) as? TextView ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.assistText)+" and type "+TextView::class.java.simpleName)

    progressBar = rootView.findViewById<View>(R.id.progressBar) as? ProgressBar ?: throw IllegalStateException("Unable to find view with id "+rootView.resources.getResourceEntryName(R.id.progressBar)+" and type "+ ProgressBar::class.java.simpleName)
    //endregion
    return rootView
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // orNull turns a missing setting into null, and the safe call on the next line then leaves
    // loginResources null as well.
    paywallResources = MobileLocalNews.getSettingRetriever().getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(
        PaywallResources::class.java)).orNull()
    loginResources = paywallResources?.getLoginResources()
    //region Populate and configure view
    configureLoginText()
    // The action bar is shown only in short mode and hidden for the full-screen login.
    paywallHost.setActionBarVisible(isShortMode)
    //move views up if keyboard is shown
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    //endregion
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancelling here stops a late login result from reaching the host or touching views after the
    // fragment is gone.
    authSub?.unsubscribe()
  }
  //endregion

  //region TextWatcher
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable?) = checkEnableLoginButton()
  //endregion

  //region TextView.OnEditorActionListener
  override fun onEditorAction(v: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean =
      if(actionId == EditorInfo.IME_ACTION_DONE){
        // Done submits only when the button is enabled, which keeps requestLogin from throwing on
        // blank input; the action is consumed either way.
        if(loginButton.isEnabled) {
          requestLogin()
        }
        true
      }else{
        false
      }
  //endregion

  //region PaywallAssistListener
  override fun sendEmail(emailAddress: String?, subject: String?, defaultIntent: Intent?) {
    // The address and subject are not used; the prebuilt intent is started, and any failure, such
    // as no app to handle it, is only logged.
    try {
      startActivity(defaultIntent)
    } catch (e: Exception) {
      Timber.e(e, "Could not launch email intent!")
    }

  }

  override fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent?) {
    try {
      startActivity(defaultIntent)
    } catch (e: Exception) {
      Timber.e(e, "Could not launch dial intent!")
    }

  }
  //endregion

  //region UI Helpers
  private fun configureLoginText() {
    loginResources?.let{loginResources ->
      usernameView.hint = loginResources.idHint
      passwordView.hint = loginResources.secretHint
      loginButton.text = loginResources.action
      // This fragment is passed as the listener, so actions in the assist text come back through
      // sendEmail and callPhoneNumber.
      val assistText : Spannable? = AssistTextUtil.getAssistTextSpan(resources, paywallResources, this).orNull()
      if(assistText != null) {
        assistTextView.text = assistText
        assistTextView.visibility = View.VISIBLE
        // LinkMovementMethod is needed for clickable spans in the TextView to respond to taps.
        assistTextView.movementMethod = LinkMovementMethod.getInstance()
      }else{
        assistTextView.visibility = View.GONE
      }
    }
  }

  private fun checkEnableLoginButton(){
    // For example, username "bob" with password "  " counts as blank and disables the button, as
    // does any input while a login is running.
    loginButton.isEnabled =
        if(isAuthorizing){
          false
        }else{
          !(usernameView.text.isNullOrBlank() || passwordView.text.isNullOrBlank())
        }
  }
  //endregion

  //region Authorization helpers
  private fun requestLogin(){
    val username = usernameView.getText().toString()
    val password = passwordView.getText().toString()
    // The button click path does not check fields itself, so these guards throw on blank
    // credentials instead of sending them.
    if(username.isNullOrBlank()) {
      throw IllegalStateException("Unable to request login with empty username")
    }
    if(password.isNullOrBlank()) {
      throw IllegalStateException("Unable to request login with empty password")
    }
    // The service is looked up here rather than through paywallHost, so a missing host gives this
    // more specific message.
    val authService = (activity as? Host)?.getBasicAuthService()
        ?: throw IllegalStateException("Attempted to request auth service while not attached to a Host")
    setAuthMode(true)
    // Only the newest request stays subscribed, so an older result cannot be reported after it.
    authSub?.unsubscribe()
    // defer postpones login until subscription, so the blocking call runs on the io scheduler;
    // Observable.just alone would run it at once on the calling thread. Results are delivered on
    // the main thread because the callbacks update views.
    authSub = Observable.defer { Observable.just(authService.login(username, password)) }
        .subscribeOn(Schedulers.io())
        .toSingle()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ authorization ->
          paywallHost.onPaywallAuthorization(authorization)
          // The mode is reset only after the host has handled the result, on success and on error
          // alike.
          setAuthMode(false)
        },{throwable ->
          paywallHost.onPaywallError(throwable)
          setAuthMode(false)
        })
  }

  /**
   * Sets the fields, progress bar and button together so that the UI matches the isAuthorizing
   * flag.
   */
  private fun setAuthMode(isAuthorizing : Boolean){
    this.isAuthorizing = isAuthorizing
    usernameView.isEnabled= !isAuthorizing
    passwordView.isEnabled = !isAuthorizing
    if(this.isAuthorizing){
      progressBar.visibility = View.VISIBLE
      // The label is cleared so that only the progress bar shows; afterwards it comes from
      // R.string.paywall_login_button_text, not from loginResources.action.
      loginButton.text = ""
    }else{
      progressBar.visibility = View.GONE
      loginButton.setText(R.string.paywall_login_button_text)
    }
    // Enablement is recomputed from the new flag and the current field contents.
    checkEnableLoginButton()
  }
  //endregion
}
