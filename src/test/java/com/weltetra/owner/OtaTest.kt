/*
 * Tests Ota's calls to an owner website run as a local process by Website, and the local state
 * those calls leave behind: pairing, the readers cache, update checks, disconnecting and logging
 * out of one source. Host.start() gives each test a fresh WorkManager. Closing a Website at the
 * end of its use block stops the process, so the assertions after the block show what the app
 * keeps once the site cannot be reached.
 */
package com.weltetra.owner

import android.content.Intent
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val app = Host.app

    @Before fun start() { Host.start() }

    /**
     * A code works only once, and after the website stops, the same call reports that it could not
     * reach it. Pairing also stores the token, the paired host, the site's name and the saved site
     * address.
     */
    @Test fun pairingTradesTheCodeForAToken() {
        Website().use { site ->
            assertNull(Ota.pair(app, "localhost", site.code))
            assertTrue(Ota.token(app)!!.isNotEmpty())
            assertEquals("localhost", Ota.pairedHost(app))
            assertEquals("Lakeview Homestay", Ota.siteName(app))
            assertEquals("localhost", Site.get(app))
            assertTrue(Ota.pair(app, "localhost", site.code)!!.startsWith("That code is not right"))
        }
        assertTrue(Ota.pair(app, "localhost", "123456")!!.startsWith("Could not reach your website"))
    }

    @Test fun readersAreFetchedAndCached() {
        Site.set(app, "localhost")
        Website().use {
            // The reader list carries its own version number, and each source has its id and an
            // optional ua, present on the first source and null on the second.
            val rd = Ota.fetchReaders(app)!!
            assertEquals(3, rd.v)
            assertEquals(listOf("booking", "airbnb", "mmt", "agoda"), rd.sources.map { it.id })
            assertEquals("desktop", rd.sources[0].ua)
            assertNull(rd.sources[1].ua)
        }
        // The website is closed here, yet four sources still come back, so a failed request falls
        // back to the cached list.
        assertEquals(4, Ota.fetchReaders(app)!!.sources.size)
    }

    @Test fun aNewerVersionIsAnnouncedOncePerVersion() {
        Site.set(app, "localhost")
        Website("5", "2.3", "https://lakeview.example/app-2.3.apk").use {
            assertEquals(5, Ota.checkUpdate(app)!!.code)
            // Calling notifyUpdate twice for the same version leaves a single notification, and
            // tapping it opens the download address in a view intent.
            Ota.notifyUpdate(app); Ota.notifyUpdate(app)
        }
        val n = Host.notifications().single()
        assertTrue(Host.title(n)!!.contains("2.3 is ready"))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("https://lakeview.example/app-2.3.apk", tap.dataString)
        Website().use {
            assertEquals(5, Ota.checkUpdate(app)?.code)   // checked within six hours: no request
            // A forced check bypasses the six-hour throttle and asks a site that offers no update,
            // so it returns null.
            assertNull(Ota.checkUpdate(app, force = true))
        }
        // A plain http download address yields no update, even with a higher version code.
        Website("6", "2.4", "http://lakeview.example/app.apk").use { assertNull(Ota.checkUpdate(app, force = true)) }
    }

    @Test fun disconnectMakesTheWebsiteForgetThePhone() {
        Website().use { site ->
            Ota.pair(app, "localhost", site.code)
            val token = Ota.token(app)
            Ota.fetchReaders(app)
            Ota.setConnected(app, "booking", true)
            Ota.disconnect(app)
            // The old token now gets 401 from the report endpoint, and locally the token, readers
            // and connected set are cleared while the site address is kept.
            assertEquals(401, Ota.http("POST", Ota.base("localhost") + "/ota/report", "{}", token)!!.first)
        }
        assertNull(Ota.token(app))
        assertNull(Ota.readers(app))
        assertTrue(Ota.connected(app).isEmpty())
        assertEquals("localhost", Site.get(app))
    }

    @Test fun logOutExpiresTheSourcesCookiesAndForgetsIt() {
        // Cookies are set on both the sign-in host and the admin host named in this source's
        // addresses; after logOut none of them remain, and its connected flag, state and seen set
        // are gone too.
        val s = Ota.Source("booking", "Booking.com", "https://account.booking.com/sign-in",
            "https://admin.booking.com/res", listOf("account.booking.com"), "https://admin.booking.com/")
        val cm = CookieManager.getInstance()
        cm.setCookie("https://account.booking.com/", "sid=abc")
        cm.setCookie("https://account.booking.com/", "remember=yes")
        cm.setCookie("https://account.booking.com/", "lang=ml")
        cm.setCookie("https://admin.booking.com/", "hotel=42")
        Ota.setConnected(app, "booking", true)
        Ota.setState(app, "booking", JSONObject().put("state", "ok"))
        Ota.setSeen(app, "booking", setOf("new|1"))
        Ota.logOut(app, s)
        for (c in listOf("sid=abc", "remember=yes", "lang=ml")) assertFalse(cm.getCookie("https://account.booking.com/").contains(c))
        assertFalse(cm.getCookie("https://admin.booking.com/").contains("hotel=42"))
        assertFalse("booking" in Ota.connected(app))
        assertNull(Ota.state(app, "booking"))
        assertNull(Ota.seen(app, "booking"))
    }
}
