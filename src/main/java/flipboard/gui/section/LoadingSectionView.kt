/*
 * A section page that shows only a no-content view, with its header turned off, as a placeholder
 * while a section loads. The group given to the superclass comes from the companion: the first
 * page template plus a placeholder feed item, typed LOADING. showLoading and hideLoading switch
 * the view's loading state, each deferred through FlipboardManager.runWhenReady. The view field
 * must come before the init block, since Kotlin runs them in order.
 */
package flipboard.gui.section

import android.content.Context
import android.view.View
import flipboard.resources.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.RxUtil

class LoadingSectionView(context: Context, section: Section, navFrom: String) :
        SectionGroupView(context, loadingGroup(), section, null, navFrom) {

    private val noContentView = View.inflate(context,
            R.layout.no_content, null) as NoContentView

    override fun hasHeader(): Boolean {
        return false
    }

    init {
        setBackgroundColor(RxUtil.getColor(context, R.color.background_light))
        noContentView.setSection(section)
        addItem(noContentView)
    }

    /**
     * Show a loading indicator.
     */
    fun showLoading() {
        FlipboardManager.instance.runWhenReady {
            noContentView.setLoading(true)
        }
    }

    /**
     * Hide the loading indicator.
     */
    fun hideLoading() {
        FlipboardManager.instance.runWhenReady {
            noContentView.setLoading(false)
        }
    }

    companion object {
        private fun loadingGroup(): Group {
            // Throws if pageTemplates is empty.
            val template = FlipboardManager.instance.pageTemplates[0]
            val emptyItem = FeedItem("synthetic-client-unknown-item-type")
            return Group(null, template, emptyItem, Group.Type.LOADING).apply {
                showHeader = false
            }
        }
    }
}
