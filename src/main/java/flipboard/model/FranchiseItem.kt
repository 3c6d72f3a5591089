/*
 * A "group" ValidItem holding titled child items, a numbering flag, a description and a style.
 */
package flipboard.model

class FranchiseItem(
        core: ItemCore,
        val title: String,
        val items: List<ValidItem>,
        val numbered: Boolean,
        val description: String?,
        val style: String?) : ValidItem("group", core, null)
