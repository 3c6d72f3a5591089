package flipboard.event

/**
 * The app-wide bus for user sign-in state changes.
 */
class UserEventBus private constructor() : EventBus<UserStateEvent>() {
    companion object {
        private val shared = UserEventBus()

        @JvmStatic
        fun getInstance(): UserEventBus = shared
    }
}
