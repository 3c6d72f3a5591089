/*
 * Adds two titled items, each with its own handler, to an OverflowMenu, then fires the second one
 * through the popup's MenuBuilder and checks that only that handler ran.
 */
package flipboard.gui

import android.app.Activity
import android.support.v7.view.menu.MenuBuilder
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {

    @Test
    fun clickingAnItemRunsOnlyItsHandler() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clicked = mutableListOf<String>()
        val menu = OverflowMenu(activity, View(activity))
        menu.addItemByTitle("Share") { clicked += "share" }
        menu.addItemByTitle("Remove") { clicked += "remove" }

        val popup = menu.popupMenu.menu as MenuBuilder
        assertEquals(2, popup.size())
        // Index 1 is the second item added, Remove, so only its handler may record a click.
        popup.performItemAction(popup.getItem(1), 0)
        assertEquals(listOf("remove"), clicked)
    }
}
