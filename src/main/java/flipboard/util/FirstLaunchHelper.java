/*
 * Static helpers for the first-launch flow: one-time intro dialogs, an incompatible-device
 * warning, an offline warning, seeding default sections, and building usage events.
 * showFirstLaunchMessage uses up either the invite intent extra or the smartlink preference flag
 * and shows at most one dialog. Confirming that dialog schedules the compatibility warning after
 * 300 ms; with no dialog it is scheduled after 1500 ms. The static compatWarningScheduled flag
 * keeps at most one warning pending and lets a later call retry only when the posted task found
 * its activity stopped. The sign-in and category-selector event builders share currentUserMethod
 * to label the user as anonymous, existing or unknown.
 */
package flipboard.util;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import flipboard.activities.FlipboardActivity;
import flipboard.service.ConfigManager;
import flipboard.gui.dialog.ActionDialog;
import flipboard.gui.dialog.DialogListener;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;

import java.util.List;

public final class FirstLaunchHelper {
    /**
     * Set before the task is posted and cleared only when the task finds its activity not running,
     * so after one run, later calls schedule nothing.
     */
    static boolean compatWarningScheduled;

    public static void showFirstLaunchMessage(final FlipboardActivity activity) {
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removing the extra keeps a later call with the same intent from showing the dialog
            // again.
            intent.removeExtra("extra_show_invite_dialog");
            ActionDialog dialog = new ActionDialog();
            dialog.setTitle(R.string.first_launch_required_title);
            dialog.setMessage(R.string.first_launch_required_message);
            dialog.setPositiveButton(R.string.ok_button);
            // The dialog cannot be cancelled, so the compatibility warning is scheduled only
            // through the OK button.
            dialog.setCancelable(false);
            dialog.listener = new DialogListener() {
                @Override
                public final void onPositive(DialogFragment dialog) {
                    scheduleCompatWarning(activity, 300);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "account_required");
        } else if (FlipboardManager.getInstance().getSharedPrefs().getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is cleared before the dialog shows, so the message appears once even if it
            // is never confirmed.
            FlipboardManager.getInstance().getSharedPrefs().edit().remove("show_firstlaunch_smartlink_message").apply();
            ActionDialog dialog = new ActionDialog();
            dialog.setTitle(R.string.first_launch_get_started_button);
            dialog.setMessage(R.string.first_launch_after_smartlink_message);
            dialog.setPositiveButton(R.string.ok_button);
            dialog.setCancelable(false);
            dialog.listener = new DialogListener() {
                @Override
                public final void onPositive(DialogFragment dialog) {
                    super.onPositive(dialog);
                    scheduleCompatWarning(activity, 300);
                }
            };
            dialog.show(activity.getSupportFragmentManager(), "smartlink_message");
        } else {
            // With no intro dialog, the warning waits longer before its check runs.
            scheduleCompatWarning(activity, 1500);
        }
    }

