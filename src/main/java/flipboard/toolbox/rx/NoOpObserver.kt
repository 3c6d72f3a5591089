package flipboard.toolbox.rx

/**
 * An observer that ignores what it gets; errors are logged.
 */
class NoOpObserver<T> : ObserverAdapter<T>()
