package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.widget.Button
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ActivityUtils

/**
 * The composer of a magazine or a group ("Post to this magazine"): a text field and a Post button,
 * off while the text is blank. Post sends the text, with the first link in it as the post's link,
 * to the section, then refreshes the section so the post shows at its top.
 */
class FlipComposeActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.flip_compose)
        val sectionId = intent.getStringExtra(ActivityUtils.EXTRA_SECTION_ID) ?: return finish()
        val textField = findViewById<FLEditText>(R.id.flip_compose_text)
        val postButton = findViewById<Button>(R.id.flip_compose_post)
        postButton.isEnabled = false
        textField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                postButton.isEnabled = s.isNotBlank()
            }
        })
        postButton.setOnClickListener {
            val text = textField.text.toString().trim()
            postButton.isEnabled = false
            FlipboardManager.instance.flapClient.api.postToMagazine(sectionId, text, DimensionUtils.getUrlsFromText(text).firstOrNull())
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.success) {
                            FlipboardManager.instance.user.findSection(sectionId)?.let { SectionFetcher.refresh(it, false) }
                            finish()
                        } else {
                            postButton.isEnabled = true
                            toaster().showError(response.errormessage ?: getString(R.string.please_try_again_later))
                        }
                    }
                    .doOnError {
                        postButton.isEnabled = true
                        toaster().showError(getString(R.string.please_try_again_later))
                    }
                    .subscribe(EmptySubscriber())
        }
    }

    override fun getPageName(): String = "flip_compose"
}
