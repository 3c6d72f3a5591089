/*
 * Hosts the phone search screen. start() launches it with an optional term in the "search_term"
 * extra and turns off the transition animation when given an Activity. onCreate reads the same key
 * and uses the content view of a new SearchViewPresenter as the layout. Each lifecycle override
 * records a launcher timing with AppStartTrace before calling super.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime(javaClass.name)
        super.onCreate(savedInstanceState)
        usesDefaultBehavior = false
        // This is null when start() was given a null term.
        val searchTerm = intent.getStringExtra("search_term")
        setContentView(SearchViewPresenter(this, searchTerm, false, null).contentView)
    }

    override fun getPageName() = "search"

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(javaClass.name)
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(javaClass.name)
        super.onStart()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            // The key must match the one read in onCreate.
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
