/*
 * Builds a notifications header that hosts two swipeable sub-tabs and passes lifecycle calls on to
 * the two list controllers held by its adapter. In that adapter, pager position 0 is the recent
 * list and position 1 is the shared-with-you list. The constructor inflates the layout into a
 * FrameLayout and registers an account observer with the manager, and onDestroy removes that
 * observer. setTitle and reset switch the adapter's active state on and off. When an
 * account-created message arrives, both lists are refreshed on the main thread and their
 * find-friends buttons are hidden.
 */
package flipboard.gui.notifications;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.HeaderView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.NotificationObserver;
import flipboard.util.ActivityUtils;

public final class NotificationsSubTabsController implements HeaderView {

	/**
	 * Created at field initialisation, so it already exists when the constructor registers it and
	 * when onDestroy removes it.
	 */
	private AccountCreatedObserver accountObserver = new AccountCreatedObserver();
	/**
	 * Assigned inside createView, which the constructor calls, so it is set once construction
	 * finishes.
	 */
	NotificationsSubTabsAdapter subTabAdapter;
	final FlipboardActivity activity;
	FrameLayout container;
	private final boolean showTitle;
	private final boolean startOnSecondTab;

	public NotificationsSubTabsController(FlipboardActivity activity) {
		this.activity = activity;

		// Both flags must be assigned before createView runs below, because it reads them;
		// otherwise it would see their default false.
		this.showTitle = true;
		this.container = new FrameLayout(activity);
		this.startOnSecondTab = false;
		// Inflated with the container as parent only for layout params, then added to it
		// explicitly.
		this.container.addView(createView(activity.getLayoutInflater(), container));
		FlipboardManager.getInstance().addObserver(accountObserver);

	}

	@Override
	public final View getView() {
		return container;
	}

	@Override
	public final void setTitle(String title) {
		// The title string is not used; this call only marks the adapter active.
		subTabAdapter.setActive(true);
	}

	@Override
	public final void reset() {
		subTabAdapter.setActive(false);
	}

	public final void scrollToTop() {
		NotificationsSubTabsAdapter adapter = this.subTabAdapter;
		// Only positions 0 and 1 scroll their list back to the first row; any other position does
		// nothing.
		switch (adapter.currentPosition) {
			case 0:
				adapter.recentController.listView.smoothScrollToPosition(0);
				break;
			case 1:
				adapter.sharedController.listView.smoothScrollToPosition(0);
				break;
			default:
				break;
		}
	}

	final View createView(final LayoutInflater inflater, ViewGroup parent) {
		View result = inflater.inflate(R.layout.notifications_sub_tabs, parent, false);
		ViewPager pager = (ViewPager) result.findViewById(R.id.notification_sub_tab_pager);
		SlidingTabLayout subTabs = (SlidingTabLayout) result.findViewById(R.id.notification_sub_sliding_tabs);
		View titleView = result.findViewById(R.id.notification_sub_tab_title);

		subTabAdapter = new NotificationsSubTabsAdapter(activity);
		pager.setAdapter(subTabAdapter);

		if (!showTitle) {
			titleView.setVisibility(View.GONE);
		}

		subTabs.setViewPager(1, pager, subTabAdapter);
		subTabs.setSelectedIndicatorColors(ContextCompat.getColor(activity, R.color.brand_red));

		result.findViewById(R.id.notification_sub_tab_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtils.openSettings(inflater.getContext(), 1, null);
			}
		});

		result.findViewById(R.id.notification_refresh_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This button refreshes only the recent list, whichever tab is showing.
				subTabAdapter.recentController.refresh();
			}
		});

		if (startOnSecondTab) {
			// Passing false jumps to the second tab without a scroll animation.
			pager.setCurrentItem(1, false);
		}
		return result;
	}

	public final void onResume() {
		// Each list is refreshed only if it has a section.
		NotificationsSubTabsAdapter adapter = this.subTabAdapter;
		RecentNotificationsController recent = adapter.recentController;
		if (recent.section != null) {
			recent.refresh();
		}
		SharedWithYouController shared = adapter.sharedController;
		if (shared.section != null) {
			shared.refresh();
		}
	}

	public final void onDestroy() {
		// The observer is removed even when no adapter exists; each list then drops its own
		// section observer if a load is pending.
		FlipboardManager.getInstance().removeObserver(accountObserver);
		if (subTabAdapter != null) {
			NotificationsSubTabsAdapter adapter = this.subTabAdapter;
			adapter.recentController.onPause();
			adapter.sharedController.onPause();
		}
	}

	final class AccountCreatedObserver implements NotificationObserver {
		@Override
		public final void onNotification(Object source, Object update, Object arg) {
			// The update is cast to the manager's message enum, and only the account-created
			// message is acted on.
			if ((FlipboardManager.SectionsAndAccountMessage) update == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
				// The view changes below are posted through runOnMainThread rather than run on the
				// notifying thread.
				FlipboardManager.getInstance().runOnMainThread(new Runnable() {
					@Override
					public final void run() {
						onResume();
						subTabAdapter.recentController.getRootView().findViewById(R.id.find_friends_button).setVisibility(View.GONE);
						subTabAdapter.sharedController.getRootView().findViewById(R.id.find_friends_button).setVisibility(View.GONE);
					}
				});
			}
		}
	}

}
