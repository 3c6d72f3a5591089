// Stand-in for a Firebase Performance trace: records its times, attributes and counters in memory.
package com.google.firebase.perf.metrics

class Trace internal constructor(val name: String) {
    private val attributes = LinkedHashMap<String, String>()
    private val counters = LinkedHashMap<String, Long>()

    /** System.nanoTime() at start and stop; 0 while not reached. */
    var startTimeNanos: Long = 0L
        private set
    var stopTimeNanos: Long = 0L
        private set

    val isStarted: Boolean
        get() = startTimeNanos != 0L

    val isStopped: Boolean
        get() = stopTimeNanos != 0L

    /** Starts the trace once; a second start is ignored. */
    @Synchronized
    fun start() {
        if (!isStarted) {
            startTimeNanos = System.nanoTime()
        }
    }

    /** Stops a started trace once; later calls are ignored, as are attributes and counters after it. */
    @Synchronized
    fun stop() {
        if (isStarted && !isStopped) {
            stopTimeNanos = System.nanoTime()
        }
    }

    @Synchronized
    fun putAttribute(attribute: String, value: String) {
        if (!isStopped) {
            attributes[attribute] = value
        }
    }

    @Synchronized
    fun getAttribute(attribute: String): String? = attributes[attribute]

    @Synchronized
    fun getAttributes(): Map<String, String> = LinkedHashMap(attributes)

    @Synchronized
    fun incrementCounter(counterName: String) {
        if (!isStopped) {
            counters[counterName] = (counters[counterName] ?: 0L) + 1L
        }
    }

    @Synchronized
    fun getLongMetric(metricName: String): Long = counters[metricName] ?: 0L
}
