package flipboard.toolbox;

/**
 * Listens to the notifications a sender posts: the sender, the message and an optional argument.
 */
public interface NotificationObserver<S, M, A> {
    void onNotification(S sender, M message, A arg);
}
