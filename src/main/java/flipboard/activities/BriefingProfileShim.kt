/*
 * Forwards to another screen and finishes at once. A page_type extra of 1 opens the accounts list
 * in GenericFragmentActivity with a localized title. Any other value, including a missing extra
 * (read as 0), opens ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.app.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each lifecycle callback reports its time to the Firebase app start trace before calling
        // super.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.BriefingProfileShim")
        super.onCreate(savedInstanceState)
        val intent: Intent
        val startingScreen = getIntent().getIntExtra("page_type", 0)
        if (startingScreen == 1) {
            val title = getResources().getString(R.string.your_accounts)
            intent = GenericFragmentActivity.createIntent(this, title, GenericFragmentActivity.TYPE_ACCOUNTS, "briefing")
        } else {
            intent = Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.BriefingProfileShim")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.BriefingProfileShim")
        super.onStart()
    }
}
