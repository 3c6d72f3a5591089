/*
 * Handles the change-password response on the main thread. On success it hides the keyboard. When
 * a flipboard account with a screen name and a credential helper both exist, it replaces the
 * stored credential with the new password before finishing the activity; otherwise it finishes at
 * once. On failure it shows an error and restores the submit button so the user can retry.
 */
package flipboard.activities

import com.google.android.gms.auth.api.credentials.Credential
import flipboard.core.R
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.external.CredentialHelper
import flipboard.toolbox.DimensionUtils
import rx.functions.Action1

internal class UpdateResponseHandler<T>(private val controller: ChangePasswordController,
                                        private val newPassword: String) : Action1<T> {
    override fun call(resp: T) {
        // The cast throws ClassCastException for any response of another type, whatever T is.
        resp as FlipboardBaseResponse
        if (resp.success) {
            DimensionUtils.hideSoftKeyboard(controller.activity)
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            val credentialHelper = controller.credentialHelper
            if (account != null && account.screenName != null && credentialHelper != null) {
                // Update the Credential client with the new password
                val credential = Credential.Builder(account.screenName!!).build()
                // The old credential is deleted first. If the delete succeeded, the new one is
                // saved under the screen name; otherwise it is saved under the account email. The
                // activity finishes only in the save callback.
                credentialHelper.credentialsClient.delete(credential).addOnCompleteListener(CredentialHelper.DeleteCompleteListener { deleted: Boolean ->
                    val usernameOrEmail = if (deleted) account.screenName else account.email
                    credentialHelper.saveCredential(controller.activity, usernameOrEmail, newPassword) {
                        controller.activity.finish()
                    }
                })
            } else {
                controller.activity.finish()
            }
        } else {
            // Being offline overrides the server's message, and a null or blank server message
            // falls back to a generic failure title.
            var errorMessage = resp.errormessage
            if (!FlipboardManager.instance.networkManager.isConnected()) {
                errorMessage = controller.activity.getString(R.string.network_not_available)
            } else if (errorMessage.isNullOrBlank()) {
                errorMessage = controller.activity.getString(R.string.updateaccount_failed_title)
            }
            controller.activity.toaster().showError(errorMessage)
            controller.submitButton.hideLoading()
        }
    }
}
