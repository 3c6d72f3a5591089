/*
 * Error callback for the password request that hides the submit button's loading state, whatever
 * value it receives.
 */
package flipboard.activities

import rx.functions.Action1

internal class ResetSubmitHandler<T>(private val controller: ChangePasswordController) : Action1<T> {
    override fun call(resp: T) {
        controller.submitButton.hideLoading()
    }
}
