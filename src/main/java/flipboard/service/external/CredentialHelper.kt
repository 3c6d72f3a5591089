/*
 * Runs the Credentials API flows that read, hint and save sign-in credentials, and returns their
 * results across an activity round trip. CredentialRequestCallback and CredentialSaveCallback
 * handle each completed Task. When the API needs the user to act, they store the listener or save
 * callback and a request code on the CredentialHelper and start a resolution intent. The host
 * activity must then pass its onActivityResult arguments to handleActivityResult. That method
 * matches the stored code, delivers the outcome and resets the code to -1, so each pending request
 * is used once.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import flipboard.util.AccountHelper

class CredentialSaveCallback(
        private val helper: CredentialHelper,
        private val onSaveComplete: () -> Unit,
        private val activity: Activity) : OnCompleteListener<Void> {
    /**
     * Copied into helper.saveRequestCode before the resolution starts, so handleActivityResult can
     * recognise the result of this save prompt.
     */
    private val requestCode = 129

    override fun onComplete(task: Task<Void>) {
        val e = task.exception
        if (e is ResolvableApiException) {
            try {
                // The callback waits on the helper instead of running here, because the save ends
                // only when the resolution activity returns. If the intent cannot be sent, the
                // catch runs the callback at once.
                helper.pendingCallback = onSaveComplete
                helper.saveRequestCode = requestCode
                e.startResolutionForResult(activity, helper.saveRequestCode)
            } catch (ignored: IntentSender.SendIntentException) {
                onSaveComplete()
            }

        } else {
            // Reached on success and on any failure that cannot be resolved; both end the save
            // flow for the caller.
            onSaveComplete()
        }
    }
}

class CredentialRequestCallback(
        private val helper: CredentialHelper,
        private val listener: CredentialHelper.CredentialResultListener,
        private val activity: Activity) : OnCompleteListener<CredentialRequestResponse> {
    /**
     * Resolving a stored credential uses 128 and the hint picker uses 130. Each code is copied to
     * the helper, so handleActivityResult sends the later result to the matching branch.
     */
    private val readRequestCode = 128
    private val hintRequestCode = 130

    override fun onComplete(task: Task<CredentialRequestResponse>) {
        if (task.isSuccessful) {
            val credential = task.result.credential
            // Only the first id token is used; with none, token stays null. A null password is
            // passed on as an empty string.
            val token = credential.idTokens.firstOrNull()?.idToken

            // The last argument is true, as parseCredential sets it for the read branch, which
            // marks the credential as coming from saved credentials.
            listener.onCredentialRetrieved(AccountHelper.UserCredential(
                    credential.id,
                    credential.name,
                    credential.password ?: "",
                    token,
                    true,
                    true))
        } else {
            val e = task.exception
            // SIGN_IN_REQUIRED is excluded even though it can be resolved, so it goes straight to
            // the hint picker, as errors that cannot be resolved do.
            if (e is ResolvableApiException
                    && e.statusCode != CommonStatusCodes.SIGN_IN_REQUIRED) {
                try {
                    helper.listener = listener
                    helper.readRequestCode = readRequestCode
                    e.startResolutionForResult(activity, helper.readRequestCode)
                    // Returning here skips the hint picker; if sending the resolution throws,
                    // control falls through to the picker instead.
                    return
                } catch (ignored: IntentSender.SendIntentException) {
                }

            }

            // Fall back to the hint picker
            val request = HintRequest.Builder()
                    .setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
                    .setEmailAddressIdentifierSupported(true)
                    .setIdTokenRequested(true)
                    .setAccountTypes("https://accounts.google.com")
                    .build()
            // The picker shows a cancel button, accepts email identifiers, asks for id tokens and
            // is limited to the account type set above.
            val intent = helper.credentialsClient.getHintPickerIntent(request)

            try {
                helper.listener = listener
                helper.hintRequestCode = hintRequestCode
                activity.startIntentSenderForResult(intent.intentSender, helper.hintRequestCode,
                        null, 0, 0, 0)
            } catch (ignored: IntentSender.SendIntentException) {
                // With the listener cleared, a later result for code 130 makes no listener call;
                // the failure is reported here with no credential.
                helper.listener = null
                listener.onCredentialFailed(null)
            }

        }
    }
}

/**
 * Holds the pending state shared with the two callbacks. It is open so subclasses such as
 * GoogleApiHelper can route their activity results through handleActivityResult first.
 */
