/*
 * Builds a join form for a community group: it inflates a layout, greets the user with the section
 * title, prefills name and bio from the user's flipboard account, and lets them pick an avatar. A
 * text watcher on both fields and the avatar picker callback both call updateJoinButton, which
 * keeps the button disabled until all three inputs are present. Clicking join first updates the
 * user profile on the server. When that completes, SaveAndJoinAction copies the values into the
 * local account and sends the group join, while JoinErrorAction handles a failed profile update.
 * joinSuccess is called only after the join request emits.
 */
package flipboard.gui.community

import android.text.Editable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ViewUtil
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * navFrom is recorded only on the join_group usage event, and joinSuccess runs once for each value
 * emitted by the join request.
 */
class CommunityGroupJoinView(val activity: FlipboardActivity, val section: Section, navFrom: String, val joinSuccess: () -> Unit) {
    val contentView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView = contentView.findViewById(R.id.community_group_join_title) as TextView
    private val descriptionView = contentView.findViewById(R.id.community_group_join_description) as TextView
    private val avatarView = contentView.findViewById(R.id.community_group_join_avatar) as ImageView
    internal val nameEditText = contentView.findViewById(R.id.community_group_join_full_name) as FLEditText
    internal val bioEditText = contentView.findViewById(R.id.community_group_join_bio) as FLEditText
    internal val joinButton = contentView.findViewById(R.id.community_group_join_button) as IconButton
    /**
     * Passing updateJoinButton as the picker callback lets a change of avatar re-evaluate the join
     * button.
     */
    internal val avatarHelper = AvatarPicker(activity, avatarView, { updateJoinButton() })
    /**
     * These upper limits come from integer resources and are compared against the trimmed lengths
     * in the two validators.
     */
    internal val fullNameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    internal val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        with(activity.resources) {
            titleView.text = Format.format(getString(R.string.community_group_join_welcome_title), section.title)
            descriptionView.text = Format.format(getString(R.string.community_group_join_welcome_description), section.title)
        }

        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButton()
            }
        }

        val currentAccount = FlipboardManager.instance.user.getAccount("flipboard")
        nameEditText.setText(currentAccount?.name)
        nameEditText.addTextChangedListener(textWatcher)
        // The validator counts the trimmed text, so "   " trims to 0 and gets the required
        // message, while text longer than fullNameMaxLength after trimming gets the too-long
        // message; errorMessage is set before false is returned.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val textLength = text.trim().length
                return if (textLength == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    false
                } else if (textLength > fullNameMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    false
                } else {
                    true
                }
            }
        })

        val bio = currentAccount?.userService?.description
        bioEditText.setText(bio)
        bioEditText.addTextChangedListener(textWatcher)
        // Same rule as the name validator, but the upper limit here is bioMaxLength.
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val textLength = text.trim().length
                return if (textLength == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    false
                } else if (textLength > bioMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    false
                } else {
                    true
                }
            }
        })

        // Run once after prefilling, so the button reflects the account's existing name and bio
        // before any typing.
        updateJoinButton()

        joinButton.setOnClickListener {
            val manager = FlipboardManager.instance
            val account = manager.user.getAccount("flipboard")
            // With no flipboard account the click does nothing, and no loading state is shown.
            if (account != null) {
                // Values are trimmed here, so surrounding whitespace is never sent with the
                // profile.
                val fullName = nameEditText.text.trim().toString()
                val bio = bioEditText.text.trim().toString()
                val avatar = avatarHelper.avatar

                // The loading state is cleared either by JoinErrorAction or by the join request's
                // doOnUnsubscribe.
                joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))

                // Save the profile first; the group is joined once the save completes
                ViewUtil.bindTo(RxUtil.observeOnMain(manager.updateUserProfile(fullName, avatar, bio, account.username)),
                        activity)
                        .doOnCompleted(SaveAndJoinAction(account, fullName, bio, avatar, manager, navFrom))
                        .doOnError(JoinErrorAction())
                        .subscribe(ObserverAdapter<Any>())
            }
        }
    }

    internal fun updateJoinButton() {
        // Only presence is checked here; the length limits are enforced separately by the
        // validators.
        val enabled = nameEditText.text.trim().isNotBlank() && bioEditText.text.trim().isNotBlank() && avatarHelper.avatar != null
        val colorId = if (enabled) R.color.white else R.color.white_30
        joinButton.setTextColor(RxUtil.getColor(activity, colorId))
        joinButton.isEnabled = enabled
    }

    /**
     * Runs when the profile update completes: it logs a save_profile click, mirrors the saved
     * values into the local Account, then sends the group join on the io scheduler, with results
     * observed on the main thread and bound to the activity.
     */
    internal inner class SaveAndJoinAction(val account: Account, val fullName: String, val bio: String, val avatar: String?, val manager: FlipboardManager, val navFrom: String) : Action0 {
        override fun call() {
            val updateProfileUsage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            updateProfileUsage.set(UsageEvent.CommonEventData.type, section.sectionInfo.feedType)
            updateProfileUsage.set(UsageEvent.CommonEventData.method, "save_profile")
            updateProfileUsage.set(UsageEvent.CommonEventData.section_id, section.sectionInfo.remoteid)
            updateProfileUsage.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
            updateProfileUsage.submit()

            account.updateName(fullName)
            account.userService?.description = bio
            account.updateAvatar(avatar)

            // Set to 1 in doOnNext and read in doOnUnsubscribe, so the join_group event reports 1
            // after an emitted result and 0 after an error or a completion with no value.
            var success = 0
            RxUtil.observeOnMain(ViewUtil.bindTo(manager.flapClient.api.joinCommunityGroup(section.meta.joinTarget).subscribeOn(Schedulers.io()),
                    activity))
                    .doOnNext { _ -> joinSuccess.invoke(); success = 1 }
                    .doOnError { _ -> activity.toaster().showError(activity.resources.getString(R.string.something_wrong_error_message)) }
                    .doOnUnsubscribe {
                        // Unsubscribe follows both completion and error, so the loading state is
                        // cleared and the join_group event is sent in either case.
                        joinButton.hideLoading()
                        val joinGroupUsage = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                        joinGroupUsage.set(UsageEvent.CommonEventData.type, section.sectionInfo.feedType)
                        joinGroupUsage.set(UsageEvent.CommonEventData.section_id, section.sectionInfo.remoteid)
                        joinGroupUsage.set(UsageEvent.CommonEventData.success, success)
                        joinGroupUsage.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        joinGroupUsage.submit()
                    }
                    .subscribe(ObserverAdapter<Any>())
        }
    }

    /**
     * Handles failure of the profile update; since doOnCompleted does not run then, no local
     * account change or group join happens.
     */
    internal inner class JoinErrorAction : Action1<Throwable> {
        override fun call(t: Throwable) {
            joinButton.hideLoading()
            activity.toaster().showError(activity.resources.getString(R.string.updateaccount_failed_title))
        }
    }
}
