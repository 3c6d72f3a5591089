package flipboard.util

import android.os.Bundle

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.firebase.analytics.FirebaseAnalytics

import flipboard.abtest.ExperimentManager
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.io.FlipboardApi
import flipboard.model.UserInfo
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.NotificationObserver
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent

import rx.Observable
import rx.functions.Action1

/**
 * Manages the actions associated with signing in.
 */
object AccountHelper {
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    interface AccountListener {
        /**
         * Notify the callback on a successful operation
         *
         * @param method           The login method chosen by the user
         * @param unifiedAccount   Passed through from the login or sign up response
         * @param loginCredentials Details about the user's login, if known
         */
        fun onSuccess(method: AccountHelper.SignInMethod, unifiedAccount: Boolean, loginCredentials: AccountHelper.UserCredential?)

        /**
         * Notify the callback on an unsuccessful operation
         *
         * @param errorMessage Human readable error message
         */
        fun onFailure(errorMessage: String?)
    }

    /**
     * Only code in this module can construct credentials.
     */
    class UserCredential internal constructor(val email: String, val username: String?, val password: String, val displayName: String?, val hasSmartLock: Boolean, val fromSavedCredential: Boolean)

    /**
     * Request dispatcher for FLAP login requests. This is where we validate and standardize responses from the
     * server.
     *
     * @param <T> The response type to enforce
     */
    class LoginCallback<T>(private val listener: AccountListener, private val method: SignInMethod, private val unifyAccounts: Boolean) : Action1<T> {

        override fun call(result: T) {
            // T is only ever treated as UserInfo; any other non-null value makes this cast throw
            // ClassCastException.
            val response = result as UserInfo?
            if (response == null) {
                AccountHelper.notifyLoginFailure(listener, method, "Unexpected null response from flap", "empty_flap_response", unifyAccounts)
            } else if (!response.success) {
                // The numeric error code becomes the usage-event error type.
                AccountHelper.notifyLoginFailure(listener, method, response.errormessage, response.errorcode.toString(), unifyAccounts)
            } else {
                ExperimentManager.setServerExperiments(response.experiments)
                val manager = FlipboardManager.instance
                val observer = object : NotificationObserver<Any?, Any?, Any?> {
                    override fun onNotification(sender: Any?, msg: Any?, extra: Any?) {
                        if (unifyAccounts) {
                            FlipboardManager.instance.refreshSessionState()
                        }
                        // hasToc is passed as loggedIn, so a response without a TOC is reported to
                        // analytics as "created_account".
                        AccountHelper.onLoginSuccess(listener, method, response.hasToc, null, unifyAccounts)
                    }
                }
                val user = User(response.userid.toString())
                user.updateServices(response.myServices, response.myReadLaterServices)
                manager.user = user
                manager.user.clearState()
                FlipboardApi.getApi().subscribe(EmptySubscriber())
                // The listener is registered only after the new user is installed and cleared, so
                // the observer, and with it onLoginSuccess, runs only once that user's sync
                // completes.
                manager.user.addSyncListener(FlipboardManager.ManagerSyncCallback(manager, observer))
            }
        }
    }

    /**
     * Request dispatcher for FLAP sign up requests. This is where we validate and standardize responses from the
     * server.
     *
     * @param <T> The response type to enforce
     */
    class SignUpCallback<T>(private val listener: AccountListener, private val email: String, private val password: String?, private val displayName: String?) : Action1<T> {

