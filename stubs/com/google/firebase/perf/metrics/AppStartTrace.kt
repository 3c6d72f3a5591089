// Stand-in for the Firebase Performance app-start hooks: records when each activity was created, started and resumed.
package com.google.firebase.perf.metrics

import android.os.SystemClock

object AppStartTrace {

    /** Times (SystemClock.uptimeMillis) of one activity's latest onCreate, onStart and onResume; 0 while not reached. */
    class ActivityTimes {
        @Volatile var onCreateTime: Long = 0L
        @Volatile var onStartTime: Long = 0L
        @Volatile var onResumeTime: Long = 0L
    }

    private val times = HashMap<String, ActivityTimes>()

    private fun timesOf(activityName: String): ActivityTimes =
            synchronized(times) { times.getOrPut(activityName) { ActivityTimes() } }

    @JvmStatic
    fun setLauncherActivityOnCreateTime(activityName: String) {
        timesOf(activityName).onCreateTime = SystemClock.uptimeMillis()
    }

    @JvmStatic
    fun setLauncherActivityOnStartTime(activityName: String) {
        timesOf(activityName).onStartTime = SystemClock.uptimeMillis()
    }

    @JvmStatic
    fun setLauncherActivityOnResumeTime(activityName: String) {
        timesOf(activityName).onResumeTime = SystemClock.uptimeMillis()
    }

    /** The recorded times of an activity, or null when none were recorded. */
    @JvmStatic
    fun timesFor(activityName: String): ActivityTimes? = synchronized(times) { times[activityName] }
}
