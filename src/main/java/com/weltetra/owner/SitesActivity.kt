/*
 * Builds the screen that takes the owner's consent, pairs the phone with the owner page by a typed
 * code, and then lists the paired sources with their state, recent bookings and controls. Every
 * change ends in show(), which rebuilds the whole view tree from what Ota and Site have stored
 * instead of patching views in place. Network calls run on Dispatchers.IO inside the activity's
 * MainScope and come back to the main thread to redraw. While a source's login page is open, web
 * holds its WebView, and the background fetch of readers then skips its redraw so the page is not
 * replaced.
 */
package com.weltetra.owner

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The 'Booking sites' screen: consent, pairing with the owner page, the sources with their
 * states, logging in and out of each, recent bookings, Read now and Disconnect.
 */
class SitesActivity : AppCompatActivity() {

    /**
     * Runs on the main thread and is cancelled in onDestroy, so a pairing, fetch or disconnect
     * still running cannot call show() on a destroyed activity.
     */
    private val scope = MainScope()
    /**
     * Set on the first paired draw so the readers are fetched once per activity instance; without
     * it, the redraw that follows each fetch would start yet another fetch and redraw.
     */
    private var fetched = false
    private var web: WebView? = null   // the login page while it is shown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Draws the screen for the current state: consent, pairing code, or the paired sources. */
    private fun show() {
        val list = column()
        // The order of checks matters: a stored token wins, so a paired phone never sees consent
        // or the code form again, and consent must be given before the code form appears.
        when {
            Ota.token(this) != null -> paired(list)
            !Ota.consented(this) -> {
                list.addView(text("Connect this phone to your owner page", 22f, true))
                list.addView(text("Once connected, this phone reads the booking sites you log into here, " +
                    "alerts you on new bookings, cancellations and guest messages, and reports them to your owner page."))
                list.addView(Pop.pill(this, "I agree") { Ota.setConsent(this); show() })
            }
            else -> {
                // With no saved site there is no host to pair with, so the address form opens in
                // change mode and this activity ends; return stops the rest of show() from running
                // on a finishing activity.
                val host = Site.get(this) ?: run {
                    startActivity(Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_CHANGE))
                    finish(); return
                }
                list.addView(text("Connect to $host", 22f, true))
                list.addView(text("Press Connect on your owner page and type the code it shows."))
                val code = EditText(this).apply { hint = "Code" }
                val error = text("", color = R.color.pop_red)
                list.addView(code); list.addView(error)
                list.addView(Pop.pill(this, "Connect") {
                    scope.launch {
                        // Ota.pair returns null on success and a message for the owner otherwise,
                        // such as a wrong code or an unreachable website; the typed code is
                        // trimmed first.
                        val msg = withContext(Dispatchers.IO) { Ota.pair(this@SitesActivity, host, code.text.toString().trim()) }
                        if (msg != null) { error.text = msg; return@launch }
                        // Reading is scheduled only after a successful pairing, and the show()
                        // below now takes the paired branch because the token is stored.
                        ReadWorker.schedule(this@SitesActivity)
                        // Ota.notify stays silent without this permission.
                        if (Build.VERSION.SDK_INT >= 33)
                            ActivityCompat.requestPermissions(this@SitesActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                        show()
                    }
                })
            }
        }
        // The list sits in a ScrollView with weight 1 under the stripe, so it fills the rest of
        // the height and scrolls when there are many sources.
        setContentView(column().apply {
            addView(Pop.stripe(context))
            addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
    }

    /**
     * Draws from cached values only; on the first draw the readers may still be null, which shows
     * the loading line until the fetch finishes and redraws.
     */
    private fun paired(list: LinearLayout) {
        if (!fetched) {
            fetched = true
            // The redraw is skipped while a login WebView is shown, since show() would replace it;
            // pressing Done there redraws anyway.
            scope.launch { withContext(Dispatchers.IO) { Ota.fetchReaders(this@SitesActivity) }; if (web == null) show() }
        }
        list.addView(text(Ota.siteName(this) ?: Site.get(this).orEmpty(), 22f, true))
        // A value of 0 means no read has happened yet; any other value is formatted as day, short
        // English month name and 24-hour time.
        val last = Ota.lastRun(this)
        list.addView(text("Sites last read: " + if (last == 0L) "not yet"
            else java.text.SimpleDateFormat("d MMM, HH:mm", java.util.Locale.ENGLISH).format(java.util.Date(last))))
        Ota.update(this)?.let { u ->
            list.addView(Pop.pill(this, "Get version ${u.name}", Pop.c(this, R.color.pop_green)) { Ota.openUpdate(this, u) })
        }
        val readers = Ota.readers(this)
        if (readers == null) list.addView(text("Loading the booking sites from your website…"))
        for (s in readers?.sources.orEmpty()) list.addView(card(s))

        list.addView(text("Recent bookings", 18f, true))
        val recent = Ota.recent(this)
        if (recent.length() == 0) list.addView(text("None yet."))
        // Each entry becomes one line: source name, "cancelled" or "new", guest and stay, with
        // empty parts dropped and the rest joined by " · ". optString gives the text "null" for a
        // JSON null guest, which takeIf removes, so a cancelled entry with no guest and no stay
        // reads "Name · cancelled".
        for (i in 0 until recent.length()) {
            val o = recent.getJSONObject(i)
            list.addView(text(listOf(o.optString("srcName"), if (o.optString("kind") == "cancel") "cancelled" else "new",
                o.optString("guest").takeIf { it != "null" }.orEmpty(), ReadWorker.stay(o)).filter { it.isNotEmpty() }.joinToString(" · ")))
        }
        list.addView(Pop.pill(this, "Read now") { ReadWorker.now(this) })
        // The server is told first, off the main thread, and then the read work is stopped; the
        // token is cleared by then, so the redraw leaves the paired branch.
        list.addView(Pop.pill(this, "Disconnect", ghost = true) {
            scope.launch {
                withContext(Dispatchers.IO) { Ota.disconnect(this@SitesActivity) }
                ReadWorker.stop(this@SitesActivity)
                show()
            }
        })
    }

    /** One source: its badge, name and state chip, with Log in and, when connected, Log out. */
    private fun card(s: Ota.Source): View = column().apply {
        background = Pop.round(context, Pop.c(context, R.color.card), 18, Pop.c(context, R.color.line))
        val accent = Pop.c(context, Pop.siteColor(s.id))
        val on = s.id in Ota.connected(context)
        val st = Ota.state(context, s.id)
        // The first matching case wins: not connected, then the stored state ok, login or broken,
        // else plain "connected" in the site's own colours, as for a source with no stored state
        // yet. For example, ok with found 3 and messages 1 shows "ok · 3 bookings · 1 unread", and
        // broken with an empty note shows "broken".
        val (chip, fg, bg) = when {
            !on -> Triple("not connected", R.color.ink, R.color.line)
            st?.optString("state") == "ok" -> Triple("ok · ${st.optInt("found")} bookings · ${st.optInt("messages")} unread",
                R.color.pop_green, R.color.tint_green)
            st?.optString("state") == "login" -> Triple("log in again", R.color.pop_amber, R.color.tint_amber)
            st?.optString("state") == "broken" -> Triple(st.optString("note").ifEmpty { "broken" }, R.color.pop_red, R.color.tint_red)
            else -> Triple("connected", Pop.siteColor(s.id), Pop.siteTint(s.id))
        }
        addView(LinearLayout(context).apply {
            addView(Pop.badge(context, Pop.siteLetter(s.id), accent), LinearLayout.LayoutParams(Pop.dp(context, 44), Pop.dp(context, 44)))
            addView(text(s.name, 18f, true).apply { setPadding(Pop.dp(context, 12), 0, 0, 0) })
        })
        addView(Pop.chip(context, chip, Pop.c(context, fg), Pop.c(context, bg)), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // Log in is offered even when the source is connected, so a lost session can be renewed
        // without logging out first.
        addView(Pop.pill(context, "Log in", accent) { login(s) })
        if (on) addView(Pop.pill(context, "Log out", accent, ghost = true) { Ota.logOut(context, s); show() })
    }

    /** The source's own login page; its cookies are the ones the background reader uses. */
    private fun login(s: Ota.Source) {
        // web is set before the content changes, so a readers fetch that finishes meanwhile does
        // not redraw over the login page.
        val page = WebView(this)
        web = page
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        // Cookies, third-party ones included, are accepted because the reader takes the session
        // from the shared CookieManager, and a login may set cookies on hosts other than the
        // page's own.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, true)
        page.webViewClient = WebViewClient()
        page.loadUrl(s.login)
        setContentView(column().apply {
            addView(Pop.stripe(context))
            addView(text("Log in to ${s.name}, then press Done."))
            addView(Pop.pill(context, "Done") {
                // Cookies are flushed to storage before the source is marked connected and a read
                // is started, so that read finds the new session.
                CookieManager.getInstance().flush()
                Ota.setConnected(context, s.id, true)
                ReadWorker.now(context)
                // The page is destroyed and web cleared before show(), so later fetches may redraw
                // the screen again.
                page.destroy()
                web = null
                show()
            })
            addView(page, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
    }

    /**
     * The shared vertical container, padded 16dp at the sides and 8dp at top and bottom.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Pop.dp(context, 16), Pop.dp(context, 8), Pop.dp(context, 16), Pop.dp(context, 8))
    }

    /**
     * Defaults are 15sp, regular weight and the ink colour, with 6dp above and below each line.
     */
    private fun text(s: String, size: Float = 15f, bold: Boolean = false, color: Int = R.color.ink) = TextView(this).apply {
        text = s; textSize = size; setTextColor(Pop.c(context, color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, Pop.dp(context, 6), 0, Pop.dp(context, 6))
    }
}