open class CredentialHelper(activity: FragmentActivity) {

    /** Told whether a credential delete (Task of CredentialsClient.delete) succeeded. */
    class DeleteCompleteListener(private val onDeleted: (Boolean) -> Unit) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            onDeleted(task.isSuccessful)
        }
    }

    /**
     * Receives the read results: a retrieved credential, a switch to SignInMethod.flipboard when
     * the saved-credential prompt is cancelled, or a failure that may carry a hint-picker
     * credential.
     */
    interface CredentialResultListener {
        fun onSignInMethodSelected(signInMethod: AccountHelper.SignInMethod)
        fun onCredentialRetrieved(credential: AccountHelper.UserCredential)
        fun onCredentialFailed(credential: AccountHelper.UserCredential?)
    }

    @JvmField val credentialsClient: CredentialsClient = Credentials.getClient(activity)
    @JvmField internal var listener: CredentialResultListener? = null
    /**
     * Each request code is -1 while no request of its kind is pending; the callbacks set them and
     * handleActivityResult resets them after one use. listener serves the read and hint flows;
     * pendingCallback serves only the save flow.
     */
    @JvmField internal var readRequestCode = -1
    @JvmField internal var hintRequestCode = -1
    @JvmField internal var saveRequestCode = -1
    @JvmField internal var pendingCallback: (() -> Unit)? = null

    companion object {
        /**
         * Null when the intent or its credential extra is missing; a null password becomes
         * an empty string.
         */
        private fun parseCredential(intent: Intent?, fromSavedCredentials: Boolean): AccountHelper.UserCredential?
                = intent?.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")?.let {
            // Example: a credential with a null password and two id tokens gives password "" and
            // the first token's value.
            AccountHelper.UserCredential(it.id, it.name, it.password ?: "", it.idTokens.firstOrNull()?.idToken, true, fromSavedCredentials)
        }
    }

    /**
     * Observe the passed activity's result in case it yields a credential for hints or save success.
     *
     * @param requestCode corresponds to the current activity's `onActivityResult`
     * @param resultCode corresponds to the current activity's `onActivityResult`
     * @param data corresponds to the current activity's `onActivityResult`
     * @return whether or not the result was handled by this helper
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Branches are tried in the order read, hint, save, so if two stored codes were equal, the
        // earlier branch would take the result.
        when (requestCode) {
            readRequestCode -> {
                when (resultCode) {
                    // RESULT_OK with no credential extra is reported as a failure, not as a
                    // retrieval.
                    Activity.RESULT_OK -> {
                        val credential = parseCredential(data, true)
                        if (credential != null) {
                            listener?.onCredentialRetrieved(credential)
                        } else {
                            listener?.onCredentialFailed(null)
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        // Cancelling the saved-credential prompt is reported as choosing
                        // SignInMethod.flipboard, not as a failure.
                        listener?.onSignInMethodSelected(AccountHelper.SignInMethod.flipboard)
                    }
                    // Result code 1001 is reported as a failure. Any other code makes no listener
                    // call, but the state below is still cleared.
                    1001 -> {
                        listener?.onCredentialFailed(null)
                    }
                }
                // Once the listener and code are cleared, a repeated result with the same code no
                // longer matches this branch.
                listener = null
                readRequestCode = -1
                return true
            }
            hintRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val credential = parseCredential(data, false)
                        // A hint goes through onCredentialFailed. It carries the picked
                        // credential, marked as not from saved credentials, or null when the extra
                        // is missing.
                        listener?.onCredentialFailed(credential)
                    }
                    else -> {
                        listener?.onCredentialFailed(null)
                    }
                }
                listener = null
                hintRequestCode = -1
                return true
            }
            saveRequestCode -> {
                // The save callback runs whatever the result code is, so a declined save still
                // ends the save flow.
                pendingCallback?.invoke()
                pendingCallback = null
                saveRequestCode = -1
                return true
            }
        }

        // False lets the caller try other handlers for this request code.
        return false
    }

    /**
     * CredentialSaveCallback receives the Task's outcome and either runs onCredentialSaveComplete
     * at once or leaves it for handleActivityResult.
     */
    fun saveCredential(activity: Activity, id: String?, password: String?, onCredentialSaveComplete: () -> Unit) {
        val credential = Credential.Builder(id).setPassword(password).build()
        credentialsClient.save(credential).addOnCompleteListener(CredentialSaveCallback(this, onCredentialSaveComplete, activity))
    }
}
