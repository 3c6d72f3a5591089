/*
 * Runs a two-page ViewPager whose views come from long-lived controllers rather than inflation, so
 * instantiateItem only attaches them and destroyItem only detaches them. The active flag and
 * currentPosition together decide when a page counts as shown. Both setActive(true) and a page
 * change while active go through onPageShown.
 */
package flipboard.gui.notifications;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;

/**
 * The two pages of the notifications tab: recent notifications, then shared with you. While the tab
 * is active, showing a page tells its list it is seen; leaving the tab marks the recent list read.
 */
final class NotificationsSubTabsAdapter extends PagerAdapter {

	final RecentNotificationsController recentController;
	final SharedWithYouController sharedController;
	/** The page the pager shows, 0 or 1. */
	int currentPosition = 0;
	private boolean active = false;
	private final FlipboardActivity activity;

	NotificationsSubTabsAdapter(FlipboardActivity activity) {
		this.activity = activity;
		this.recentController = new RecentNotificationsController(activity);
		this.sharedController = new SharedWithYouController(activity);
	}

	void setActive(boolean active) {
		// Only transitions act, so repeating the same value does nothing. Leaving the tab marks
		// the recent list read even when the shared page was showing.
		if (active && !this.active) {
			this.active = true;
			onPageShown();
		} else if (!active && this.active) {
			this.active = false;
			recentController.markLatestRead();
		}
	}

	private void onPageShown() {
		if (currentPosition == 0) {
			recentController.onResume();
		} else {
			SharedWithYouController.trackSharedWithYouView();
		}
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = position == 0 ? recentController.getRootView() : sharedController.getRootView();
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(position == 0 ? R.string.notifications_recent_tab : R.string.notifications_shared_with_you_tab);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager can call this repeatedly for the same page, so only a changed position counts.
		// Page 0 at start matches the initial currentPosition, so setActive reports it instead.
		if (position != currentPosition) {
			currentPosition = position;
			if (active) {
				onPageShown();
			}
		}
	}
}
