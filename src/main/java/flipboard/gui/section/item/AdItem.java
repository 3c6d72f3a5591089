package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item on a section page. Pages build one per item, bind it, and read
 * back the item and the view.
 */
public interface AdItem {
    FeedItem getItem();

    View getView();

    /**
     * Shows the item; the section may be null when the view is built ahead of its page (ads).
     */
    void bind(Section section, FeedItem item);

    /**
     * Wires an action target of the view (0: its main action, e.g. the flip button). Views
     * without action targets ignore it.
     */
    default void setItemClickListener(int index, View.OnClickListener listener) {
    }

    /**
     * Returns true when the view took the padding itself (e.g. under a translucent toolbar).
     */
    default boolean applyTopPadding(int topPadding) {
        return false;
    }

    default boolean isFullBleed() {
        return false;
    }

    default boolean isFullBleedSupported() {
        return false;
    }

    default boolean isDismissable(int index) {
        return false;
    }

    default boolean isEnabledAt(int index) {
        return false;
    }

    default boolean shouldIntercept(int index) {
        return false;
    }

    default boolean isExpanded() {
        return false;
    }

    /**
     * Called as the page that holds the view becomes the current page or leaves it.
     */
    default void setCarouselPageActive(boolean active) {
    }
}