        override fun call(result: T) {
            val response = result as UserInfo?
            if (response == null) {
                // Sign-up failures carry no error type and pass false, so trackSignInError reports
                // nav_from "signup".
                AccountHelper.notifyLoginFailure(listener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                return
            }
            if (!response.success) {
                AccountHelper.notifyLoginFailure(listener, SignInMethod.flipboard, response.errormessage, null, false)
                return
            }
            ExperimentManager.setServerExperiments(response.experiments)

            // A nested userInfo wins; otherwise the top-level response carries the user fields.
            val userInfo = response.userInfo ?: response
            var user = FlipboardManager.instance.user
            // A different user id installs a fresh User on the manager and resets the previously
            // held one; the same id keeps the current user. The steps below apply to the new one.
            if (userInfo.userid.toString() != user.userId) {
                FlipboardManager.instance.user = User(userInfo.userid.toString())
                user.reset()
                user = FlipboardManager.instance.user
            }
            user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
            user.setMagazines(userInfo.magazines)
            AccountHelper.onLoginSuccess(listener, SignInMethod.flipboard, response.hasToc,
                    UserCredential(this@SignUpCallback.email, null, password!!, this@SignUpCallback.displayName, false, false))
            FlipboardManager.instance.sectionsAndAccountNotifier.post(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, user)
        }
    }

    internal fun notifyLoginFailure(listener: AccountListener, method: SignInMethod, message: String?, type: String?, usageData: Boolean) {
        onLoginFailure(listener, method, message, type, usageData)
    }

    @Throws(IllegalArgumentException::class)
    fun parseSignInMethod(serviceIdentifier: String): SignInMethod {
        // Only external services are accepted: "googleplus" maps to google, and "flipboard" or any
        // other string throws.
        when (serviceIdentifier) {
            "googleplus" -> return SignInMethod.google
            "twitter" -> return SignInMethod.twitter
            "facebook" -> return SignInMethod.facebook
            "samsung" -> return SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Sync all new (pre-login) user data to the server before proceeding with a login
     *
     * @param createObservable observable to queue on a successful sync operation
     * @return the observable to subscribe to; `createObservable` itself when no user is logged in
     */
    fun syncToServerThen(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        // With no logged-in user there is no state to sync, so createObservable is returned as is.
        return if (FlipboardManager.instance.isLoggedIn) {
            val user = FlipboardManager.instance.user
            // Replaces any existing sync listener; every sync request is marked pending and
            // accepted.
            user.syncStateListener = object : User.SyncStateListener {
                override fun onSyncRequested(): Boolean {
                    user.syncPending = true
                    return true
                }
            }
            // Detach the pending state and sync it before moving on
            val state = user.userState
            // The captured state is detached before syncing and is the state handed to
            // syncToServerEvents.
            user.userState = null
            user.syncToServerEvents(state)
                    .doOnNext(syncHandler)
                    .flatMap { createObservable }
        } else {
            createObservable
        }
    }

    /**
     * Logs the user in with the given credentials, reporting the result to the listener
     */
    fun logIn(userCredential: UserCredential, resultListener: AccountListener) {
        val manager = FlipboardManager.instance

        val cb = object : NotificationObserver<FlipboardManager, FlipboardManager.LoginMessage, Any> {
            override fun onNotification(flipboardManager: FlipboardManager, msg: FlipboardManager.LoginMessage?, extra: Any?) {
                // Only SUCCEEDED counts as success; every other message, including null, is
                // reported as a failure.
                if (msg === FlipboardManager.LoginMessage.SUCCEEDED) {
                    FlipboardManager.instance.refreshSessionState()
                    onLoginSuccess(resultListener, AccountHelper.SignInMethod.flipboard, true, userCredential)
                } else {
                    var message: String?
                    if (msg == null) {
                        message = FlipboardManager.instance.resources.getString(R.string.please_try_again_later)
                    } else {
                        when (msg) {
                            FlipboardManager.LoginMessage.MAINTENANCE -> message = FlipboardManager.instance.resources.getString(R.string.under_construction_msg)
                            // The disabled-account text arrives in extra; a non-String extra makes
                            // this cast throw.
                            FlipboardManager.LoginMessage.ACCOUNT_DISABLED -> message = extra as String?
                            FlipboardManager.LoginMessage.WRONG_CREDENTIALS -> message = FlipboardManager.instance.resources.getString(R.string.generic_unauthorized_err_msg)
                            FlipboardManager.LoginMessage.OFFLINE -> message = FlipboardManager.instance.resources.getString(R.string.fl_account_login_failed_offline_message)
                            else -> message = FlipboardManager.instance.resources.getString(R.string.please_try_again_later)
                        }
                    }
                    // true marks this as a sign-in path, reported as nav_from "signin".
                    notifyLoginFailure(resultListener, AccountHelper.SignInMethod.flipboard, message, null, true)
                }
            }
        }

        manager.flap.login(manager.user, userCredential.email, userCredential.password, FlipboardManager.FlapLoginCallback(manager, cb))
    }

    fun onLoginSuccess(listener: AccountListener, method: SignInMethod, loggedIn: Boolean, userCredential: UserCredential?, unifiedAccount: Boolean = false) {
        val eventName: String
        if (loggedIn) {
            eventName = "logged_in"
        } else {
            eventName = "created_account"
        }

        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, method.name)
        // The smart lock parameter is added only for smart-lock credentials, distinguishing a
        // saved credential from a sign-in hint.
        if (userCredential != null && userCredential.hasSmartLock) {
            bundle.putString("smart_lock_usage_type",
                    if (userCredential.fromSavedCredential) "saved_credential" else "sign_in_hint")
        }
        firebaseAnalytics.logEvent(eventName, bundle)

        // Analytics is logged at once, but the listener runs only when the manager is ready, so it
        // may be called later.
        FlipboardManager.instance.runWhenReady { listener.onSuccess(method, unifiedAccount, userCredential) }
    }

    fun onLoginFailure(listener: AccountListener, method: SignInMethod, message: String?, type: String?, usageData: Boolean) {
        trackSignInError(type, method, usageData)
        // The error is tracked immediately; the listener is deferred like the success path.
        FlipboardManager.instance.runWhenReady { listener.onFailure(message) }
    }

    /**
     * Finish the onboarding process and do necessary follow up work
     *
     * @param navFrom     the original entry point in the app for when this success ensued
     */
    fun finishOnboarding(userCreated: Boolean, navFrom: String) {
        // A newly created user skips first-launch tracking and the first-run sections; session
        // refresh and the onboarding flag still apply.
        if (!userCreated) {
            if (FlipboardManager.instance.isLoggedIn) {
                AccountHelper.onFirstLaunch(navFrom)
            } else {
                // The logged-out path stores 2, whereas onFirstLaunch stores 3.
                OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2)
            }

            FirstLaunchHelper.addFirstRunSections()
        }

        val manager = FlipboardManager.instance
        manager.refreshSessionState()
        manager.needsOnboarding = false
        // The play store redirect key is cleared once onboarding finishes.
        manager.prefs.edit().remove(LaunchActivity.playstoreRedirectKey).apply()
    }

