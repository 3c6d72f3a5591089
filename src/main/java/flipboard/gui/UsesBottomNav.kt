package flipboard.gui

/** Whether the home screen shows the bottom navigation (see [BottomNavFlag]). */
val UsesBottomNav: Boolean
    get() = BottomNavFlag.isBottomNavEnabled
