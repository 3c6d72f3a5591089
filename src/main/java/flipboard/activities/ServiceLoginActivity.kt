package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.service.external.FacebookSignInHandler
import flipboard.service.external.GoogleApiHelper
import flipboard.service.external.SamsungSignInHandler
import flipboard.service.external.SignInHandler
import flipboard.service.external.SignInManager
import flipboard.service.external.SignInResultListener
import flipboard.service.external.TwitterSignInHandler
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.AccountHelper

/**
 * Signs in to another service (the "service" extra: Google, Facebook, Twitter, Samsung) through
 * its sign-in, then with the token it gives to the app's account. Answers RESULT_OK on success.
 */
class ServiceLoginActivity : FlipboardActivity() {
    private val handlers = ArrayList<SignInHandler>()
    private var service = ""
    private var openedFrom: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(Activity.RESULT_CANCELED)
        service = intent.getStringExtra(EXTRA_SERVICE) ?: ""
        openedFrom = intent.getStringExtra(EXTRA_OPENED_FROM)
        if (service.isEmpty()) {
            finish()
            return
        }
        val listener = object : SignInResultListener {
            override fun onSignInSucceeded(service: String, token: String, tokenType: String?, apiServerUrl: String?) {
                connect(service, token, tokenType, apiServerUrl)
            }

            override fun onSignInFailed(service: String, message: String?, errorType: String?) {
                toaster().showError(message ?: getString(R.string.please_try_again_later))
                finish()
            }

            override fun onSignInCanceled(method: AccountHelper.SignInMethod) {
                finish()
            }
        }
        val manager = SignInManager(this, true, listener)
        manager.googleApiHelper = GoogleApiHelper(this, GoogleApiHelper.AuthScope.SignInOnly, REQUEST_GOOGLE, listener).also { handlers.add(it) }
        manager.facebookHandler = FacebookSignInHandler(listener).also { handlers.add(it) }
        manager.twitterHandler = TwitterSignInHandler(listener).also { handlers.add(it) }
        manager.samsungHandler = SamsungSignInHandler(listener).also { handlers.add(it) }
        if (savedInstanceState == null && !manager.signIn(AccountHelper.parseSignInMethod(service), false, false, openedFrom)) {
            finish()
        }
    }

    /** Hands the service's token to the app's account. */
    private fun connect(service: String, token: String, tokenType: String?, apiServerUrl: String?) {
        val method = AccountHelper.parseSignInMethod(service)
        val listener = object : AccountHelper.AccountListener {
            override fun onSuccess(method: AccountHelper.SignInMethod, unifiedAccount: Boolean, loginCredentials: AccountHelper.UserCredential?) {
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SERVICE, service))
                finish()
            }

            override fun onFailure(errorMessage: String?) {
                toaster().showError(errorMessage ?: getString(R.string.please_try_again_later))
                finish()
            }
        }
        FlipboardManager.instance.flapClient.api.loginWithService(service, token, tokenType, apiServerUrl, intent.getStringExtra(EXTRA_TOKEN))
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(AccountHelper.LoginCallback(listener, method, false)) { error -> listener.onFailure(error.message) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (handler in handlers) {
            if (handler.onActivityResult(this, requestCode, resultCode, data)) {
                return
            }
        }
    }

    override fun getPageName(): String = "service_login"

    companion object {
        const val EXTRA_SERVICE = "service"
        const val EXTRA_OPENED_FROM = "extra_usage_login_opened_from"
        const val EXTRA_VIEW_SECTION_AFTER_SUCCESS = "viewSectionAfterSuccess"
        const val EXTRA_TOKEN = "extra_query_parameter_token"
        private const val REQUEST_GOOGLE = 7101
    }
}
