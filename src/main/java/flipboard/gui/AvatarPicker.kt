package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import flipboard.activities.FlipboardActivity

/**
 * Lets the user pick an avatar from the device's images by tapping [imageView], which then shows
 * it; [onChanged] runs after each pick.
 */
class AvatarPicker(private val activity: FlipboardActivity, private val imageView: ImageView, private val onChanged: () -> Unit) {
    /** The picked image's URI, or null before a pick. */
    var avatar: String? = null
        private set

    init {
        imageView.setOnClickListener { pick() }
    }

    fun pick() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityWithCallback(Intent.createChooser(intent, null), REQUEST_PICK_AVATAR, object : FlipboardActivity.ResultCallback {
            override fun onResult(resultCode: Int, data: Intent?) {
                val uri = data?.data
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    avatar = uri.toString()
                    imageView.setImageURI(uri)
                    onChanged()
                }
            }
        })
    }

    companion object {
        private const val REQUEST_PICK_AVATAR = 4711
    }
}
