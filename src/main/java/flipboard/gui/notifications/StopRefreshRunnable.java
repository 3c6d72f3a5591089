/*
 * Stops the recent-notifications pull-to-refresh spinner when run; that controller posts it to the
 * main thread after an update ends.
 */
package flipboard.gui.notifications;

final class StopRefreshRunnable implements Runnable {
	final RecentNotificationsController controller;

	StopRefreshRunnable(RecentNotificationsController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.swipeRefresh.setRefreshing(false);
	}
}
