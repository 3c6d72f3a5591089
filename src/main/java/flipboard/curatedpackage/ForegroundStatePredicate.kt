/*
 * Rx filter predicate that lets through only Foreground app-state events and drops every other
 * event.
 */
package flipboard.curatedpackage

import flipboard.toolbox.AppState
import rx.functions.Func1

internal class ForegroundStatePredicate : Func1<AppState.Event, Boolean> {
    override fun call(event: AppState.Event): Boolean {
        return event is AppState.Event.Foreground
    }
}
