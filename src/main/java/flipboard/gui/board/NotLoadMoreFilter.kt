/*
 * Rx filter that drops section events flagged as load-more, letting all others through.
 */
package flipboard.gui.board

import flipboard.service.Section
import rx.functions.Func1

object NotLoadMoreFilter : Func1<Section.SectionEvent, Boolean> {
    override fun call(t: Section.SectionEvent): Boolean {
        return !t.isLoadMore
    }
}
