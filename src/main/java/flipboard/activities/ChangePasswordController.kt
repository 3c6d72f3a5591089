/*
 * Builds and drives the change-password form hosted by a generic activity. It inflates the layout,
 * re-validates both password fields after every edit, and enables the submit button only when both
 * pass. Submitting, by button click or the keyboard's done or enter action, sends the old and new
 * passwords to the API on an IO thread. The result comes back on the main thread to
 * UpdateResponseHandler, and errors go to ResetSubmitHandler. Those handlers reach back into this
 * controller's activity, submitButton and credentialHelper, which is why those members are
 * internal rather than private.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.external.CredentialHelper
import flipboard.service.external.GoogleApiHelper
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

internal class ChangePasswordController(internal val activity: FlipboardActivity) : GenericActivity.GenericPresenter {
    private val title: String
    private val tag: String
    private val view: View
    internal val existingPasswordField: FLEditText
    internal val newPasswordField: FLEditText
    internal val submitButton: IconButton
    private val disabledTintColor: Int
    private val enabledTintColor: Int
    private val enabledTextColor: Int
    private val disabledTextColor: Int
    /**
     * Null when Play Services is unavailable. In that case onActivityResult does nothing, and
     * UpdateResponseHandler skips the credential update and just finishes the activity.
     */
    internal val credentialHelper = if (GoogleApiHelper.isPlayServicesAvailable(activity)) CredentialHelper(activity) else null

    init {
        title = activity.getString(R.string.change_password)
        tag = "update_password"

        @SuppressLint("InflateParams")
        view = LayoutInflater.from(activity).inflate(R.layout.update_password, null)
        existingPasswordField = view.findViewById(R.id.update_password_existing)
        newPasswordField = view.findViewById(R.id.update_password_new)
        submitButton = view.findViewById(R.id.update_password_button)
        disabledTintColor = activity.getColorCompat(R.color.gray_medium)
        enabledTintColor = activity.getColorCompat(R.color.brand_red)
        enabledTextColor = activity.getColorCompat(R.color.white)
        disabledTextColor = activity.getColorCompat(R.color.white_30)

        // One validator instance is shared by both fields. It rejects empty and whitespace-only
        // text, so "   " fails even though its length is 3.
        val notBlankValidation = object : METValidator(activity.getString(R.string.fl_account_reason_required)) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.isNotBlank()
            }
        }
        existingPasswordField.addValidator(notBlankValidation)
        // Validators are chained on the same field, so the new password must be non-blank and also
        // at least 6 characters: "abcde" fails and "abcdef" passes.
        newPasswordField.addValidator(notBlankValidation).addValidator(
                object : METValidator(activity.getString(R.string.password_minimum_length_info)) {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        return text.length >= 6
                    }
                }
        )

        // Both fields are checked after a change to either one, so the button state always
        // reflects the pair together, never just the field being edited.
        val updateFieldsWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                setSubmitEnabled(existingPasswordField.validate() && newPasswordField.validate())
            }
        }

        existingPasswordField.addTextChangedListener(updateFieldsWatcher)
        newPasswordField.addTextChangedListener(updateFieldsWatcher)

        // Returns true, consuming the action, only when it is done or enter and both fields
        // validate; otherwise default handling continues. The event is null for plain IME actions,
        // hence the safe call.
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            val finished = (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) && existingPasswordField.validate() && newPasswordField.validate()
            if (finished) {
                submit()
            }
            finished
        }

        existingPasswordField.setOnEditorActionListener(editorActionListener)
        newPasswordField.setOnEditorActionListener(editorActionListener)

        submitButton.setOnClickListener {
            submit()
        }

        // Starts disabled because no text change has fired yet to run the validators.
        this.setSubmitEnabled(false)
    }

    /**
     * Keyboard submission bypasses the button, so checking isClickable lets the button's state
     * gate both paths.
     */
    private fun submit() {
        if (submitButton.isClickable) {
            submitButton.showLoading(activity.getString(R.string.updating_account))
            val newPassword = newPasswordField.text.toString()
            val updatePassword = FlipboardManager.instance.flapClient.api
                    .changePassword(existingPasswordField.text.toString(), newPassword)

            // The handlers touch views, so results are observed on the main thread.
            // UpdateResponseHandler is given newPassword so it can store it as the saved
            // credential on success.
            updatePassword.subscribeOnIo().observeOnMain().doOnNext(UpdateResponseHandler(this, newPassword)).doOnError(ResetSubmitHandler(this)).subscribe(EmptySubscriber())
        }
    }

    /**
     * Keeps the enabled flag and the colours in step: white text on brand red when enabled,
     * translucent white on medium gray when disabled.
     */
    internal fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.backgroundTintColor = enabledTintColor
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.backgroundTintColor = disabledTintColor
        }
    }

    override fun getTag(): String = tag

    override fun getView(): View = view

    override fun getSubtitle(): String = title

    /**
     * Forwards results so the credential helper can handle the results of flows it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        credentialHelper?.handleActivityResult(requestCode, resultCode, data)
    }

}
