/*
 * Robolectric tests of the address form and its hand-off to OwnerPageActivity. Each test launches
 * MainActivity with a launcher intent, either the main action or the change action, works the
 * form's views, and reads the activity it asked to start from Robolectric's shadow. page() then
 * runs that intent through OwnerPageActivity to get the address the browser is sent to.
 * Host.start() before each test drops and restarts WorkManager, so work enqueued in one test is
 * not seen by the next.
 */
package com.weltetra.owner

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Host.app

    @Before fun start() { Host.start() }

    /**
     * setup() runs create through resume, so when it returns MainActivity has either shown its
     * form or already finished.
     */
    private fun launch(action: String = Intent.ACTION_MAIN) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(action).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /** What the browser is asked to open when [intent] starts OwnerPageActivity. */
    private fun page(intent: Intent): String {
        val a = Robolectric.buildActivity(OwnerPageActivity::class.java, intent).setup().get()
        return shadowOf(a).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!!
    }

    @Test fun firstRunSavesTheAddressAndOpensTheOwnerPage() {
        val a = launch()
        // The spaces and capitals around a bare name are removed and the domain is added, so "
        // Acme " is saved as "acme.bookings.example".
        a.findViewById<EditText>(R.id.site).setText("  Acme ")
        a.findViewById<Button>(R.id.open).performClick()
        assertEquals("acme.bookings.example", Site.get(app))
        assertTrue(a.isFinishing)
        val next = shadowOf(a).nextStartedActivity
        assertEquals("https://acme.bookings.example/admin", page(next))
        // Once the activity is finishing, another submit from the keyboard starts nothing more.
        a.findViewById<EditText>(R.id.site).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun badAddressShowsTheErrorAndKeepsTheForm() {
        val a = launch()
        // Both an empty field and "a..b" are refused, once by the button and once by the
        // keyboard's Go; clearing the error between them proves that the second attempt set it
        // again.
        a.findViewById<Button>(R.id.open).performClick()
        assertEquals(a.getString(R.string.bad_address), a.findViewById<TextView>(R.id.error).text.toString())
        a.findViewById<TextView>(R.id.error).text = ""
        a.findViewById<EditText>(R.id.site).setText("a..b")
        a.findViewById<EditText>(R.id.site).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(a.getString(R.string.bad_address), a.findViewById<TextView>(R.id.error).text.toString())
        assertFalse(a.isFinishing)
        assertNull(Site.get(app))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun laterLaunchOpensTheOwnerPageAtOnce() {
        Site.set(app, "acme.bookings.example")
        val a = launch()
        // With a site already saved, no form is inflated at all, and the activity finishes
        // straight into OwnerPageActivity.
        assertNull(a.findViewById(R.id.site))
        assertTrue(a.isFinishing)
        assertEquals(OwnerPageActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun changeSiteShowsTheFormPrefilled() {
        Site.set(app, "acme.bookings.example")
        val a = launch(MainActivity.ACTION_CHANGE)
        assertEquals("acme.bookings.example", a.findViewById<EditText>(R.id.site).text.toString())
        assertFalse(a.isFinishing)
    }

    @Test fun askOpensTheOwnerPageOrElseTheHelpPage() {
        launch().findViewById<Button>(R.id.ask).performClick()
        val help = shadowOf(app).nextStartedActivity
        // With no site saved, Ask opens a fixed help address; once a site is saved, it opens that
        // site's admin page.
        assertEquals("https://lakeview.example/help?lang=ml#ask", help.dataString)
        Site.set(app, "acme.bookings.example")
        launch(MainActivity.ACTION_CHANGE).findViewById<Button>(R.id.ask).performClick()
        assertEquals("https://acme.bookings.example/admin", page(shadowOf(app).nextStartedActivity))
    }

    @Test fun ownerPageOpensAPathUnderAdminOnly() {
        Site.set(app, "acme.bookings.example")
        // A path under /admin keeps its fragment; any other path falls back to plain /admin.
        val to = { path: String -> page(Intent(app, OwnerPageActivity::class.java).putExtra(OwnerPageActivity.EXTRA_PATH, path)) }
        assertEquals("https://acme.bookings.example/admin/bookings#today", to("/admin/bookings#today"))
        assertEquals("https://acme.bookings.example/admin", to("/other#x"))
    }

    @Test fun everyLaunchSchedulesTheUpdateWorkerOnce() {
        launch(); launch()
        // Two launches leave exactly one ENQUEUED entry under the unique name.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), Host.work("ota-update"))
    }

    @Test fun theUpdateWorkerAnnouncesANewerVersion() {
        // Starting again online gives WorkManager the validated network it needs to run the work.
        // The host is localhost so the app reaches the Website process; its arguments offer
        // version code 5 with a download address, and the main looper is pumped until the worker's
        // notification appears.
        Host.start(online = true)
        Site.set(app, "localhost")
        Website("5", "2.3", "https://lakeview.example/app-2.3.apk").use {
            launch()
            Host.until("the update notification") { Host.notifications().isNotEmpty() }
        }
        assertTrue(Host.title(Host.notifications().single())!!.contains("2.3 is ready"))
    }
}
