/*
 * Lays out a row of avatars, each shifted right by two thirds of the avatar size, so neighbors
 * overlap by a third. setAvatars replaces all children with one ImageView per person. onMeasure
 * gives every child the same square and sizes the row to fit them, and onLayout places them left
 * to right from the padding. Children are drawn in index order, so later avatars appear on top of
 * earlier ones.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.res.R
import flipboard.util.ImageManager

/**
 * Avatars of several people in a row, each one overlapping the one before it by a third.
 */
class OverlappingFacePileView : ViewGroup {
    /** A person's name and avatar URL (null: the default avatar). */
    data class AvatarInfo(val name: String, val imageUrl: String?)

    private var avatarSize = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // This is the default size from resources. setAvatarSize replaces it and requests a new
        // layout.
        avatarSize = resources.getDimensionPixelSize(R.dimen.facepile_avatar_size)
    }

    fun setAvatarSize(size: Int) {
        avatarSize = size
        requestLayout()
    }

    fun setAvatars(avatars: List<AvatarInfo>) {
        removeAllViews()
        for (avatar in avatars) {
            val imageView = ImageView(context)
            imageView.contentDescription = avatar.name
            if (avatar.imageUrl == null) {
                imageView.setImageResource(R.drawable.avatar_default)
            } else {
                ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(avatar.imageUrl).into(imageView)
            }
            addView(imageView)
        }
    }

    /**
     * Integer math: a 48 px avatar gives a step of 32, so each avatar covers the last 16 px of the
     * one before it.
     */
    private val step: Int
        get() = avatarSize * 2 / 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(spec, spec)
        }
        // For example, three 48 px avatars give 48 + 32 × 2 = 112 px before padding, and no
        // children give a width of zero.
        val width = if (childCount == 0) 0 else avatarSize + step * (childCount - 1)
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(avatarSize + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        for (i in 0 until childCount) {
            getChildAt(i).layout(x, paddingTop, x + avatarSize, paddingTop + avatarSize)
            x += step
        }
    }
}
