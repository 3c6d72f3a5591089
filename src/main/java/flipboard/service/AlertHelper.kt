/*
 * Shows the app's alert dialogs: update nags and rate-me eligibility at startup, limits on
 * subscription services, session-expired relogin, and prompts to make a profile public or to
 * confirm an email address. showStartupAlerts reads the launch count, the remote AppSettings and
 * the shared preferences. It writes nag timestamps and counts back to those preferences and may
 * hand off to showUpdateAlert. Both sides of every version comparison go through
 * FlipboardManager.parseVersion, and isBelowMinimumVersion decides whether the update dialog can
 * be dismissed at all. reloginToService guards itself with the shared
 * FlipboardManager.isReloggingIn flag, which its cancel, negative and login-result paths reset.
 */
package flipboard.service

import flipboard.res.R
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SectionActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.MessageDialog
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogCallback
import flipboard.gui.dialog.DialogListener
import flipboard.toolbox.Format
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.unwrapFlap
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Assert
import flipboard.util.ContentNavigator
import flipboard.util.HappyUserTracker

object AlertHelper {
    @JvmStatic
    fun showStartupAlerts(activity: Activity) {
        val launchCount = FlipboardManager.instance.launchCount
        val s = AppSettings.getSettings()
        val now = System.currentTimeMillis()
        val prefs = FlipboardManager.instance.sharedPrefs

        // The rateTimeKey timestamp is shared by the update nag and the rate-me timing, so
        // recording an update nag also pushes back the rate-me checks; 0 means nothing has been
        // recorded yet.
        val lastNagTime = prefs.getLong(HappyUserTracker.rateTimeKey, 0)
        var nagCount = prefs.getInt("update_alert_count", 0)
        var forceToUpdate = false
        // Caps update nags only when MaxUpdateAlerts is positive: with a cap of 3 and a stored
        // count of 3, forceToUpdate becomes true and the update block below is skipped; a cap of 0
        // or less never sets it.
        if (s.MaxUpdateAlerts > 0 && nagCount >= s.MaxUpdateAlerts) {
            forceToUpdate = true
        }

        val currentVersion = this.currentVersion
        // 86400000 ms is 24 hours, so the update alert appears at most once a day, and only once
        // launchCount is strictly above the minimum (a minimum of 5 first allows it on the 6th
        // launch).
        if (!forceToUpdate && lastNagTime < now - 86400000L && launchCount > s.MinLaunchesToDisplayUpdate) {
            val appLatestVersion = s.AppLatestVersion
            // && binds tighter than ||, so an update is needed when a newer latest version is
            // published or when the current version is below the minimum, even if AppLatestVersion
            // is null.
            val needToUpdate = (appLatestVersion != null
                    && FlipboardManager.parseVersion(appLatestVersion) > currentVersion
                    || isBelowMinimumVersion(currentVersion))
            if (needToUpdate) {
                // The time and the incremented count are stored before the dialog shows, so a
                // crash or dismissal still counts as one nag toward MaxUpdateAlerts.
                prefs.edit()
                        .putLong(HappyUserTracker.rateTimeKey, now)
                        .putInt("update_alert_count", ++nagCount).apply()

                showUpdateAlert(activity)
            }
        }

        val isHappyUser = HappyUserTracker.isHappyUser()
        var showRateMe = false
        // Rate-me is considered only when a rating URL is configured.
        if (s.AppRatingURL != null) {
            val ratingState = prefs.getString(HappyUserTracker.rateStateKey, null)
            val ratingLaunchCount = prefs.getInt(HappyUserTracker.rateLaunchKey, 0)
            // The user is skipped once they have answered yes or no, or when a Flipboard account
            // exists; a "later" answer does not skip them.
            val alreadyAnsweredOrSignedIn = ratingState != null && (ratingState == HappyUserTracker.noValue || ratingState == HappyUserTracker.yesValue) ||
                    FlipboardManager.instance.user.flipboardAccount() != null
            if (!alreadyAnsweredOrSignedIn) {
                val showRateMeCount = prefs.getInt("rate_me_shown_count", 0)
                if (showRateMeCount < AppSettings.getSettings().MaxTimesToDisplayRateMe) {
                    // On the first pass (no timestamp yet) only a baseline launch count and time
                    // are recorded, so rate-me can never qualify on that launch.
                    if (lastNagTime == 0L) {
                        prefs.edit()
                                .putInt(HappyUserTracker.rateLaunchKey, launchCount)
                                .putLong(HappyUserTracker.rateTimeKey, now).apply()
                    } else if (ratingState == null || ratingState != HappyUserTracker.laterValue || now >= lastNagTime + s.MinTimeToDisplayRateMeAfterRateLater * 1000f) {
                        if (now >= lastNagTime + s.MinTimeToDisplayRateMe * 1000f) {
                            // Counts launches since the recorded baseline: a baseline of 10 and a
                            // minimum of 5 need launchCount >= 15.
                            if (launchCount >= s.MinLaunchesToDisplayRateMe + ratingLaunchCount) {
                                if (isHappyUser) {
                                    showRateMe = true
                                }
                            }
                        }
                    }
                }
            }
        }

        // No dialog is shown here; qualifying only marks the rating as requested through
        // HappyUserTracker.
        if (showRateMe) {
            HappyUserTracker.setRatingRequested()
        }
    }

