/*
 * Tests ReaderEngine.read for one source in a single WebView driven by the PlayedWebView shadow.
 * The probe runs five seconds after a page loads, prefixed with a window.__HS object carrying the
 * source, page step and mode. An answer through the HS bridge ends the read and destroys the
 * WebView; a "next" answer loads another page first. The tests also cover an empty answer being
 * read once more, a login host ending the read, and a read that gets no answer at all.
 */
package com.weltetra.owner

import android.webkit.WebView
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedWebView::class])
class ReaderEngineTest {
    /**
     * A source with a single login host; a start address on that host or under it counts as a
     * login page.
     */
    private val src = Ota.Source("booking", "Booking.com", "https://account.booking.com/sign-in",
        "https://admin.booking.com/res", listOf("booking-login.com"), "https://admin.booking.com/")

    /**
     * Starts the read off the test thread and waits until the shadow records the WebView it
     * loaded.
     */
    private fun read(s: Ota.Source = src, mode: String = "read"): Pair<Deferred<JSONObject>, WebView> {
        PlayedWebView.last = null
        val r = GlobalScope.async { ReaderEngine.read(Host.app, s, "probe()", mode) }
        Host.until("the reader's WebView") { PlayedWebView.last != null }
        return r to PlayedWebView.last!!
    }

    private fun probe(web: WebView) = shadowOf(web).lastEvaluatedJavascript

    private fun result(r: Deferred<JSONObject>): JSONObject { Host.until("the answer") { r.isCompleted }; return r.getCompleted() }

    @Test fun theProbeRunsAfterTheSettleAndItsAnswerEndsTheRead() {
        val (r, web) = read()
        // At four seconds the probe has not run; at five it has, with step 0.
        Host.idle(4)
        assertNull(probe(web))
        Host.idle(1)
        assertEquals("window.__HS={\"src\":\"booking\",\"step\":0,\"mode\":\"read\"};probe()", probe(web))
        PlayedWebView.answer(web, """{"state":"ok","items":[{"id":"b1"}]}""")
        assertEquals("b1", result(r).getJSONArray("items").getJSONObject(0).getString("id"))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test fun nextLoadsUpToFivePagesOfHttpsOnly() {
        val (r, web) = read()
        // Each of four https "next" answers loads its page and raises the step by one, so five
        // pages in all including the first.
        for (step in 1..4) {
            Host.idle(5)
            PlayedWebView.answer(web, """{"state":"next","next":"https://admin.booking.com/res?page=$step"}""")
            assertEquals("https://admin.booking.com/res?page=$step", shadowOf(web).lastLoadedUrl)
            Host.idle(5)
            assertTrue(probe(web).contains("\"step\":$step"))
        }
        // The fifth "next" is not followed: the read ends in state "next" and page 4 stays the
        // last one loaded.
        PlayedWebView.answer(web, """{"state":"next","next":"https://admin.booking.com/res?page=5"}""")
        assertEquals("next", result(r).getString("state"))
        assertEquals("https://admin.booking.com/res?page=4", shadowOf(web).lastLoadedUrl)

        val (r2, web2) = read()
        Host.idle(5)
        // A "next" address that is not https ends the read as broken.
        PlayedWebView.answer(web2, """{"state":"next","next":"http://admin.booking.com/res?page=1"}""")
        assertEquals("broken", result(r2).getString("state"))
    }

    @Test fun anEmptyAnswerIsReadOnceMore() {
        val (r, web) = read()
        Host.idle(5)
        PlayedWebView.answer(web, """{"state":"ok","items":[]}""")
        // After an empty answer the probe runs again seven seconds later, not at six, and the read
        // stays open until that second answer, which is accepted even though it is empty too.
        Host.idle(6)
        assertEquals(1, PlayedWebView.probes)
        Host.idle(1)
        assertEquals(2, PlayedWebView.probes)
        assertFalse(r.isCompleted)
        PlayedWebView.answer(web, """{"state":"ok","items":[]}""")
        assertEquals(0, result(r).getJSONArray("items").length())
    }

    @Test fun aLoginHostEndsTheReadExceptWhenSampling() {
        val login = src.copy(start = "https://eu.booking-login.com/in")
        // A start address under the login host ends the read as "login" without any probe answer.
        assertEquals("login", result(read(login).first).getString("state"))
        // In sample mode the same address is probed anyway, and its answer is returned.
        val (r, web) = read(login, "sample")
        Host.idle(5)
        assertTrue(probe(web).contains("\"mode\":\"sample\""))
        PlayedWebView.answer(web, """{"state":"ok","items":[{"id":"b1"}]}""")
        assertEquals("ok", result(r).getString("state"))
    }

    @Test fun nothingAnsweringIsBrokenAfterTheTimeout() {
        val (r, _) = read()
        // With no answer for 100 seconds, the read gives up and returns broken with a note saying
        // it did not finish in time.
        Host.idle(100)
        val a = result(r)
        assertEquals("broken", a.getString("state"))
        assertTrue(a.getString("note").contains("did not finish in time"))
    }
}
