/*
 * Builds one of two pages from the intent's type extra: a plain list of the user's accounts with a
 * sign-in or sign-out action, or the table of contents through TocPresenter. Any other type
 * finishes the screen at once. createIntent packs the title, type and nav-from extras that
 * onCreate reads back, and the page name carries the type number for usage events.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.personal.TocPresenter
import flipboard.res.R
import flipboard.service.FlipboardManager

/**
 * Hosts one of a few pages chosen by type: [TYPE_ACCOUNTS] the user's accounts,
 * [TYPE_CONTENT_GUIDE] the contents (followed sections). The title, when given, is the screen's.
 */
class GenericFragmentActivity : FlipboardActivity() {
    /**
     * Kept as a field so getPageName, which the base class calls in onResume after onCreate, can
     * report it; 0 when the extra is missing.
     */
    private var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra(EXTRA_TYPE, 0)
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        when (type) {
            TYPE_ACCOUNTS -> setContentView(accountsView())
            TYPE_CONTENT_GUIDE -> {
                val toc = TocPresenter(this, true)
                setContentView(toc.view)
                toc.setTitle(intent.getStringExtra(EXTRA_NAV_FROM) ?: "generic")
            }
            else -> finish()
        }
    }

    private fun accountsView(): ViewGroup {
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // 16 density-independent pixels turned into pixels, e.g. 32 at density 2.0; each row gets
        // half of it above and below.
        val padding = (resources.displayMetrics.density * 16).toInt()
        list.setPadding(padding, padding, padding, padding)
        val user = FlipboardManager.instance.user
        for (account in user.accounts) {
            val row = TextView(this)
            // The name falls back from screenName to name to an empty string.
            row.text = getString(R.string.account_row_format, account.serviceName, account.screenName ?: account.name ?: "")
            row.setPadding(0, padding / 2, 0, padding / 2)
            list.addView(row)
        }
        val action = TextView(this)
        action.setPadding(0, padding, 0, padding)
        if (user.isAnonymous()) {
            action.setText(R.string.sign_in_button)
            action.setOnClickListener { AccountLoginActivity.openAccountLogin(this, "accounts", LoginSourceSelector()) }
        } else {
            action.setText(R.string.sign_out)
            action.setOnClickListener { startActivity(Intent(this, LogOutActivity::class.java)) }
        }
        list.addView(action)
        return list
    }

    /**
     * e.g. "generic_2" for the accounts page.
     */
    override fun getPageName(): String = "generic_$type"

    companion object {
        const val TYPE_ACCOUNTS = 2
        const val TYPE_CONTENT_GUIDE = 26
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun createIntent(context: Context, title: String?, type: Int, navFrom: String?): Intent {
            return Intent(context, GenericFragmentActivity::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
        }
    }
}
