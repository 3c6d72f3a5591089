package flipboard.activities

import android.os.Bundle
import android.widget.ImageView
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.UsernameEditText
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * Edit the profile: name, username (checked as it is typed), bio and avatar.
 */
class UpdateAccountActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_account)
        val nameField = findViewById<FLEditText>(R.id.update_account_name)
        val usernameField = findViewById<UsernameEditText>(R.id.update_account_username)
        val bioField = findViewById<FLEditText>(R.id.update_account_bio)
        val avatarView = findViewById<ImageView>(R.id.update_account_avatar)
        val saveButton = findViewById<IconButton>(R.id.update_account_save)
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        nameField.setText(account?.name)
        usernameField.setText(account?.username)
        val avatarPicker = AvatarPicker(this, avatarView) {}
        usernameField.onStateChanged = { saveButton.isEnabled = usernameField.valid }
        saveButton.setOnClickListener {
            if (!usernameField.validate()) {
                return@setOnClickListener
            }
            saveButton.showLoading(getString(R.string.updating_account))
            FlipboardManager.instance.updateUserProfile(nameField.text.toString().trim(), avatarPicker.avatar ?: account?.image,
                    bioField.text.toString().trim(), usernameField.text.toString().trim())
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { response ->
                        saveButton.hideLoading()
                        if (response.success) {
                            finish()
                        } else {
                            toaster().showError(response.errormessage ?: getString(R.string.updateaccount_failed_title))
                        }
                    }
                    .doOnError {
                        saveButton.hideLoading()
                        toaster().showError(getString(R.string.updateaccount_failed_title))
                    }
                    .subscribe(EmptySubscriber())
        }
    }

    override fun getPageName(): String = "update_account"
}
