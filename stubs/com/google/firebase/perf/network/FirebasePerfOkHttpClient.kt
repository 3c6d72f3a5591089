// Stand-in for the Firebase Performance OkHttp wrapper: runs the call as it is, measures nothing.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response
import java.io.IOException

object FirebasePerfOkHttpClient {

    @JvmStatic
    @Throws(IOException::class)
    fun execute(call: Call): Response = call.execute()
}
