package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.`a_2$16`
import com.adjust.sdk.`a_2$6`
import com.adjust.sdk.b

class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    /**
     * Only resume and pause do work, and they mirror each other: resume sets the handler flag
     * false and pause sets it true, each before queuing a task.
     */
    override fun onActivityResumed(activity: Activity) {
        val adjustReferenceCounter = b.a()

        if (adjustReferenceCounter.a()) {
            val handler = adjustReferenceCounter.c
            handler.f.c = false
            handler.a.a(`a_2$6`(handler))
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val adjustReferenceCounter = b.a()

        if (adjustReferenceCounter.a()) {
            val handler = adjustReferenceCounter.c
            handler.f.c = true
            handler.a.a(`a_2$16`(handler))
        }
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
