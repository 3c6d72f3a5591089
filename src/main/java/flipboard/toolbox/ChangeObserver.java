package flipboard.toolbox;

/**
 * Listens to the changes of one object (e.g. a section being refreshed): the object, what changed
 * and an optional argument.
 */
public interface ChangeObserver<S, M, A> extends NotificationObserver<S, M, A> {
}
