/*
 * Provides a username input that checks each edit locally, shows the outcome as helper text (gray
 * when acceptable, red otherwise) and exposes it through valid. Once typing pauses, it asks the
 * server whether a well-formed name is free. Edits, server answers and changes to allowEmptyInput
 * all run validate and then call onStateChanged, so listeners always see a fresh valid.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {

    private val colorGray by bindColor(R.color.gray_light)
    private val colorRed by bindColor(R.color.brand_red)

    /**
     * Changing this re-runs validate at once, so an empty field turns optional or required without
     * waiting for a new edit.
     */
    var allowEmptyInput = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }
    var onStateChanged: () -> Unit = {}

    /**
     * Written only by validate; outside code reads it through this property or isValid.
     */
    var valid = true
        private set
    /**
     * Last server answer. validate uses it only while its username still equals the current text.
     */
    private var checkResponse: CheckUsernameResponse? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII // ASCII-only keyboard

        // Check the availability of the typed username once the input settles
        RxTextView.textChanges(this)
            .doOnNext {
                // Runs on every edit, before the format filter and the 500 ms debounce, so
                // too-short or invalid text is flagged right away, with no request sent.
                validate()
                onStateChanged()
            }
            .filter { input -> isValidFormat(input) }
            .debounce(500, TimeUnit.MILLISECONDS)
            .flatMap { input ->
                FlipboardManager.instance.getFlapClient().api.checkUsernameAvailability(input.toString())
                    .subscribeOnIo()
                    .filter { response -> input.toString() == response.username }
                    .observeOnMain()
                    .doOnNext { response ->
                        checkResponse = response
                        // Answers are kept only when they name the text that triggered their
                        // request. Because flatMap lets requests overlap, an older answer can
                        // still arrive after later typing. validate then falls through to the
                        // checking status, since the text no longer matches.
                        validate()
                        onStateChanged()
                    }
                    // A failed check ends only its own request, so later input is still checked.
                    .onErrorResumeNext(Observable.empty<CheckUsernameResponse>())
            }
            .subscribe(EmptySubscriber())
    }

    override fun validate(): Boolean {
        val text = this.text.toString()
        val response = this.checkResponse

        // Cases are tried in order. The user's own current username wins first, then emptiness,
        // then length, then characters. "ab" is reported as too short and "a-b" as having invalid
        // characters. Only a well-formed name reaches the server answer.
        when {
            text == FlipboardManager.instance.getUser().getUsername("flipboard") -> {
                showStatus(true, R.string.fl_account_username_status_current)
                valid = true
            }
            text.isEmpty() -> {
                if (allowEmptyInput) {
                    showStatus(true, R.string.optional)
                    valid = true
                } else {
                    showStatus(false, R.string.fl_account_reason_required)
                    valid = false
                }
            }
            text.length < 3 -> {
                showStatus(false, R.string.fl_account_reason_too_short)
                valid = false
            }
            text.length > 15 -> {
                showStatus(false, R.string.fl_account_reason_too_long)
                valid = false
            }
            !isValidFormat(text) -> {
                showStatus(false, R.string.fl_account_reason_invalid_characters)
                valid = false
            }
            // Reached only for a 3 to 15 character name made of letters, digits and underscores
            // that matches the stored answer.
            text == response?.username -> {
                if (response.available) {
                    showStatus(true, R.string.fl_account_username_status_available)
                    valid = true
                } else {
                    showStatus(false, R.string.fl_account_reason_taken)
                    valid = false
                }
            }
            else -> {
                // A well-formed name with no matching answer yet counts as valid while the check
                // is pending.
                showStatus(true, R.string.fl_account_username_status_checking)
                valid = true
            }
        }
        return valid
    }

    override fun isValid(): Boolean {
        return valid
    }

    private fun showStatus(isValid: Boolean, stringRes: Int) {
        setHelperText(context.getString(stringRes))
        // Gray marks an acceptable state, red a rejected one.
        helperTextColor = if (isValid) colorGray else colorRed
    }

    companion object {
        /**
         * Whole-name rule: 3 to 15 letters, digits or underscores. isValidFormat uses it both to
         * filter server requests and in validate.
         */
        private val validUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        fun getValidUsernamePattern(): Pattern {
            return validUsernamePattern
        }

        fun getPartialUsernamePattern(): Pattern {
            return partialUsernamePattern
        }

        fun isValidFormat(username: CharSequence): Boolean {
            return !username.isBlank() && getValidUsernamePattern().matcher(username).matches()
        }
    }
}
