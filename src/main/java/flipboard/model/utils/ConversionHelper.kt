package flipboard.model.utils

import flipboard.model.CommentaryResult
import flipboard.model.Image
import flipboard.service.Account

object ConversionHelper {
    /**
     * A like, share or comment (type) by the user of account, made on the client before the server
     * has it, dated now. text is the comment's text (null for likes and shares).
     */
    @JvmStatic
    fun accountToCommentary(type: String, text: String?, account: Account): CommentaryResult.Item.Commentary {
        return CommentaryResult.Item.Commentary().apply {
            this.type = type
            this.text = text
            service = account.serviceName
            userid = account.userId
            authorDisplayName = account.name
            authorUsername = account.screenName
            authorImage = account.icon?.let { Image(smallURL = it) }
            dateCreated = System.currentTimeMillis() / 1000
        }
    }
}
