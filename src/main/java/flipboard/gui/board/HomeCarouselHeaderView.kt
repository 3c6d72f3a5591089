/*
 * A header for the home carousel that inflates its own layout and shows one of three rows of
 * controls: a main row with the logo on the left and buttons on the right, a profile row to the
 * right, and a creator row to the left. A progress value in [-1, 1] picks the row and blends
 * between them. onLayout places every child, stores the two logo target offsets and then
 * re-applies the current progress. applyProgress turns that progress into scale, translation,
 * alpha and visibility. The offsets are only valid after a layout pass, so applyProgress depends
 * on onLayout having run first.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import flipboard.resources.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.MeasuringLayout
import flipboard.gui.bindDimensionPixelSize
import flipboard.gui.bindView
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.applyImageMatrix
import flipboard.toolbox.observeOnMain
import flipboard.util.bindTo

/**
 * Header of the home carousel, showing the logo and its buttons.
 * The find friends button is hidden unless suggested follows are enabled in [appSettings].
 */
class HomeCarouselHeaderView : MeasuringLayout {
    private val logoView: View by bindView(R.id.home_carousel_header_logo)
    private val mainButtonsContainer: View by bindView(R.id.home_carousel_header_main_buttons_container)
    private val avatarContainer: View by bindView(R.id.home_carousel_header_main_avatar_container)
    private val tocButton: View by bindView(R.id.home_carousel_header_main_toc)
    private val searchButton: FLChameleonImageView by bindView(R.id.home_carousel_header_profile_search)
    private val notificationsContainer: View by bindView(R.id.home_carousel_header_main_notifications_container)
    private val notificationsBadge: View by bindView(R.id.home_carousel_header_main_notifications_badge)
    private val findFriendsButton: View by bindView(R.id.home_carousel_header_profile_find_friends)
    private val settingsButton: View by bindView(R.id.home_carousel_header_profile_settings)
    private val profileLogoPlaceholder by bindView<View>(R.id.home_carousel_header_profile_logo_placeholder)
    private val profileArrowView: ImageView by bindView(R.id.home_carousel_header_profile_arrow)
    private val creatorLogoPlaceholder by bindView<View>(R.id.home_carousel_header_creator_logo_placeholder)
    private val creatorArrowView: ImageView by bindView(R.id.home_carousel_header_creator_arrow)
    private val mainButtonsIconSize: Int by bindDimensionPixelSize(R.dimen.home_carousel_header_main_icon_size)
    private val profileButtonsIconSize: Int by bindDimensionPixelSize(R.dimen.home_carousel_header_profile_icon_size)
    private val mainButtonsTranslationDistance: Int by bindDimensionPixelSize(
        R.dimen.home_carousel_header_main_icon_touch_size
    )

    private val floatEvaluator = FloatEvaluator()

    /**
     * Last applied position: -1 is the profile row, 0 is the main row, 1 is the creator row.
     */
    private var progress = 0f

    private val arrowRevealThreshold = 0.95f // Progress from which the arrows fade in
    private val mainButtonsFadeLimit = 0.9f
    /**
     * A fresh Matrix is the identity, and this class never changes it; both arrows get the same
     * instance in onMeasure.
     */
    private val arrowMatrix = Matrix()

    /**
     * Both offsets are written only in onLayout and read in applyProgress, so they stay 0 until
     * the first layout.
     */
    private var profileLogoOffset: Int = 0 // Logo position aligned with the profile logo placeholder
    private var creatorLogoOffset: Int = 0 // Logo position aligned with the creator logo placeholder

    /**
     * Receive messages when unread notification status changes and show or hide the badge.
     */
    private fun bindUnreadNotifications() {
        // The count is read from the user on each event rather than taken from the event, so the
        // badge shows the count at delivery time.
        FlipboardManager.instance.run {
            user.eventBus.eventsFor(User.Message.UNREAD_NOTIFICATIONS_UPDATED)
                .bindTo(this@HomeCarouselHeaderView)
                .observeOnMain()
                .doOnNext {
                    notificationsBadge.visibility = if (user.unreadNotificationCount > 0) View.VISIBLE else View.GONE
                }
                .subscribe()
        }
    }

