package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.util.ImageManager

/**
 * The top of the profile page: the user's avatar, name, handle, bio and follower count.
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val avatarView: ImageView by bindView(R.id.profile_header_avatar)
    private val nameView: TextView by bindView(R.id.profile_header_name)
    private val handleView: TextView by bindView(R.id.profile_header_handle)
    private val bioView: TextView by bindView(R.id.profile_header_bio)
    private val followersView: TextView by bindView(R.id.profile_header_followers)

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.profile_header_view, this)
    }

    /** Taps on the avatar or the name. */
    fun setOnProfileClickListener(listener: () -> Unit) {
        avatarView.setOnClickListener { listener() }
        nameView.setOnClickListener { listener() }
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        followersView.setOnClickListener { listener() }
    }

    /** Hidden while there is no text. */
    fun setFollowersCount(text: String?) {
        RxUtil.setTextOrHide(followersView, text)
    }

    /**
     * Shows the user's own account; a user without one (signed out) gets the placeholder avatar and
     * the anonymous name.
     */
    fun update(context: Context) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        nameView.text = account?.name ?: context.getString(R.string.profile_anonymous_name)
        RxUtil.setTextOrHide(handleView, account?.screenName?.let { Format.format("@%s", it) })
        RxUtil.setTextOrHide(bioView, account?.userService?.description)
        val image = account?.image
        if (image == null) {
            avatarView.setImageResource(R.drawable.avatar_default)
        } else {
            ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(image).into(avatarView)
        }
    }
}
