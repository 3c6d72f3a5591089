/*
 * Holds one service account's profile as the server sends it. Each field is private and reached
 * only through a getter and setter pair that stores or returns the value as is, with no checks. An
 * unset object field therefore stays null, and confirmedEmail stays false until it is set.
 */
package flipboard.model;

import flipboard.collect.ModelObject;

/** The user's account on one service, as the server describes it (the user's profile there). */
public class UserService extends ModelObject {
    /**
     * The service this account belongs to; with userid it tells whose profile on which service the
     * other fields describe.
     */
    private String service;
    private String userid;
    private String screenname;
    private String name;
    private String description;
    private String email;
    /** The user confirmed the email address (by the link the server mailed). */
    private boolean confirmedEmail;
    /**
     * Null when no picture was set; the getter hands the same Image object back, not a copy.
     */
    private Image profileImage;
    /** Access tokens for the service, when the app acts on the user's behalf there. */
    private String accessToken;
    /**
     * Kept apart from accessToken: each setter changes only its own field, so replacing one token
     * leaves the other as it was.
     */
    private String refreshToken;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    public void setConfirmedEmail(boolean confirmedEmail) {
        this.confirmedEmail = confirmedEmail;
    }

    public Image getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(Image profileImage) {
        this.profileImage = profileImage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