    init {
        // Inflation comes first so that the view lookups used afterwards, including
        // findFriendsButton below, find their children.
        LayoutInflater.from(context).inflate(R.layout.home_carousel_header, this)
        bindUnreadNotifications()
        // The config is checked once here, so a later config change does not show or hide the
        // button.
        if (!ConfigManager.getConfig().EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(logoView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(mainButtonsContainer, widthMeasureSpec, heightMeasureSpec)

        measureChildView(profileArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(profileLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(settingsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(findFriendsButton, widthMeasureSpec, heightMeasureSpec)

        measureChildView(creatorArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(creatorLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)

        // The header takes exactly the sizes given by the specs, whatever their mode, rather than
        // sizing to its children.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

        applyImageMatrix(profileArrowView, arrowMatrix)
        applyImageMatrix(creatorArrowView, arrowMatrix)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        layoutLeft(logoView, left, top, bottom, Gravity.CENTER_VERTICAL)
        layoutRight(mainButtonsContainer, right, top, bottom, Gravity.CENTER_VERTICAL)

        // Each value returned by layoutRight is subtracted from the right edge before the next
        // view is placed, so the profile row stacks right to left as arrow, placeholder, settings,
        // then find friends.
        val secondMarginEnd = layoutRight(profileArrowView, right, top, bottom, Gravity.CENTER_VERTICAL)
        val thirdMarginEnd = layoutRight(profileLogoPlaceholder, right - secondMarginEnd, top, bottom, Gravity.CENTER_VERTICAL)
        val fourthMarginEnd = layoutRight(settingsButton, right - secondMarginEnd - thirdMarginEnd, top, bottom, Gravity.CENTER_VERTICAL)
        layoutRight(findFriendsButton, right - secondMarginEnd - thirdMarginEnd - fourthMarginEnd, top, bottom, Gravity.CENTER_VERTICAL)
        // Left edge that centres the logo over the placeholder, using integer division: with a
        // placeholder at 500 and 48 wide and a logo 96 wide, this is 500 + (48 - 96) / 2 = 476.
        profileLogoOffset =
                profileLogoPlaceholder.left + (profileLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        val secondMarginStart = layoutLeft(creatorArrowView, left, top, bottom, Gravity.CENTER_VERTICAL)
        layoutLeft(creatorLogoPlaceholder, left + secondMarginStart, top, bottom, Gravity.CENTER_VERTICAL)
        creatorLogoOffset =
                creatorLogoPlaceholder.left + (creatorLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // Forced because the offsets and measured width may have changed even when progress did
        // not.
        applyProgress(progress, true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Forced because the creator-side alphas depend on isEnabled, and progress alone would not
        // trigger an update.
        applyProgress(progress, true)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When disabled, no child receives any touch, and the header reports the event as not
        // handled.
        return isEnabled && super.dispatchTouchEvent(ev)
    }

    fun setFindFriendsClickListener(onClickListener: (View) -> Unit) {
        findFriendsButton.setOnClickListener { onClickListener.invoke(it) }
    }

    fun setSettingsClickListener(onClickListener: (View) -> Unit) {
        settingsButton.setOnClickListener { onClickListener.invoke(it) }
    }

    fun setProfileClickListener(onClickListener: (View) -> Unit) {
        avatarContainer.setOnClickListener { onClickListener.invoke(it) }
    }

    fun setTocClickListener(onClickListener: (View) -> Unit) {
        tocButton.setOnClickListener { onClickListener.invoke(it) }
    }

    fun setSearchClickListener(onClickListener: (View) -> Unit) {
        searchButton.setOnClickListener { onClickListener.invoke(it) }
    }

    fun setNotificationsClickListener(onClickListener: (View) -> Unit) {
        notificationsContainer.setOnClickListener { onClickListener.invoke(it) }
    }

    /**
     * All five views share the listener, so the logo area answers taps in the main, profile and
     * creator rows alike.
     */
    fun setLogoClickListener(onClickListener: (View) -> Unit) {
        logoView.setOnClickListener { onClickListener.invoke(it) }
        profileLogoPlaceholder.setOnClickListener { onClickListener.invoke(it) }
        profileArrowView.setOnClickListener { onClickListener.invoke(it) }
        creatorLogoPlaceholder.setOnClickListener { onClickListener.invoke(it) }
        creatorArrowView.setOnClickListener { onClickListener.invoke(it) }
    }

    private fun applyProgress(p: Float, force: Boolean) {
        // Skips the work only for an unforced call with an unchanged value; the new value is
        // stored before the branches run.
        if (!force && progress == p) {
            return // No updates
        } else {
            progress = p
            // Progress 0 is the main line, [-1, 0] moves towards the profile line,
            // [0, 1] moves towards the creator line
        }

        // The exact 0f case is listed first because 0 also lies in both ranges below and the first
        // matching branch wins. A value outside [-1, 1] matches no branch, so the views stay as
        // they were even though progress is updated.
        when (p) {
            0f -> {
                // Main line: logo at full size, main buttons shown
                logoView.scaleX = 1f
                logoView.scaleY = 1f
                logoView.translationX = 0f
                logoView.alpha = 1f

                mainButtonsContainer.translationX = 0f
                mainButtonsContainer.alpha = 1f
                mainButtonsContainer.visibility = View.VISIBLE

                // Settings and find friends are parked one full width to the left, off screen,
                // ready to slide in towards the profile row.
                val translationX = -measuredWidth.toFloat()
                settingsButton.translationX = translationX
                findFriendsButton.translationX = translationX

                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            }
            in -1f..0f -> {
                // Dragging between main line and profile line
                val width = measuredWidth

                // Logo
                val sizeEvaluation = profileButtonsIconSize.toFloat() / logoView.measuredWidth
                // FloatEvaluator returns start + fraction * (end - start). With an icon size of 48
                // and a logo width of 96, the end scale is 0.5, and at p = -0.5 the scale is 1 +
                // 0.5 * (0.5 - 1) = 0.75.
                val scaleForProfileSize = floatEvaluator.evaluate(-p, 1f, sizeEvaluation)
                logoView.scaleX = scaleForProfileSize
                logoView.scaleY = scaleForProfileSize
                // Moves the logo from its own left edge to profileLogoOffset, so at p = -1 it sits
                // centred on the profile placeholder.
                logoView.translationX = floatEvaluator.evaluate(-p, 0f, profileLogoOffset - logoView.left)
                logoView.alpha = 1f

                // Main buttons
                val translation = floatEvaluator.evaluate(-p, 0f, width)
                // The main buttons slide right by -p times the width while the profile controls
                // slide in from -width. With a width of 1080 at p = -0.5, these are +540 and -540.
                mainButtonsContainer.translationX = translation
                mainButtonsContainer.alpha = 1f
                mainButtonsContainer.visibility = View.VISIBLE

                // Profile
                val reverseTranslation = floatEvaluator.evaluate(-p, -width, 0f)
                settingsButton.translationX = reverseTranslation
                findFriendsButton.translationX = reverseTranslation
                profileArrowView.translationX = reverseTranslation
                if (-p < arrowRevealThreshold) {
                    profileArrowView.visibility = View.INVISIBLE
                    profileLogoPlaceholder.visibility = View.INVISIBLE
                } else {
                    // Maps the last 5% of travel onto alpha 0..1: at -p = 0.975, the alpha is
                    // (0.975 - 0.95) / 0.05 = 0.5.
                    val alphaNormal = (-p - arrowRevealThreshold) / (1 - arrowRevealThreshold)
                    profileArrowView.alpha = alphaNormal
                    profileArrowView.visibility = View.VISIBLE
                    profileLogoPlaceholder.visibility = View.VISIBLE
                }

                // Creator
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            }
            in 0f..1f -> {
                // Dragging from main line to creator line
                // Logo
                val sizeEvaluation = profileButtonsIconSize.toFloat() / logoView.measuredWidth
                val scaleForProfileSize = floatEvaluator.evaluate(p, 1f, sizeEvaluation)
                logoView.scaleX = scaleForProfileSize
                logoView.scaleY = scaleForProfileSize
                logoView.translationX = floatEvaluator.evaluate(p, 0f, creatorLogoOffset - logoView.left)
                // A disabled header dims the logo linearly down to 0.25 at p = 1.
                logoView.alpha = if (isEnabled) 1f else 1f - 0.75f * p

                // Profile buttons
                val reverseTranslation = -measuredWidth.toFloat()
                settingsButton.translationX = reverseTranslation
                findFriendsButton.translationX = reverseTranslation

                // Profile
                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE

                // Creator
                if (p < arrowRevealThreshold) {
                    creatorArrowView.visibility = View.INVISIBLE
                    creatorLogoPlaceholder.visibility = View.INVISIBLE
                } else {
                    // When disabled, the alpha ignores the threshold and uses the dimming curve
                    // instead: at p = 0.95 it is 1 - 0.7125 = 0.2875.
                    val alphaNormal: Float = if (isEnabled) (p - arrowRevealThreshold) / (1 - arrowRevealThreshold) else 1 - 0.75f * p
                    creatorArrowView.alpha = alphaNormal
                    creatorArrowView.visibility = View.VISIBLE
                    creatorLogoPlaceholder.visibility = View.VISIBLE
                }

                // Main buttons fade out up to 90% and are hidden beyond
                if (p > mainButtonsFadeLimit) {
                    mainButtonsContainer.visibility = View.INVISIBLE
                } else {
                    // Rescales 0..0.9 to 0..1: at p = 0.45, the buttons are half faded and shifted
                    // left by half of mainButtonsTranslationDistance.
                    val mainButtonsAnimationProgress = p / mainButtonsFadeLimit
                    val mainButtonsTranslation =
                        floatEvaluator.evaluate(mainButtonsAnimationProgress, 0f, -mainButtonsTranslationDistance)
                    mainButtonsContainer.translationX = mainButtonsTranslation
                    mainButtonsContainer.alpha = 1f - mainButtonsAnimationProgress
                    mainButtonsContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The companion gives callers a static entry point, so they reach applyProgress without access
     * to the private method.
     */
    companion object {
        /**
         * Applies the given progress unless it is already applied.
         */
        @JvmStatic
        fun updateProgress(view: HomeCarouselHeaderView, progress: Float) {
            // Unforced, so repeated calls with the same progress, such as from a scroll callback,
            // do no view work.
            view.applyProgress(progress, false)
        }
    }

}
