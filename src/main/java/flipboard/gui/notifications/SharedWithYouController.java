/*
 * Shows only the "sharedwith" items of the user's notifications section as a pull-to-refresh list.
 * A trailing row opens the full shared-with-you section. Refreshing works as in the recent tab:
 * the controller observes the section during a FeedUpdater refresh, rebuilds the rows on
 * END_UPDATE and detaches at end of feed or in onPause. Unlike the recent tab, it neither tracks a
 * loaded state nor clears system notifications. Its view event is recorded by a static method.
 */
package flipboard.gui.notifications;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.FeedItem;
import flipboard.service.ConfigManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.NotificationObserver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public final class SharedWithYouController implements
	SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, NotificationObserver {

	private final View rootView;
	private NotificationsAdapter adapter;
	final ListView listView;
	SwipeRefreshLayout swipeRefresh;
	private boolean loading = false;
	Section section;
	private final FlipboardActivity activity;


	@Override
	public final void onNotification(Object source, Object m, Object arg) {
		// The source is the Section that sent the message; this local shadows the field.
		Section section = (Section) source;
		Section.Message message = (Section.Message) m;

		boolean updateFinished = (message == Section.Message.END_UPDATE
			|| message == Section.Message.EXCEPTION || message == Section.Message.RELOGIN);

		// The observer is detached only once the section reports end of feed after an update has
		// finished.
		if (updateFinished && section.endOfFeed) {
			section.removeObserver(this);
			this.loading = false;
		}

		if (message == Section.Message.END_UPDATE) {
			List<FeedItem> results = section.getNewItems();
			// New items are handed to the manager and the unread state is updated, but no system
			// notifications are cleared here.
			if (!results.isEmpty()) {
				FlipboardManager.getInstance().handleNewNotifications(section, results);
				FlipboardManager.getInstance().getUser().updateUnreadState();
			}

			populateSharedWithYou(section);

			// Stop refreshing spinner
			if (swipeRefresh.isRefreshing()) {
				// The spinner is stopped on the main thread.
				FlipboardManager.getInstance().runOnMainThread(new Runnable() {
					@Override
					public final void run() {
						swipeRefresh.setRefreshing(false);
					}
				});
			}
		}

	}

	SharedWithYouController(FlipboardActivity activity) {
		this.activity = activity;
		FlipboardManager flipboardManager = FlipboardManager.getInstance();
		this.rootView = activity.getLayoutInflater().inflate(R.layout.notifications_shared_with_you_fragment_layout, null, false);
		this.listView = (ListView) rootView.findViewById(R.id.notifications_list);
		this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		View emptyView = rootView.findViewById(R.id.empty_view);
		rootView.findViewById(R.id.find_friends_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtils.openFindFriends(activity, FlipboardManager.getInstance().getUser().uid,
					"notification");
			}
		});

		this.swipeRefresh.setEnabled(true);
		this.swipeRefresh.setOnRefreshListener(this);
		this.swipeRefresh.setColorSchemeResources(R.color.brand_red);

		// The same notifications section as the recent tab; when it is null, no adapter or
		// listeners are set.
		this.section = flipboardManager.getUser().getNotificationsSection();
		if (section != null) {
			adapter = new NotificationsAdapter(activity);
			populateSharedWithYou(section);
			this.listView.setAdapter(adapter);
			this.listView.setOnItemClickListener(this);
			this.listView.setEmptyView(emptyView);
		}
	}

	public final View getRootView() {
		return this.rootView;
	}

	/**
	 * Keeps only non-hidden "sharedwith" items and hands the rows to the adapter on the main
	 * thread.
	 */
	private void populateSharedWithYou(Section section) {
		List<FeedItem> notifications = section.items;
		final List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
		User user = FlipboardManager.getInstance().getUser();

		for (FeedItem feedItem : notifications) {
			if (user.shouldHide(feedItem)) {
				continue;
			}

			NotificationItem item = NotificationItem.fromFeedItem(feedItem);
			if (feedItem.getNotificationType().equals("sharedwith")) {
				notificationItems.add(item);
			}
		}

		// The see-all row is added only when at least one shared item exists, so an empty list
		// stays empty and the empty view can show. Two shared items give three rows.
		if (notificationItems.size() > 0) {
			notificationItems.add(new NotificationItem(
				NotificationItem.TYPE_SEE_ALL_SHARED, null));
		}

		FlipboardManager.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				adapter.setItems(notificationItems);
			}
		});
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final NotificationItem notificationItem = adapter.getNotificationItem(position);
		final User user = FlipboardManager.getInstance().getUser();
		// The see-all row looks up the section by a fixed remote id and creates and adds it when
		// the user lacks it. needsUpdate is cleared before the section opens inline.
		if (notificationItem.type == NotificationItem.TYPE_SEE_ALL_SHARED) {
			if (activity != null) {
				String remoteId = "auth/flipboard/curator/magazine/sharedwithyou";
				Section sharedWithYou = user.getSectionById(remoteId);
				if (sharedWithYou == null) {
					sharedWithYou = new Section(remoteId, null, "", "flipboard", null, false);
					user.addSection(sharedWithYou);
				}
				sharedWithYou.needsUpdate = false;
				SectionNavigator.forSection(sharedWithYou).openSectionInline(activity, "notification_list");
			}
		} else if (notificationItem.type == NotificationItem.TYPE_NOTIFICATION) {
			final FeedItem feedItem = notificationItem.feedItem;
			adapter.markReadUntil(feedItem.getDateCreated());
			String type = feedItem.getNotificationType();
			// Follow items, and items with no referred-by items, open their first section link, if
			// one exists; otherwise nothing happens.
			if (type.equals("follow") || feedItem.getReferredByItems() == null
				|| feedItem.getReferredByItems().isEmpty()) {
				if (feedItem.getSectionLinks() != null && !feedItem.getSectionLinks().isEmpty()) {
					SectionNavigator.forSectionLink(feedItem.getSectionLinks().get(0)).openSectionInline(activity, "notification_list");
				}
			} else {
				// The first referred item opens only while the activity is active.
				if (activity != null && activity.isActive) {
					ActivityUtils.openItem(activity, section,
						feedItem.getReferredByItems().get(0),
						"notification_list", false, feedItem.getAuthorDisplayName());
				}
			}
		}
	}

	/**
	 * Static and reads no instance state; it records an enter event for this tab.
	 */
	public final static void trackSharedWithYouView() {
		UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
			.set(UsageEvent.CommonEventData.type, "notification_shared_with_you").submit();
	}

	public final void onPause() {
		// Detaches only while a load is pending, so a repeated call is harmless.
		if (section != null && loading) {
			section.removeObserver(this);
			loading = false;
		}
	}

	/**
	 * Without a notifications section there is nothing to refresh, and the spinner is stopped. The
	 * observer is registered before the update starts, so the update's messages reach it.
	 */
	final void refresh() {
		if (section == null) {
			swipeRefresh.setRefreshing(false);
			return;
		}
		section.addObserver(this);
		this.loading = true;

		FeedUpdater.refreshSection(section, ConfigManager.getConfig().NotificationFetchLimitOverride);
	}

	@Override
	public final void onRefresh() {
		refresh();
	}


}
