/*
 * Creates a magazine and returns it to the screen that opened this one. IntentFactory.start opens
 * the screen for a result, and onCreate sets RESULT_CANCELED first, so leaving without creating
 * reports a cancel. The create button checks the title, then calls createMagazine on an IO thread.
 * On the main thread it appends the new magazine to the user's list, sets RESULT_OK and finishes.
 * On error it re-enables the button and shows a toast, so the user can try again.
 */
package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * Creates a magazine (or a group magazine, which others can join) from a title, a description and
 * whether it is private. Answers RESULT_OK with the new magazine's id ("magazine_id"), whether to
 * add it to the home screen ("add_to_home") and whether it is a group ("magazine_was_group").
 */
class CreateCustomMagazineActivity : FlipboardActivity() {
    /**
     * Sent as a Serializable extra; a missing or foreign value falls back to Magazine.
     */
    enum class Type { Magazine, GroupMagazine }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.create_magazine)
        val type = (intent.getSerializableExtra(EXTRA_TYPE) as? Type) ?: Type.Magazine
        val titleField = findViewById<FLEditText>(R.id.create_magazine_title)
        val descriptionField = findViewById<FLEditText>(R.id.create_magazine_description)
        val privateBox = findViewById<CheckBox>(R.id.create_magazine_private)
        val createButton = findViewById<IconButton>(R.id.create_magazine_button)
        // A null title extra leaves the field empty.
        titleField.setText(intent.getStringExtra(EXTRA_TITLE))
        setTitle(if (type == Type.GroupMagazine) R.string.create_group_magazine_title else R.string.create_magazine_title)
        createButton.setOnClickListener {
            val title = titleField.text.toString().trim()
            // A title of only spaces counts as empty after trim, and no request is sent.
            if (title.isEmpty()) {
                toaster().showError(getString(R.string.fl_account_reason_required))
                return@setOnClickListener
            }
            // The button shows its loading state until the request either finishes the screen or
            // fails.
            createButton.showLoading(getString(R.string.creating_magazine))
            val visibility = if (privateBox.isChecked) "private" else "public"
            // The description is trimmed and may be empty, and the root topic id may be null.
            // Group magazines pass true for the group flag.
            FlipboardManager.instance.flapClient.api.createMagazine(title, descriptionField.text.toString().trim(), visibility,
                    type == Type.GroupMagazine, intent.getStringExtra(EXTRA_ROOT_TOPIC_ID))
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { magazine ->
                        val user = FlipboardManager.instance.user
                        // Builds a new list with the magazine at the end and hands it to
                        // setMagazines.
                        user.setMagazines(user.magazines + magazine)
                        // The add-to-home flag (default false) and the origin section id are
                        // passed through from the opening intent unchanged, so the caller gets
                        // back what it sent.
                        setResult(Activity.RESULT_OK, Intent()
                                .putExtra(EXTRA_MAGAZINE_ID, magazine.remoteid)
                                .putExtra(EXTRA_ADD_TO_HOME, intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false))
                                .putExtra(EXTRA_MAGAZINE_WAS_GROUP, type == Type.GroupMagazine)
                                .putExtra(EXTRA_ORIGIN_SECTION_ID, intent.getStringExtra(EXTRA_ORIGIN_SECTION_ID)))
                        finish()
                    }
                    .doOnError {
                        // Re-enables the button so the user can retry with the same fields.
                        createButton.hideLoading()
                        toaster().showError(getString(R.string.please_try_again_later))
                    }
                    .subscribe(EmptySubscriber())
        }
    }

    override fun getPageName(): String = "create_magazine"

    object IntentFactory {
        /**
         * Opens the screen for a result ([requestCode]); the topic, title and origin section
         * are optional.
         */
        @JvmStatic
        fun start(activity: Activity, type: Type, addToHome: Boolean, navFrom: String?, requestCode: Int,
                  rootTopicId: String?, title: String?, originSectionId: String?) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_ADD_TO_HOME, addToHome)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_ROOT_TOPIC_ID, rootTopicId)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_ORIGIN_SECTION_ID, originSectionId)
                    .putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
            // The result reaches the caller's onActivityResult under requestCode.
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        /**
         * The result intent is read with these public keys; the private keys below are used only
         * between start and onCreate.
         */
        const val EXTRA_MAGAZINE_ID = "magazine_id"
        const val EXTRA_ADD_TO_HOME = "add_to_home"
        const val EXTRA_MAGAZINE_WAS_GROUP = "magazine_was_group"
        const val EXTRA_ORIGIN_SECTION_ID = "extra_origin_section_id"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_ROOT_TOPIC_ID = "extra_root_topic_id"
        private const val EXTRA_TITLE = "extra_title"
    }
}
