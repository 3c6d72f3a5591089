package flipboard.toolbox.view;

/**
 * A view that does work only while the page that holds it is the current page (ads count
 * impressions, videos play). The page dispatcher tells it when the page becomes current or leaves.
 */
public interface ActivatableView {
    /**
     * The page holding the view became the current page (true) or left it (false). Returns whether
     * the view acted on it.
     */
    default boolean onVisibilityChanged(boolean visible) {
        return setActive(visible);
    }

    /**
     * The same call under its other name; views override one of the two.
     */
    default boolean setActive(boolean active) {
        return false;
    }

    boolean isActivated();

    void setActivated(boolean activated);
}
