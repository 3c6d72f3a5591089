package flipboard.gui.section.item

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardUrlHandler

/**
 * A pagebox that asks the reader to do something (find friends, create an account, add a
 * service, complete the profile): its title, text and a button that follows its action link.
 */
class PageboxFallbackItemView(context: Context) : BasicItemView(context) {
    init {
        inflate(context, R.layout.item_pagebox_fallback, this)
        val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        val button = findViewById<TextView>(R.id.pagebox_action)
        val actionUrl = item.actionURL
        if (actionUrl == null) {
            button.visibility = View.GONE
        } else {
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                FlipboardUrlHandler.handleUrl(context, Uri.parse(actionUrl), "pagebox", null)
            }
        }
    }
}
