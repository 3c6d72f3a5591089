/*
 * Builds and shows the overflow menu for a section on the home carousel, plus two OverflowMenu
 * extensions that add an edit entry. showSectionMenu adds an edit or personalize item for boards,
 * or an edit item for magazines. It then always adds the edit-home item. Next it adds either a
 * hide-permanently item for dynamic-feed sections or the shared section menu items for non-system
 * sections, and it shows the popup last. The extensions run their onSelect callback before opening
 * the editor, and here that callback is an empty lambda.
 */
package flipboard.gui.board

import flipboard.resources.R
import android.view.View

import flipboard.activities.BaseActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.section.component.SectionMenus
import flipboard.io.NetworkRequests
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

fun showSectionMenu(activity: BaseActivity, anchor: View, section: Section, navMethod: UsageEvent.MethodEventData) {
    val popupMenu = OverflowMenu(activity, anchor)
    if (section.isBoard()) {
        popupMenu.addEditOrPersonalizeItem(activity, section, navMethod, "home_carousel") {}
    } else if (section.isMagazine()) {
        popupMenu.addEditMagazineItem(activity, section, navMethod, "home_carousel") {}
    }

    // Selecting this item dismisses the activity's current dialog and then opens a
    // HomeCarouselAction for this section.
    popupMenu.addItemById(R.string.favorites_full_edit_home_button_title, true) {
        activity.dialogManager.dismiss()
        HomeCarouselAction(activity, section, navMethod).show()
    }

    // The two branches are exclusive: a dynamic-feed section gets only the hide item and never the
    // SectionMenus items, even when it is not a system section.
    if (section.meta.dynamicFeed) {
        popupMenu.addItemById(R.string.hide_permanently, true) {
            // The opt-out call is subscribed on the IO scheduler, wrapped by NetworkRequests, and
            // fed to an EmptySubscriber, so the menu neither waits for the response nor reacts to
            // it.
            val subscriber = EmptySubscriber<FavoritesResponse>()
            val request: Observable<FavoritesResponse> = FlipboardManager.instance.flapClient.api
                    .optOutCarouselFavorite(listOf(section.favoriteKey))

            NetworkRequests.wrap(RxUtil.subscribeOnIo(request)).subscribe(subscriber)
        }
    } else if (!section.isSystemSection()) {
        SectionMenus.showSectionMenu(popupMenu, activity, section, navMethod, "home_carousel")
    }
    // The popup is shown only after every item has been added, so all entries appear together.
    popupMenu.popupMenu.show()
}

fun OverflowMenu.addEditOrPersonalizeItem(
        flipboardActivity: BaseActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onSelect: () -> Unit) {
    // Editable sections get an edit item whose title is the section title inserted into the format
    // string; all other sections get a personalize item instead.
    if (section.isEditable()) {
        val title = Format.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)
        addItemByTitle(title) {
            onSelect()
            BoardEditor.editSection(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItemById(R.string.magazine_menu_personalize, true) {
            onSelect()
            BoardEditor.personalize(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

fun OverflowMenu.addEditMagazineItem(
        flipboardActivity: BaseActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onSelect: () -> Unit) {
    // The edit item is added only when the magazine is found among the user's magazines and the
    // current uid matches its author's userid; otherwise the menu gets no edit entry.
    val magazineFeedMessage = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    if (magazineFeedMessage != null) {
        val userId = FlipboardManager.instance.user.uid
        if (userId == magazineFeedMessage.author.userid) {
            val title = Format.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)
            addItemByTitle(title) {
                onSelect()
                BoardSectionHelper.editMagazine(flipboardActivity, section, magazineFeedMessage, navMethod, navFrom)
            }
        }
    }
}
