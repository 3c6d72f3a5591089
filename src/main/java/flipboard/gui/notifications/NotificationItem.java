package flipboard.gui.notifications;

import flipboard.model.FeedItem;

/**
 * One row of a notifications list: a notification (type 0, with its feed item), the loading row
 * shown while more notifications can be fetched (type 2), or the row that opens the shared-with-you
 * section (type 3). Rows of types 2 and 3 have no feed item.
 */
final class NotificationItem {
	static final int TYPE_NOTIFICATION = 0;
	static final int TYPE_LOADING = 2;
	static final int TYPE_SEE_ALL_SHARED = 3;

	final int type;
	final FeedItem feedItem;

	NotificationItem(int type, FeedItem feedItem) {
		this.type = type;
		this.feedItem = feedItem;
	}

	static NotificationItem fromFeedItem(FeedItem feedItem) {
		return new NotificationItem(TYPE_NOTIFICATION, feedItem);
	}
}