    public static void scheduleCompatWarning(final FlipboardActivity activity, long delayMillis) {
        if (!compatWarningScheduled) {
            compatWarningScheduled = true;
            FlipboardManager.getInstance().postDelayed(delayMillis, new Runnable() {
                @Override
                public final void run() {
                    // if the activity isn't running then cancel the warning so that it will happen next time
                    if (!activity.isRunning()) {
                        compatWarningScheduled = false;
                    } else {
                        // Compatible devices get no warning, and no timestamps are written for
                        // them.
                        if (!FlipboardManager.getInstance().isDeviceCompatible) {
                            // do nothing if we've shown a warning recently
                            boolean showCompatWarning = false;
                            long now = System.currentTimeMillis();
                            // warn max once a week for a specific reason
                            long lastWarnedCompat = FlipboardManager.getInstance().getSharedPrefs().getLong("warned_compat", 0);
                            // The limits are 7 days for this warning and 24 hours for any warning.
                            // For example, a compat warning 8 days ago and a warning of any kind 2
                            // hours ago pass the weekly check but fail the daily one, so nothing
                            // shows. A stored value of zero or less counts as never warned.
                            if (lastWarnedCompat <= 0L || now >= lastWarnedCompat + 604800000L) {
                                // warn max once a day for any reason
                                long lastWarned = FlipboardManager.getInstance().getSharedPrefs().getLong("warned_last", 0);
                                if (lastWarned <= 0L || now >= lastWarned + 86400000L) {
                                    showCompatWarning = true;
                                    // Both timestamps are written only when the dialog will show,
                                    // so a suppressed check does not restart either window.
                                    FlipboardManager.getInstance().getSharedPrefs().edit()
                                            .putLong("warned_last", now)
                                            .putLong("warned_compat", now)
                                            .apply();
                                }
                            }

                            if (showCompatWarning) {
                                ActionDialog dialog = new ActionDialog();
                                dialog.setPositiveButton(R.string.ok_button);
                                dialog.setMessage(R.string.incompatible_device);
                                dialog.show(activity.getSupportFragmentManager(), "incompatible");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true only when there is no connection, after showing the dialog; a connected device
     * gets false and no dialog.
     */
    public static boolean checkNetworkAndWarn(FlipboardActivity activity) {
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            ActionDialog dialog = new ActionDialog();
            dialog.setTitle(R.string.network_not_available);
            dialog.setMessage(R.string.audio_error_message_check_internet_connection);
            dialog.setPositiveButton(R.string.ok_button);
            dialog.show(activity.getSupportFragmentManager(), "no_network");
            return true;
        }
        return false;
    }

    public static void addFirstRunSections() {
        ConfigFirstLaunch config = ConfigManager.getFirstLaunchConfig();
        // A null config or section list adds nothing; the current user must be non-null.
        if (config != null) {
            List<FirstRunSection> topicPickerSections = config.TopicPickerDefaultSections;
            if (topicPickerSections != null) {
                User user = FlipboardManager.getInstance().getUser();
                int n = topicPickerSections.size();
                for (int i = 0; i < n; i++) {
                    FirstRunSection section = topicPickerSections.get(i);
                    // Sections are added in list order, and only the last one passes true for the
                    // argument after the two true flags.
                    user.addSection(new Section(section, section.title), -2, true, true, i == n - 1, "firstlaunch", null);
                }
            }
        }
    }

    public static void trackSignInTap(boolean isContinue, String navFrom, AccountHelper.SignInMethod signInTarget) {
        UsageEvent tapAction = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch);
        // The continue path replaces navFrom with "continue" and records the method as unknown
        // instead of the user's state.
        if (isContinue) {
            tapAction.set(UsageEvent.CommonEventData.nav_from, "continue");
            tapAction.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            tapAction.set(UsageEvent.CommonEventData.nav_from, navFrom);
            tapAction.set(UsageEvent.CommonEventData.method, currentUserMethod());
        }
        tapAction
                .set(UsageEvent.CommonEventData.target_id, signInTarget)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
                .submit();
    }

    public static void trackSignInEnter(boolean isContinue, String itemId, String navFrom) {
        UsageEvent enter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
        if (isContinue) {
            enter.set(UsageEvent.CommonEventData.nav_from, "continue");
            enter.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            enter.set(UsageEvent.CommonEventData.nav_from, navFrom);
            enter.set(UsageEvent.CommonEventData.method, currentUserMethod());
        }
        enter
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
                .set(UsageEvent.CommonEventData.url, itemId)
                .submit(true);
    }

    public static void trackSignInExit(boolean isContinue, boolean adjustTracked, String itemId, String navFrom, AccountHelper.SignInMethod signInTarget, boolean isExistingUser, AccountHelper.UserCredential credential, int resultCode) {
        UsageEvent exit = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        if (isContinue) {
            exit.set(UsageEvent.CommonEventData.nav_from, "continue");
        } else {
            exit.set(UsageEvent.CommonEventData.nav_from, navFrom);
        }

        // A result code of 0 keeps the pre-sign-in label: unknown on the continue path, otherwise
        // the current user method. Any other code gives existing_user or new_user, for example
        // code 1 with isExistingUser false records new_user.
        exit.set(UsageEvent.CommonEventData.method, resultCode == 0
                        ? isContinue ? UsageEvent.MethodEventData.unknown : currentUserMethod()
                        : isExistingUser ? UsageEvent.MethodEventData.existing_user
                        : UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.target_id, signInTarget)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
                .set(UsageEvent.CommonEventData.success, resultCode)
                .set(UsageEvent.CommonEventData.url, itemId);

        if (resultCode == 1) {
            // Smart Lock details are added only on result 1, marking whether the credential came
            // from saved credentials or a sign-in hint.
            if (credential != null && credential.getHasSmartLock()) {
                exit.set(UsageEvent.CommonEventData.partner_id, "smartlock");
                exit.set(UsageEvent.CommonEventData.item_type, credential.getFromSavedCredential() ? "saved_credential" : "sign_in_hint");
            }
        }
        exit.submit();
        // The Adjust event is sent only for result 1, and only when the caller reports it was not
        // already tracked.
        if (!adjustTracked && resultCode == 1) {
            Adjust.trackEvent(
                    new AdjustEvent("ADJUST_EVENT_TOKEN")
            );
        }
    }

    public static UsageEvent createFirstLaunchEvent(UsageEvent.EventAction action) {
        int state = OnboardingPrefs.getOnboardingState();
        // Onboarding state 2 forces the method new_user, and state 3 sets nav_from to
        // "home_carousel"; any other state uses the current user method and "firstlaunch".
        return UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
                .set(UsageEvent.CommonEventData.method, state == 2 ? UsageEvent.MethodEventData.new_user : currentUserMethod())
                .set(UsageEvent.CommonEventData.nav_from, state == 3 ? "home_carousel" : "firstlaunch");
    }

    public static UsageEvent.MethodEventData currentUserMethod() {
        User user = FlipboardManager.getInstance().getUser();
        // An unloaded user is labelled unknown whether or not it is anonymous.
        return user.isLoaded()
                ? user.isAnonymous()
                        ? UsageEvent.MethodEventData.anonymous_user
                        : UsageEvent.MethodEventData.existing_user
                : UsageEvent.MethodEventData.unknown;
    }
}