    fun onFirstLaunch(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()

        OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)

        FlipboardManager.instance.firebaseAnalytics.logEvent("activated", Bundle().apply {
            putString("source", navFrom)
        })

        Adjust.trackEvent(AdjustEvent("jxr54r"))
    }

    /** The user has no account yet (anonymous). */
    fun needsAccount(): Boolean = !FlipboardManager.instance.user.isLoggedIn()

    fun isAnonymousUser(): Boolean = needsAccount()

    /**
     * Sets up the anonymous user at the end of the first launch: the first-run sections, the
     * onboarding state and the session (see [finishOnboarding]).
     */
    fun setupAccount(navFrom: String) {
        finishOnboarding(false, navFrom)
    }

    /**
     * Either a valid session or the stored flag counts as signed in; a missing flag reads as
     * false.
     */
    @JvmStatic
    fun isSignedIn(): Boolean = FlipboardManager.instance.user.hasValidSession() || FlipboardManager.instance.prefs.getBoolean(AccountLoginActivity.signedInPrefKey, false)

    /**
     * Applied to the results of the user state sync before the next call
     */
    private val syncHandler = Action1<Any?> { }

    fun trackSignInError(errorType: String?, signInMethod: SignInMethod, fromSignInDialog: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, errorType)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        // errorType may be null, as it is for sign-up failures.
        event.set(UsageEvent.CommonEventData.nav_from, if (fromSignInDialog) "signin" else "signup")
        event.submit()
    }
}
