/*
 * Shows the user's notifications section, minus "sharedwith" items, as a pull-to-refresh list and
 * opens the target of a tapped entry. refresh attaches this controller as an observer of the
 * section and starts a FeedUpdater refresh. onNotification then receives the section's update
 * messages, hands any new items to the manager, rebuilds the rows and stops the spinner. It
 * detaches only once the section reports end of feed. onResume marks the tab visible; once an
 * update has also brought new items, tracked and system notifications are cleared. onPause
 * detaches the observer while a load is pending.
 */
package flipboard.gui.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.notifications.NotificationTracker;
import flipboard.service.ConfigManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.NotificationObserver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtils;
import flipboard.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public final class RecentNotificationsController implements
	SwipeRefreshLayout.OnRefreshListener,  AdapterView.OnItemClickListener, NotificationObserver {

	private final View rootView;
	private NotificationsAdapter adapter;
	final ListView listView;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Null when the user has no notifications section; in that case no adapter or click listener
	 * is installed.
	 */
	Section section;
	/**
	 * True from refresh until the observer is detached, either at end of feed or in onPause.
	 */
	private boolean loading = false;
	private boolean visible = false;
	/**
	 * Set only when an update brings new items; together with visible it gates clearing
	 * notifications.
	 */
	private boolean hasLoaded = false;
	private final FlipboardActivity activity;

	@Override
	public final void onNotification(Object source, Object m, Object arg) {
		// The source is the Section that sent the message; this local shadows the field.
		Section section = (Section) source;
		Section.Message message = (Section.Message) m;

		// An update counts as finished on END_UPDATE, EXCEPTION or RELOGIN.
		boolean updateFinished = (message == Section.Message.END_UPDATE
			|| message == Section.Message.EXCEPTION || message == Section.Message.RELOGIN);

		// While more pages may follow, the observer stays attached and loading stays true.
		if (updateFinished && section.endOfFeed) {
			section.removeObserver(this);
			this.loading = false;
		}

		if (message == Section.Message.END_UPDATE) {
			List<FeedItem> results = section.getNewItems();
			if (!results.isEmpty()) {
				FlipboardManager.getInstance().handleNewNotifications(section, results);
				FlipboardManager.getInstance().getUser().updateUnreadState();
				hasLoaded = true;
				// Runs after hasLoaded is set, so the system notifications are cleared only if the
				// tab is also visible.
				clearNotificationIfSeen();
			}

			populateNotifications(section);

			// Stop refreshing spinner
			if (swipeRefresh.isRefreshing()) {
				// The spinner is stopped through a runnable posted to the main thread.
				FlipboardManager.getInstance().runOnMainThread(new StopRefreshRunnable(this));
			}
		}

	}

	public RecentNotificationsController(FlipboardActivity activity) {
		this.activity = activity;
		FlipboardManager flipboardManager = FlipboardManager.getInstance();
		this.rootView = activity.getLayoutInflater().inflate(R.layout.notifications_fragment_layout, null, false);
		this.listView = (ListView) rootView.findViewById(R.id.notifications_list);
		this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		View emptyView = rootView.findViewById(R.id.empty_view);
		rootView.findViewById(R.id.find_friends_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				ActivityUtils.openFindFriends(activity, FlipboardManager.getInstance().getUser().uid,
					"notification");
			}
		});

		this.swipeRefresh.setEnabled(true);
		this.swipeRefresh.setOnRefreshListener(this);
		this.swipeRefresh.setColorSchemeResources(R.color.brand_red);

		this.section = flipboardManager.getUser().getNotificationsSection();
		if (section != null) {
			adapter = new NotificationsAdapter(activity);
			populateNotifications(section);
			this.listView.setAdapter(adapter);
			this.listView.setOnItemClickListener(this);
			this.listView.setEmptyView(emptyView);
		}
	}

	public final View getRootView() {
		return this.rootView;
	}

	/**
	 * Skips hidden items and "sharedwith" items, then appends a loading row when the feed has more
	 * pages and the manager reports it is available. For example, follow, sharedwith and addedPost
	 * items with more pages to come give follow, addedPost and a loading row. The rows are handed
	 * to the adapter on the main thread.
	 */
	private void populateNotifications(Section section) {
		List<FeedItem> notifications = section.items;
		final List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
		User user = FlipboardManager.getInstance().getUser();

		for (FeedItem feedItem : notifications) {
			if (user.shouldHide(feedItem)) {
				continue;
			}

			NotificationItem item = NotificationItem.fromFeedItem(feedItem);
			if (!feedItem.getNotificationType().equals("sharedwith")) {
				notificationItems.add(item);
			}
		}

		if (!section.endOfFeed && FlipboardManager.getInstance().getStatus().isAvailable()) {
			notificationItems.add(new NotificationItem(NotificationItem.TYPE_LOADING, null));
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
		// Only notification rows react; a tap on the loading row does nothing.
		if (notificationItem.type == NotificationItem.TYPE_NOTIFICATION) {
			// Marks every entry up to this item's creation date as read.
			adapter.markReadUntil(notificationItem.feedItem.getDateCreated());
			final FeedItem feedItem = notificationItem.feedItem;
			String type = feedItem.getNotificationType();
			// Follow items, and items with no referred-by items, open their first section link
			// inline, or else the action URL; a failure to parse or handle the URL is reported
			// together with the URL.
			if (type.equals("follow") || feedItem.getReferredByItems() == null
				|| feedItem.getReferredByItems().isEmpty()) {
				if (feedItem.getSectionLinks() != null && !feedItem.getSectionLinks().isEmpty()) {
					SectionNavigator.forSectionLink(feedItem.getSectionLinks().get(0)).openSectionInline(activity, "notification_list");
				} else if (feedItem.getActionURL() != null) {
					try {
						Uri uri = Uri.parse(feedItem.getActionURL());
						FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null);
					} catch (Exception e) {
						ErrorReporter.report(e, feedItem.getActionURL());
					}
				}
			} else if (activity != null && activity.isActive) {
				// The magazine link is preferred, with the community link as fallback.
				FeedSectionLink sectionLink = feedItem.getMagazineSectionLink();
				if (sectionLink == null) {
					sectionLink = feedItem.getCommunitySectionLink();
				}

				// Opens the section inline, then, for an ungrouped item, opens the first referred
				// item inside that section 500 ms later.
				if (type.equals("addedPost")
					&& sectionLink != null && notificationItem.feedItem.hasReferredByItems()) {
					SectionNavigator.forSectionLink(sectionLink).openSectionInline(activity, "notification_list");

					if (!feedItem.getGrouped()) {
						final FeedSectionLink finalSectionLink = sectionLink;
						FlipboardManager.getInstance().postDelayed(500, new Runnable() {
							@Override
							public void run() {
								User user = FlipboardManager.getInstance().getUser();
								Section linkedSection = user.getSection(finalSectionLink);
								Context context = activity;
								FeedItem referredItem = notificationItem.feedItem.getReferredByItems().get(0);
								Intent intent = ActivityUtils.createItemIntent(context, referredItem.getId(), linkedSection.getRemoteId(),
									ActivityUtils.getLoadState(context, referredItem), "notification_list");
								ActivityUtils.prepareItem(referredItem, linkedSection);
								context.startActivity(intent);
							}
						});
					}
				} else if ((type.equals("addedPost") || type.equals("acceptedYourInvite"))
					&& sectionLink != null) { SectionNavigator.forSectionLink(sectionLink).openSection(activity, "notification_list");
				} else {
					// Every other case opens the first referred item within the notifications
					// section.
					ActivityUtils.openItem(activity, section, feedItem.getReferredByItems().get(0), "notification_list", false, feedItem.getAuthorDisplayName());
				}
			}
		}
	}

	public final void onResume() {
		visible = true;
		clearNotificationIfSeen();
		UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
			.set(UsageEvent.CommonEventData.type, "notification_recent").submit();
	}

	/**
	 * Treats the first item as the newest one and marks everything up to its date as read; an
	 * empty or missing section does nothing.
	 */
	public final void markLatestRead() {
		if (section != null && section.items.size() > 0) {
			adapter.markReadUntil(section.items.get(0).getDateCreated());
		}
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

	private void clearNotificationIfSeen() {
		// Clears the tracker and cancels all of the app's posted system notifications, but only
		// once the tab is visible and an update has brought new items.
		if (visible && hasLoaded) {
			Context context = this.activity;
			NotificationTracker.getInstance().clearAll();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
	}

	@Override
	public final void onRefresh() {
		// Called by the swipe gesture; it goes through the same path as the refresh button.
		refresh();
	}
}
