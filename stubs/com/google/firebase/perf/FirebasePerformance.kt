// Stand-in for the Firebase Performance SDK: creates in-memory traces, sends nothing.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

object FirebasePerformance {

    /** Creates a trace with the given name and starts it. */
    @JvmStatic
    fun startTrace(traceName: String): Trace {
        return Trace(traceName).also { it.start() }
    }
}
