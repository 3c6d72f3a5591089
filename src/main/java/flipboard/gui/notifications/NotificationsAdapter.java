/*
 * Maps NotificationItem rows to three recycled layouts and binds notification rows from their feed
 * item. The unread dot compares each item's creation time with the user's notifications read time;
 * markReadUntil moves that time and rebinds every row. The loadMoreRequested flag is set by the
 * first successful requestMore and cleared only by setItems, so a further page is requested only
 * after new rows arrive.
 */
package flipboard.gui.notifications;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a notifications list. A notification newer than the user's read mark shows as unread.
 * Binding the loading row asks for the next page of the notifications section, once per list.
 */
final class NotificationsAdapter extends BaseAdapter {

	private final FlipboardActivity activity;
	private List<NotificationItem> items = new ArrayList<>();
	private boolean loadMoreRequested = false;

	NotificationsAdapter(FlipboardActivity activity) {
		this.activity = activity;
	}

	/** Replaces the rows; must be called on the main thread. */
	void setItems(List<NotificationItem> items) {
		// Copying means later changes to the caller's list do not alter the rows shown. A new list
		// also re-arms the next-page request.
		this.items = new ArrayList<>(items);
		loadMoreRequested = false;
		notifyDataSetChanged();
	}

	NotificationItem getNotificationItem(int position) {
		return items.get(position);
	}

	/**
	 * Marks every notification created at or before dateCreated as read.
	 */
	void markReadUntil(long dateCreated) {
		FlipboardManager.getInstance().getUser().markNotificationsRead(dateCreated);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// There are three recycling pools: notification, loading and see-all rows. getItemViewType
		// must return 0..2, so the type constants 0, 2 and 3 are remapped rather than returned
		// directly.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		switch (items.get(position).type) {
			case NotificationItem.TYPE_LOADING:
				return 1;
			case NotificationItem.TYPE_SEE_ALL_SHARED:
				return 2;
			default:
				return 0;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// The loading row cannot be clicked or selected; the see-all row can.
		return items.get(position).type != NotificationItem.TYPE_LOADING;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationItem item = items.get(position);
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (item.type) {
			case NotificationItem.TYPE_LOADING: {
				// Pools are kept per view type, so a recycled view here is always a loading row
				// and needs no binding.
				View view = convertView != null ? convertView : inflater.inflate(R.layout.notification_loading_row, parent, false);
				// This runs on every bind of the row; requestMore drops repeats until setItems
				// resets the flag.
				requestMore();
				return view;
			}
			case NotificationItem.TYPE_SEE_ALL_SHARED:
				return convertView != null ? convertView : inflater.inflate(R.layout.notification_see_all_row, parent, false);
			default:
				View view = convertView != null ? convertView : inflater.inflate(R.layout.notification_row, parent, false);
				bindNotification(view, item.feedItem);
				return view;
		}
	}

	private void bindNotification(View view, FeedItem feedItem) {
		ImageView avatar = (ImageView) view.findViewById(R.id.notification_row_avatar);
		TextView text = (TextView) view.findViewById(R.id.notification_row_text);
		TextView time = (TextView) view.findViewById(R.id.notification_row_time);
		View unread = view.findViewById(R.id.notification_row_unread);

		String body = feedItem.getPlainText();
		// Falls back to the title when the item has no plain text.
		text.setText(body != null ? body : feedItem.getTitle());
		long created = feedItem.getDateCreated();
		// The creation time is treated as seconds (times 1000 for the millisecond API); 0 or less
		// hides the time. A minute is the smallest unit shown.
		if (created > 0) {
			time.setVisibility(View.VISIBLE);
			time.setText(DateUtils.getRelativeTimeSpanString(created * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
		} else {
			time.setVisibility(View.GONE);
		}
		User user = FlipboardManager.getInstance().getUser();
		// The dot shows only when the item is strictly newer than the read time. INVISIBLE rather
		// than GONE keeps the row's layout the same either way.
		unread.setVisibility(created > user.getNotificationsReadTime() ? View.VISIBLE : View.INVISIBLE);

		Image image = feedItem.getAuthorImage();
		String url = image != null ? image.getSmallestAvailableUrl() : null;
		if (url != null) {
			// The placeholder shows until the image loads. Rows without a URL get the default
			// avatar directly, which also replaces an image left over from a recycled row.
			ImageManager.with(activity).circleCrop().placeholder(R.drawable.avatar_default).load(url).into(avatar);
		} else {
			avatar.setImageResource(R.drawable.avatar_default);
		}
	}

	private void requestMore() {
		if (loadMoreRequested) {
			return;
		}
		Section section = FlipboardManager.getInstance().getUser().getNotificationsSection();
		if (section != null) {
			// The flag is set only when a section exists, so a later bind retries while the user
			// has no notifications section.
			loadMoreRequested = true;
			FeedUpdater.INSTANCE.loadMore(section);
		}
	}
}
