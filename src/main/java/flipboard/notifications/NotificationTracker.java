package flipboard.notifications;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import flipboard.service.FlipboardManager;

/**
 * Knows which of the app's notifications are up, so they can all be taken down at once (e.g. when
 * the user opens the notifications list).
 */
public final class NotificationTracker {
    private static final NotificationTracker INSTANCE = new NotificationTracker();

    private final Set<Integer> shown = new LinkedHashSet<>();

    private NotificationTracker() {
    }

    public static NotificationTracker getInstance() {
        return INSTANCE;
    }

    synchronized void onShown(int id) {
        shown.add(id);
    }

    synchronized void onDismissed(int id) {
        shown.remove(id);
    }

    public synchronized List<Integer> getShownIds() {
        return new ArrayList<>(shown);
    }

    /** Takes down every notification shown, with the stacks kept for them. */
    public void clearAll() {
        for (int id : getShownIds()) {
            NotificationHelper.dismissNotification(FlipboardManager.getInstance().appContext, id);
        }
    }
}
