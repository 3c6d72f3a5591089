/*
 * Builds a native ad measurement session on a plain View after core initialization, then checks
 * what the session handed to the measurement SDK and how its calls behave around start and finish.
 * Each session call returns Unit when the SDK accepted it and null when the call was refused. The
 * asserts therefore read return values rather than catching exceptions.
 */
package flipboard.ads

import android.view.View
import flipboard.app.CoreInitializer
import flipboard.model.VendorVerification
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 29, OMID: a native ad's measurement session, made with the ad's verification scripts; misuse is reported, never thrown. */
@RunWith(RobolectricTestRunner::class)
class OmidSessionTest {
    @Test
    fun nativeAdSessionMeasuresTheAdView() {
        TestServer.start()
        val context = RuntimeEnvironment.getApplication()
        CoreInitializer.initialize(context)
        assertTrue(OmidHelper.isActivated)

        val adView = View(context)
        val closeButton = View(context)
        // Of the four verifications, only the two with a usable URL become script resources, in
        // their given order. The malformed URL and the null one are dropped.
        val session = NativeAdSession.create(adView, context, listOf(
            VendorVerification(null, "https://verify.example/a.js", "vendor-a", "p=1"),
            VendorVerification(null, "https://verify.example/b.js", "vendor-b", null),
            VendorVerification(null, "not a url", "vendor-c", null),
            VendorVerification(null, null, "vendor-d", null)))!!
        val omid = session.adSession
        assertSame(adView, omid.adView)
        assertEquals(listOf("vendor-a", "vendor-b"), omid.context.verificationScriptResources.map { it.vendorKey })
        assertTrue(omid.context.omidJsScriptContent!!.contains("omidGlobal"))

        // events before the session starts are refused by the SDK: reported, and null
        assertNull(session.notifyLoaded())
        // registerView before start is accepted, and the view later appears among the friendly
        // obstructions.
        assertEquals(Unit, session.registerView(closeButton))
        assertEquals(Unit, session.start())
        assertEquals(Unit, session.notifyLoaded())
        assertEquals(Unit, session.impression())
        assertEquals(listOf(closeButton), omid.friendlyObstructions)
        assertEquals(Unit, session.finish())
        // After finish the session refuses further events, so impression returns null.
        assertNull(session.impression())
    }
}
