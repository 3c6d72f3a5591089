package flipboard.toolbox

import rx.Observable

/**
 * Whether the app is in the foreground, as [AppStateHelper] follows it, without the activity.
 */
object AppState {
    sealed class Event {
        object Foreground : Event()
        object Background : Event()

        override fun toString(): String = javaClass.simpleName
    }

    @JvmStatic
    fun events(): Observable<Event> = AppStateHelper.events.map {
        if (it is AppStateHelper.Event.Foreground) Event.Foreground else Event.Background
    }

    /** The events to write to the log. */
    @JvmStatic
    fun logEvents(): Observable<Event> = events()

    fun isInForeground(): Boolean = AppStateHelper.isInForeground
}
