package flipboard.app.flipping

import flipboard.toolbox.messaging.MessageBus
import rx.Observable

/**
 * The flips of the app's flip views: flip views post when a flip starts and ends, others listen
 * (e.g. to hold an ad back while the user flips).
 */
object FlipUtil {
    enum class Message {
        FLIP_STARTED,
        FLIP_FINISHED
    }

    /** One flip event: what happened, and the page index the flip starts from. */
    class FlipEvent(message: Message, @JvmField val pageIndex: Int) : MessageBus.Message<Message>(message)

    private val bus = MessageBus<FlipEvent, Message>()

    @JvmStatic
    fun flipEvents(): Observable<FlipEvent> = bus.events()

    @JvmStatic
    fun post(message: Message, pageIndex: Int) {
        bus.post(FlipEvent(message, pageIndex))
    }
}
