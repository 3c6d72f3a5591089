package flipboard.service.external

import android.app.Activity
import android.content.Intent

/** Signs the user in with one outside service; the result comes back through the activity. */
interface SignInHandler {
    /** Starts the service's sign-in from the activity. */
    fun startSignIn(activity: Activity)

    /** Offered each activity result; true when it was this handler's. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
