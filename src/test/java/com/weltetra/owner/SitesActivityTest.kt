/*
 * Robolectric tests that drive SitesActivity through consent, pairing with a local Website, the
 * per-source cards, and log in, log out, read now and disconnect. Host.start() runs before each
 * test, and each test builds a fresh activity with launch(). Widgets are found by walking the
 * whole view tree from the window's decor view, and buttons are pressed by their exact label.
 * State is seeded and checked through Ota calls on the shared Host.app.
 */
package com.weltetra.owner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SitesActivityTest {
    private val app = Host.app

    @Before fun start() { Host.start() }

    private fun launch() = Robolectric.buildActivity(SitesActivity::class.java).setup().get()

    /**
     * Depth-first walk: each view comes before its children's subtrees, and a leaf gives a
     * one-item list.
     */
    private fun views(v: View): List<View> = listOf(v) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun views(a: Activity) = views(a.window.decorView)
    private fun texts(a: Activity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Picks the nth button whose text equals label exactly, and throws if fewer than nth+1 buttons
     * match.
     */
    private fun press(a: Activity, label: String, nth: Int = 0) =
        views(a).filterIsInstance<Button>().filter { it.text == label }[nth].performClick()

    /** A paired phone with the website's readers. */
    private fun paired(site: Website) {
        Ota.pair(app, "localhost", site.code)
        Ota.fetchReaders(app)
    }

    @Test fun consentThenPairing() {
        var a = launch()
        assertTrue(texts(a).any { it.startsWith("Once connected, this phone reads the booking sites") })
        press(a, "I agree")
        assertTrue(Ota.consented(app))
        // With no site saved, agreeing starts MainActivity with ACTION_CHANGE rather than moving
        // on to pairing.
        assertEquals(MainActivity.ACTION_CHANGE, shadowOf(a).nextStartedActivity.action)   // no site saved yet
        Site.set(app, "localhost")
        Website().use { site ->
            a = launch()
            val code = views(a).filterIsInstance<EditText>().single()
            // The bad code "x" is sent first, so the error text is checked before the real code
            // pairs.
            code.setText("x"); press(a, "Connect")
            Host.until("the website's error") { texts(a).any { it.startsWith("That code is not right") } }
            code.setText(site.code); press(a, "Connect")
            Host.until("the paired screen") { "Lakeview Homestay" in texts(a) && "Booking.com" in texts(a) }
        }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), Host.work("ota-read"))
        assertTrue("Sites last read: not yet" in texts(a))
    }

    @Test fun cardsShowEachSourcesState() {
        // The site offers version 2.3 while it is open, so checkUpdate sees it before the block
        // closes the site.
        Website("5", "2.3", "https://lakeview.example/app-2.3.apk").use { paired(it); Ota.checkUpdate(app) }
        for (id in listOf("airbnb", "mmt", "agoda")) Ota.setConnected(app, id, true)
        Ota.setState(app, "airbnb", JSONObject().put("state", "ok").put("found", 2).put("messages", 1))
        Ota.setState(app, "mmt", JSONObject().put("state", "login"))
        Ota.setState(app, "agoda", JSONObject().put("state", "broken").put("note", "the site changed"))
        Ota.addRecent(app, listOf(JSONObject().put("id", "b2").put("kind", "new").put("srcName", "Booking.com")
            .put("guest", "Asha").put("checkIn", "2027-01-12").put("checkOut", "2027-01-14")))
        val a = launch()
        // The card text is built from the stored state: found 2 and messages 1 show as "ok · 2
        // bookings · 1 unread", and check-in 2027-01-12 shows as "12 Jan".
        for (t in listOf("not connected", "ok · 2 bookings · 1 unread", "log in again", "the site changed",
                "Booking.com · new · Asha · 12 Jan to 14 Jan")) assertTrue(t, t in texts(a))
        // There are three Log out buttons, one for each of airbnb, mmt and agoda marked connected
        // above.
        assertEquals(3, views(a).filterIsInstance<Button>().count { it.text == "Log out" })
        press(a, "Get version 2.3")
        assertEquals("https://lakeview.example/app-2.3.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun logInLogOutReadNowAndDisconnect() {
        Website().use { site ->
            paired(site)
            val a = launch()
            press(a, "Read now")
            assertEquals(listOf(WorkInfo.State.ENQUEUED), Host.work("ota-read-now"))
            press(a, "Log in")
            val web = views(a).filterIsInstance<WebView>().single()
            assertEquals("https://account.booking.com/sign-in", shadowOf(web).lastLoadedUrl)
            assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
            press(a, "Done")
            assertTrue("booking" in Ota.connected(app))
            // The check uses membership rather than equality, because the earlier Read now already
            // queued one entry.
            assertTrue(WorkInfo.State.ENQUEUED in Host.work("ota-read-now"))
            assertTrue("Booking.com" in texts(a))
            press(a, "Log out")
            assertFalse("booking" in Ota.connected(app))
            assertTrue("not connected" in texts(a))
            // The token is saved before Disconnect so the test can then show the website rejects
            // it with 401.
            val token = Ota.token(app)
            press(a, "Disconnect")
            Host.until("the consent screen") { texts(a).any { it.startsWith("Once connected") } }
            assertEquals(401, Ota.http("POST", Ota.base("localhost") + "/ota/report", "{}", token)!!.first)
            // Every read-now entry, including both queued earlier, must end up cancelled.
            assertTrue(Host.work("ota-read-now").all { it == WorkInfo.State.CANCELLED })
        }
    }
}
