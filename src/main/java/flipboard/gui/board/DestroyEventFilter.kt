/*
 * Passes only the activity's DESTROY lifecycle event, for use as an Rx filter.
 */
package flipboard.gui.board

import com.trello.rxlifecycle.android.ActivityEvent
import rx.functions.Func1

object DestroyEventFilter : Func1<ActivityEvent, Boolean>  {
    override fun call(it: ActivityEvent): Boolean {
        return it == ActivityEvent.DESTROY
    }
}
