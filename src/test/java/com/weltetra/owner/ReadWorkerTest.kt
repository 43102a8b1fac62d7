/*
 * Drives ReadWorker.readAll and its work scheduling against a local Website, using the
 * PlayedWebView shadow, whose probe answers are fed in by the test. readAll runs on GlobalScope
 * while the test thread pumps the main looper: for each connected source it waits for the page to
 * load, lets the five-second settle pass, then answers through the HS bridge. Assertions then
 * check what readAll returned, the notifications it posted, the recent list, what the website
 * received and the state of the work.
 */
package com.weltetra.owner

import androidx.work.WorkInfo
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedWebView::class])
class ReadWorkerTest {
    private val app = Host.app

    @Before fun start() { Host.start() }

    /**
     * Builds a probe answer; for example, ok(2, b1) gives
     * {"state":"ok","items":[b1],"counts":{"messages":2}}.
     */
    private fun ok(messages: Int, vararg items: String) =
        """{"state":"ok","items":[${items.joinToString(",")}],"counts":{"messages":$messages}}"""

    /** One readAll, with the page of each connected source answering in turn. */
    private fun readAll(vararg answers: String): Int {
        val r = GlobalScope.async { ReadWorker.readAll(app) }
        for (a in answers) {
            // last is cleared before each wait, so the wait catches the next source's page and not
            // the one just answered.
            PlayedWebView.last = null
            Host.until("a source's page") { PlayedWebView.last != null }
            // Five seconds is when the probe runs, as ReaderEngineTest shows; answering earlier
            // would reach a bridge that is not yet waiting.
            Host.idle(5)
            PlayedWebView.answer(PlayedWebView.last!!, a)
        }
        Host.until("readAll") { r.isCompleted }
        return r.getCompleted()
    }

    private fun titles() = Host.notifications().map { Host.title(it)!! }.sorted()

    @Test fun newBookingsAndCancellationsAlertOnceAndAreReported() {
        val b1 = """{"id":"b1","kind":"new","guest":"Ravi"}"""
        val b3 = """{"id":"b3","kind":"new","guest":null}"""
        val b2 = """{"id":"b2","kind":"new","guest":"Asha","checkIn":"2027-01-12","checkOut":"2027-01-14","amount":12500}"""
        val c1 = """{"id":"b1","kind":"cancel","guest":"Ravi"}"""
        Website().use { site ->
            Ota.pair(app, "localhost", site.code)
            Ota.setConnected(app, "booking", true)
            // The first read of a source returns 0 and alerts nothing, yet both of its items go
            // into the recent list.
            assertEquals(0, readAll(ok(0, b1, b3)))
            assertTrue(titles().isEmpty())
            assertEquals(2, Ota.recent(app).length())
            // The added booking and the cancellation of b1 count 2, and reading the same items
            // again counts 0.
            assertEquals(2, readAll(ok(0, b1, b3, b2, c1)))
            assertEquals(0, readAll(ok(0, b1, b3, b2, c1)))
            Host.until("the report") { site.said.size == 3 }
            // Each read reported to the website, three in all, and the last report lists the
            // unconnected source as off beside the connected one's ok state.
            assertTrue(site.said.last().contains("\"airbnb\":{\"state\":\"off\"}"))
            assertTrue(site.said.last().contains("\"booking\":{\"state\":\"ok\""))
        }
        val n = Host.notifications()
        assertEquals(listOf("🛏️ New booking on Booking.com", "❌ Cancelled on Booking.com").sorted(), titles())
        // The body of the booking alert joins the guest, the stay and the amount with a currency
        // sign and thousands separators.
        assertEquals("Asha · 12 Jan to 14 Jan · ₹12,500",
            n.first { Host.title(it)!!.startsWith("🛏️") }.extras.getString("android.text"))
        assertEquals(SitesActivity::class.java.name, shadowOf(n[0].contentIntent).savedIntent.component!!.className)
        assertEquals(4, Ota.recent(app).length())
    }

    @Test fun moreMessagesAndALostLoginAlertOnce() {
        Site.set(app, "localhost")
        Ota.setConnected(app, "booking", true)
        val b1 = """{"id":"b1","kind":"new"}"""
        Website().use {
            // Going from 2 to 3 unread messages alerts once, with the new count.
            readAll(ok(2, b1)); readAll(ok(3, b1))
            assertEquals(listOf("✉️ 3 unread guest messages on Booking.com"), titles())
            // A drop to one message alerts nothing, and two login answers in a row give a single
            // login alert.
            readAll(ok(1, b1))
            readAll("""{"state":"login"}"""); readAll("""{"state":"login"}""")
        }
        assertEquals(listOf("✉️ 3 unread guest messages on Booking.com", "🔑 Log in to Booking.com again").sorted(), titles())
    }

    @Test fun aWebsiteThatForgotThePhoneStopsTheReading() {
        Site.set(app, "localhost")
        // Unpaired, readAll reads nothing and leaves lastRun at 0.
        assertEquals(0, readAll())
        assertEquals(0L, Ota.lastRun(app))
        Website().use { Ota.pair(app, "localhost", it.code) }
        ReadWorker.schedule(app)
        // A freshly started website does not know the token from the earlier pairing, so a read
        // clears the token, cancels the periodic work and posts a disconnected alert.
        Website().use { readAll() }
        assertNull(Ota.token(app))
        assertEquals(listOf(WorkInfo.State.CANCELLED), Host.work("ota-read"))
        assertEquals(listOf("📲 Booking sites disconnected"), titles())
    }

    @Test fun theWorkerReadsNothingUnpairedAndIsScheduledAndStopped() {
        Host.start(online = true)
        ReadWorker.now(app)
        // A read-now run with no token still ends SUCCEEDED and reads nothing.
        Host.until("the read now") { Host.work("ota-read-now") == listOf(WorkInfo.State.SUCCEEDED) }
        assertEquals(0L, Ota.lastRun(app))
        ReadWorker.schedule(app); ReadWorker.now(app)
        assertTrue(WorkInfo.State.CANCELLED !in Host.work("ota-read") + Host.work("ota-read-now"))
        ReadWorker.stop(app)
        // stop cancels both the periodic work and the one-off work.
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), Host.work("ota-read") + Host.work("ota-read-now"))
    }
}
