package flipboard.service;

import flipboard.model.Image;
import flipboard.model.UserService;

/**
 * The user's account on one service (flipboard, or a service signed in to): the server's
 * description of it ({@link UserService}) plus what the app shows of it.
 */
public class Account {
    /** Subscription levels of services that have paid tiers. */
    public static final String LEVEL_PREMIUM = "premium";
    public static final String LEVEL_STANDARD = "standard";

    private final UserService userService;
    private final String serviceName;
    private String subscriptionLevel;

    public Account(UserService userService) {
        this.userService = userService;
        this.serviceName = userService.getService();
    }

    /** The service's id, e.g. "flipboard". */
    public String getServiceName() {
        return serviceName;
    }

    /** The server's description of the account. */
    public UserService getUserService() {
        return userService;
    }

    /** The user's id on the service. */
    public String getUserId() {
        return userService.getUserid();
    }

    public String getName() {
        return userService.getName();
    }

    public String getScreenName() {
        return userService.getScreenname();
    }

    /** The user's name on the service, as used to sign in. */
    public String getUsername() {
        return userService.getScreenname();
    }

    public String getEmail() {
        return userService.getEmail();
    }

    /** The user confirmed the email address (by the link the server sent). */
    public boolean getConfirmedEmail() {
        return userService.getConfirmedEmail();
    }

    /** The URL of the account's avatar, or null. */
    public String getImage() {
        Image image = userService.getProfileImage();
        return image != null ? image.getSmallestAvailableUrl() : null;
    }

    /** The same as {@link #getImage()}. */
    public String getIcon() {
        return getImage();
    }

    public void updateName(String name) {
        userService.setName(name);
    }

    /** Sets the avatar URL; null removes it. */
    public void updateAvatar(String avatarUrl) {
        if (avatarUrl == null) {
            userService.setProfileImage(null);
        } else {
            userService.setProfileImage(new Image(null, null, avatarUrl, null, null, null));
        }
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public void setSubscriptionLevel(String subscriptionLevel) {
        this.subscriptionLevel = subscriptionLevel;
    }

    /** A paid account (premium, or standard which includes it). */
    public boolean isPremium() {
        return LEVEL_PREMIUM.equals(subscriptionLevel) || LEVEL_STANDARD.equals(subscriptionLevel);
    }

    /** The full (standard) subscription. */
    public boolean isStandard() {
        return LEVEL_STANDARD.equals(subscriptionLevel);
    }

    /** Activity by this user on this service (a like, a share). */
    public boolean belongsTo(String service, String userid) {
        return serviceName != null && serviceName.equals(service) && userid != null && userid.equals(getUserId());
    }

    @Override
    public String toString() {
        return "Account[" + serviceName + ": " + getUserId() + "]";
    }
}
