/*
 * An album item: a ValidClickableItem tagged "album", with a null final argument.
 */
package flipboard.model

class AlbumItem(core: ItemCore, sourceUrl: String) : ValidClickableItem("album", core, sourceUrl, null)