    /**
     * Parsed from versionName on each access, so it uses the same scale as the parsed settings
     * versions.
     */
    private val currentVersion: Long
        get() = FlipboardManager.parseVersion(FlipboardManager.versionName())

    /**
     * A missing minimum version never counts as too old.
     */
    private fun isBelowMinimumVersion(version: Long): Boolean {
        val minimumVersion = AppSettings.getSettings().AppMinimumVersion
        return minimumVersion != null && FlipboardManager.parseVersion(minimumVersion) > version
    }

    /**
     * The dialog is forced, with no cancel button, when the running version is below the minimum;
     * otherwise it can be declined.
     */
    @JvmStatic
    fun showUpdateAlert(activity: Activity) {
        val dialog = ActionDialog()
        val version = currentVersion

        // One usage event per dialog starts with success 0 and is submitted on dismiss, carrying 1
        // if the positive button set it first.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usageEvent[UsageEvent.CommonEventData.type] = "update_app"
        usageEvent[UsageEvent.CommonEventData.success] = 0

        dialog.listener = object : DialogListener() {
            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                usageEvent.submit()
            }

            override fun onCancel(dialog: DialogFragment) {
                super.onCancel(dialog)
                // Cancelling a forced update (for example with back) closes the calling activity,
                // so an unsupported version cannot continue.
                if (isBelowMinimumVersion(version)) {
                    activity.finish()
                }
            }

            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                val appDownloadURL = AppSettings.getSettings().AppDownloadURL
                // The Nook branch is reached only when a download URL is configured, although it
                // uses a shop intent with a fixed product id instead of the URL.
                if (appDownloadURL != null) {
                    if (FlipboardManager.isNook) {
                        // Nook devices open the product page in the device's own shop
                        val nook = Intent()
                        nook.action = "com.bn.sdk.shop.details"
                        nook.putExtra("product_details_ean", "2940043906816")
                        activity.startActivity(nook)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadURL)))
                    }
                }
                usageEvent[UsageEvent.CommonEventData.success] = 1
            }
        }
        dialog.setPositiveButton(R.string.update_button)
        if (isBelowMinimumVersion(version)) {
            usageEvent[UsageEvent.CommonEventData.display_style] = "forced"
        } else {
            dialog.setNegativeButton(R.string.cancel_button)
        }
        dialog.setMessage(R.string.cn_upgrade_hidden_version_alert_message)
        // The cast throws ClassCastException if the caller is not a FlipboardActivity.
        dialog.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    @JvmStatic
    fun tryShowLimitedAccessAlertForService(activity: FlipboardActivity, serviceName: String, response: DialogCallback): Boolean {
        Assert.mainThread("FlipboardManager:tryShowLimitedAccessAlertForService")
        val service = FlipboardManager.instance.getConfigService(serviceName)
        var title = 0
        var limitedAccessMessage = 0
        // Only server-sourced subscription services are checked; local or non-subscription
        // services fall through and return false.
        if (service != null && service.fromServer && service.isSubscriptionService) {
            val account = FlipboardManager.instance.user.getAccount(serviceName)
            // Picks strings by account tier: no account or non-premium gets the first pair,
            // premium but not standard gets the second, and premium standard accounts get none;
            // service names other than "nytimes" and "ft" leave both ids 0.
            if (account == null || !account.isPremium) {
                // No premium account.
                when (serviceName) {
                    "nytimes" -> {
                        title = R.string.subscription_required_alert_title
                        limitedAccessMessage = R.string.nyt_limited_access_alert_message
                    }
                    "ft" -> {
                        title = R.string.upgrade_alert_title
                        limitedAccessMessage = R.string.ft_login_free_user_limited_access_alert_message
                    }
                }
            } else if (!account.isStandard) {
                // Has premium account, but not standard
                when (serviceName) {
                    "nytimes" -> {
                        title = R.string.upgrade_alert_title
                        limitedAccessMessage = R.string.nyt_limited_access_alert_message
                    }
                    "ft" -> {
                        title = R.string.ft_login_standard_user_limited_access_alert_title
                        limitedAccessMessage = R.string.ft_login_standard_user_limited_access_alert_message
                    }
                }
            }
        }
        // Zero ids mean no applicable message; a non-resumed activity also suppresses the dialog,
        // since showing fragments then is unsafe.
        if (title > 0 && limitedAccessMessage > 0 && activity.isResumed) {
            val dialog = FlipboardActivity.createDialog(title, limitedAccessMessage)
            dialog.listener = response
            dialog.show(activity.supportFragmentManager, "limited_access")
            return true
        }
        return false
    }

    @JvmStatic
    fun reloginToService(service: String?) {
        val manager = FlipboardManager.instance
        manager.log.info("relogin %s, isReloggingIn=%s", service, manager.isReloggingIn)
        if (service != null && !manager.isReloggingIn) {
            // The flag is set only when the dialog is shown: an unknown service or no live
            // activity leaves later relogins unblocked.
            val configService = manager.getConfigService(service) ?: return

            // A current activity that is not a FlipboardActivity would fail this cast.
            val activity = manager.currentActivity as FlipboardActivity?
            if (activity != null && activity.isAlive()) {
                manager.isReloggingIn = true
                val dialog = ActionDialog()
                dialog.setTitle(Format.format(manager.getContext().getString(R.string.session_expired_title_format), configService.displayName))
                dialog.setMessage(Format.format(manager.getContext().getString(R.string.session_expired_message_format), configService.displayName))
                dialog.setNegativeButton(R.string.cancel_button)
                dialog.setPositiveButton(R.string.ok_button)
                dialog.listener = object : DialogListener() {
                    override fun onNegative(dialog: DialogFragment) {
                        super.onNegative(dialog)
                        manager.isReloggingIn = false
                    }

                    override fun onCancel(dialog: DialogFragment) {
                        super.onCancel(dialog)
                        manager.isReloggingIn = false
                    }

                    override fun onPositive(dialog: DialogFragment) {
                        super.onPositive(dialog)
                        val user = manager.user
                        // The pre-login account is captured so the result can compare user ids
                        // with the account after login.
                        val account = user.getAccount(service)
                        // Request code 200 ties the result to this callback; success also opens
                        // SectionActivity.
                        activity.startActivityWithCallback(
                                Intent(activity, ServiceLoginActivity::class.java)
                                        .putExtra("service", service)
                                        .putExtra("viewSectionAfterSuccess", true)
                                        .putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin"),
                                200,
                                object : FlipboardActivity.ResultCallback {
                                    override fun onResult(resultCode: Int, data: Intent?) {
                                        // Cleared on every result, so a failed or cancelled login
                                        // lets later relogin requests show the dialog again.
                                        manager.isReloggingIn = false

                                        if (resultCode == Activity.RESULT_OK) {
                                            val newAccount = user.getAccount(service)
                                            manager.log.debug("relogin succeeded: old=%s, new=%s", account, newAccount)
                                            // If the user id changed (old "a", new "b") the
                                            // service's account is removed; otherwise the new
                                            // account is added again.
                                            if (account != null && newAccount != null && account.userId != newAccount.userId) {
                                                user.removeAccount(service)
                                            } else {
                                                user.addAccount(newAccount)
                                            }
                                            FlipboardActivity.launch(SectionActivity::class.java, SectionLaunchAction())
                                        } else {
                                            manager.log.debug("relogin failed: %s", service)
                                        }
                                    }
                                }
                        )
                    }
                }
                dialog.show(activity.supportFragmentManager, "relogin")
            }
        }
    }

    @JvmStatic
    fun showPublicProfileAlert(activity: FlipboardActivity, forReason: String) {
        val profileDialog = ActionDialog()
        profileDialog.setTitle(when (forReason) {
            "flip" -> R.string.public_profile_to_flip_title
            "comment" -> R.string.public_profile_to_comment_title
            else -> // post
                R.string.public_profile_to_post_title
        })
        profileDialog.setMessage(R.string.public_profile_to_comment_message)
        profileDialog.setPositiveButton(R.string.public_profile_to_comment_make_public)
        profileDialog.setNegativeButton(R.string.not_now_button)
        profileDialog.listener = object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                // Starts the activity from the dialog fragment's own context, then dismisses it.
                profileDialog.startActivity(Intent(profileDialog.requireContext(), UpdateAccountActivity::class.java))
                dialog.dismiss()
            }

            override fun onNegative(dialog: DialogFragment) {
                dialog.dismiss()
            }
        }
        profileDialog.show(activity, "make_profile_public")
    }

    @JvmStatic
    fun showEmailAlert(activity: FlipboardActivity, sectionId: String?, displayName: String?, email: String?, forReason: String, navFrom: String) {
        if (email == null || email.isEmpty()) {
            val dialog = ActionDialog()
            dialog.setMessage(when (forReason) {
                "flip" -> R.string.require_email_address_to_flip
                "comment" -> R.string.require_email_address_to_comment
                else -> // post
                    R.string.require_email_address_to_post
            })
            dialog.setPositiveButton(R.string.settings_contact_support)
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.listener = object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    // The positive button opens the "detail" destination through ContentNavigator.
                    ContentNavigator.openDetail(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNegative(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            }
            dialog.show(activity, "require_email")
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "require_email")
                set(UsageEvent.CommonEventData.section_id, sectionId)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit()
        } else {
            val title = activity.getString(R.string.confirm_email_header_title)
            // The chosen string is formatted with the email and display name as its arguments.
            val message = activity.getString(when (forReason) {
                "flip" -> R.string.confirm_email_to_flip_message // flip
                "comment" -> R.string.confirm_email_to_comment_message
                else -> // post
                    R.string.confirm_email_to_post_message
            }, email, displayName)
            val messageDialog = MessageDialog.create(activity, title, message)
            // Subscribing with EmptySubscriber starts the resend request; success goes to
            // UpdateEmailSuccess and errors show a toast on the main thread. The click event is
            // submitted at once, without waiting for the response.
            messageDialog.setPositiveButton(R.string.verify_email_resend_email_button, {
                // Send request to resend confirmation email.
                FlipboardManager.instance.flapClient.api.updateEmail(email)
                        .unwrapFlap()
                        .observeOnMain()
                        .doOnNext(UpdateEmailSuccess(activity))
                        .doOnError {
                            activity.toaster().showMessage(activity.getString(R.string.something_wrong_error_message))
                        }.subscribe(EmptySubscriber())
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.method, "tap_send")
                    set(UsageEvent.CommonEventData.type, "confirm_email")
                    set(UsageEvent.CommonEventData.section_id, sectionId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                }.submit()
            })
            messageDialog.setNegativeButton(R.string.not_now_button, {
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.method, "tap_not_now")
                    set(UsageEvent.CommonEventData.type, "confirm_email")
                    set(UsageEvent.CommonEventData.section_id, sectionId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                }.submit()
            })
            messageDialog.show()
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "confirm_email")
                set(UsageEvent.CommonEventData.section_id, sectionId)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit()
        }
    }
}
