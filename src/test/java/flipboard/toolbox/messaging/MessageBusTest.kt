/*
 * Checks that a kind-filtered stream of the bus delivers only messages of that kind.
 */
package flipboard.toolbox.messaging

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageBusTest {
    enum class Kind { ADDED, REMOVED }

    class Event(kind: Kind, val name: String) : MessageBus.Message<Kind>(kind)

    @Test
    fun eventsForPassesOnlyTheNamedMessages() {
        val bus = MessageBus<Event, Kind>()
        val seen = mutableListOf<String>()
        /**
         * Subscribed to REMOVED only, so posting ADDED "a" must leave seen untouched.
         */
        bus.eventsFor(Kind.REMOVED).subscribe { seen += it.name }
        bus.post(Event(Kind.ADDED, "a"))
        bus.post(Event(Kind.REMOVED, "b"))
        assertEquals(listOf("b"), seen)
    }
}
