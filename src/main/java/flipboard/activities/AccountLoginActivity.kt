/*
 * Takes an email and password, plus an optional name when creating an account, and either passes
 * them to AccountHelper.logIn or calls the flap API's createAccount. Both routes report to one
 * listener. On success the sign-in is recorded in shared preferences, any callback left by start
 * runs, and the screen finishes with RESULT_OK. The user can switch between the two modes in
 * place, and showMode has to follow every change of signInMode so the title, the button, the
 * switch link and the name field stay in step. The companion offers several ways in: a plain
 * start, a start for a result through FlipboardActivity's callback map, and a start that leaves a
 * static callback behind.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.observeOnMain
import flipboard.util.AccountHelper

/**
 * Sign in with the app's own account (email and password), or create one (with a name too).
 * Answers RESULT_OK, with [EXTRA_EXISTING_USER] telling a sign-in from a new account.
 */
class AccountLoginActivity : FlipboardActivity() {
    private lateinit var titleView: TextView
    private lateinit var emailField: FLEditText
    private lateinit var passwordField: FLEditText
    private lateinit var nameField: FLEditText
    private lateinit var submitButton: IconButton
    private lateinit var switchModeView: TextView
    /**
     * Read from the intent in onCreate and flipped by the switch link. Besides the labels, it
     * decides the page name and the EXTRA_EXISTING_USER value of the result.
     */
    private var signInMode = true
    private var navFrom = "unknown"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so that leaving by back or by any path other than onSignedIn
        // reports RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.account_login)
        signInMode = intent.getBooleanExtra(EXTRA_SIGN_IN, true)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: navFrom
        titleView = findViewById(R.id.account_login_title)
        emailField = findViewById(R.id.account_login_email)
        passwordField = findViewById(R.id.account_login_password)
        nameField = findViewById(R.id.account_login_name)
        submitButton = findViewById(R.id.account_login_submit)
        switchModeView = findViewById(R.id.account_login_switch_mode)
        submitButton.setOnClickListener { submit() }
        switchModeView.setOnClickListener {
            signInMode = !signInMode
            showMode()
        }
        // Run once before any click so the views match the mode the intent asked for.
        showMode()
    }

    private fun showMode() {
        titleView.setText(if (signInMode) R.string.sign_in_title else R.string.create_account_title)
        submitButton.setText(if (signInMode) R.string.sign_in_button else R.string.create_account_button)
        switchModeView.setText(if (signInMode) R.string.switch_to_create_account else R.string.switch_to_sign_in)
        nameField.visibility = if (signInMode) View.GONE else View.VISIBLE
    }

    private fun submit() {
        // The email is trimmed but the password is not, so spaces inside the password are kept as
        // typed.
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString()
        // Both fields are required in either mode; the name is never required.
        if (email.isEmpty() || password.isEmpty()) {
            toaster().showError(getString(R.string.fl_account_reason_required))
            return
        }
        // The spinner is hidden again in both the success and the failure paths of the listener.
        submitButton.showLoading(getString(if (signInMode) R.string.signing_in else R.string.creating_account))
        val listener = object : AccountHelper.AccountListener {
            override fun onSuccess(method: AccountHelper.SignInMethod, unifiedAccount: Boolean, loginCredentials: AccountHelper.UserCredential?) {
                submitButton.hideLoading()
                onSignedIn(method)
            }

            override fun onFailure(errorMessage: String?) {
                submitButton.hideLoading()
                toaster().showError(errorMessage ?: getString(R.string.please_try_again_later))
            }
        }
        if (signInMode) {
            AccountHelper.logIn(AccountHelper.UserCredential(email, null, password, null, false, false), listener)
        } else {
            // A blank name becomes null, and that null goes to both createAccount and the
            // SignUpCallback.
            val name = nameField.text.toString().trim().takeIf { it.isNotEmpty() }
            // The call runs on the io thread and is observed on main, so the listener's view
            // updates happen on the UI thread. A stream error goes to onFailure, which falls back
            // to the generic text when the error has no message.
            FlipboardManager.instance.flapClient.api.createAccount(email, password, name)
                    .subscribeOnIo()
                    .observeOnMain()
                    .subscribe(AccountHelper.SignUpCallback(listener, email, password, name)) { error ->
                        listener.onFailure(error.message)
                    }
        }
    }

    private fun onSignedIn(method: AccountHelper.SignInMethod) {
        FlipboardManager.instance.sharedPrefs.edit()
                .putBoolean(signedInPrefKey, true)
                .putString(PREF_LAST_SIGN_IN_METHOD, method.name)
                .apply()
        // The callback is static, so it is cleared after this one use; otherwise a later sign-in
        // would run it again.
        pendingComposeCallback?.onLoginResult(this, true)
        pendingComposeCallback = null
        // The flag reflects the mode at the moment of success, not at launch: true when an
        // existing account signed in, false for a new account.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_EXISTING_USER, signInMode))
        finish()
    }

    override fun getPageName(): String = if (signInMode) "sign_in" else "create_account"

    companion object {
        /** The preference that records that the user signed in on this device. */
        const val signedInPrefKey = "account_signed_in"
        const val PREF_LAST_SIGN_IN_METHOD = "last_sign_in_method"
        /** In the result: true when an existing account signed in, false for a new account. */
        const val EXTRA_EXISTING_USER = "extra_existing_user"
        const val EXTRA_SIGN_IN = "extra_sign_in"
        const val EXTRA_FIRST_LAUNCH = "extra_first_launch"
        const val EXTRA_UNIFY_ACCOUNTS = "extra_unify_accounts"
        const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val REQUEST_LOGIN = 7001

        /**
         * Shared across instances: start sets it, and onSignedIn consumes it.
         */
        private var pendingComposeCallback: ComposeLoginCallback? = null

        @JvmStatic
        fun createIntent(context: Context, signIn: Boolean, firstLaunch: Boolean, navFrom: String, unifyAccounts: Boolean): Intent {
            return Intent(context, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_SIGN_IN, signIn)
                    .putExtra(EXTRA_FIRST_LAUNCH, firstLaunch)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_UNIFY_ACCOUNTS, unifyAccounts)
                    .putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
        }

        /**
         * Opens the login (sign in when [signIn], else create an account); [onResult] gets the
         * result code and data.
         */
        @JvmStatic
        fun startForResult(activity: FlipboardActivity, signIn: Boolean, firstLaunch: Boolean, navFrom: String, requestCode: Int, unifyAccounts: Boolean, onResult: (Int, Intent?) -> Unit) {
            // FlipboardActivity keeps the callback under requestCode, and its onActivityResult
            // removes it and calls it once.
            activity.startActivityWithCallback(createIntent(activity, signIn, firstLaunch, navFrom, unifyAccounts), requestCode, object : FlipboardActivity.ResultCallback {
                override fun onResult(resultCode: Int, data: Intent?) {
                    onResult(resultCode, data)
                }
            })
        }

        /** Opens the login on the form [selector] picks. */
        @JvmStatic
        fun openAccountLogin(activity: FlipboardActivity, navFrom: String?, selector: LoginSourceSelector) {
            // A null navFrom becomes "unknown", and this path never marks a first launch or asks
            // to unify accounts.
            activity.startActivity(createIntent(activity, selector.opensOnSignIn(), false, navFrom ?: "unknown", false))
        }

        /** Asks the user to sign in before composing; [onDone] gets whether it worked. */
        @JvmStatic
        fun requestLogin(activity: FlipboardActivity, navFrom: String, callback: ComposeLoginCallback, onDone: (Boolean) -> Unit) {
            // Only RESULT_OK counts as success. The callback is told either way, and a
            // ComposeLoginCallback starts its compose intent only on success.
            startForResult(activity, true, false, navFrom, REQUEST_LOGIN, false) { resultCode, _ ->
                val success = resultCode == Activity.RESULT_OK
                callback.onLoginResult(activity, success)
                onDone(success)
            }
        }

        /** Opens the sign-in; [callback] runs once the user signed in. */
        @JvmStatic
        fun start(context: Context, navFrom: String, callback: ComposeLoginCallback) {
            pendingComposeCallback = callback
            val intent = createIntent(context, true, false, navFrom, false)
            // An activity started from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
