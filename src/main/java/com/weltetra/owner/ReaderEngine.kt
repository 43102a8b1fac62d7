package com.weltetra.owner

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Reads one page in an offscreen WebView laid out at a large size, with the
 * site's own scripts enabled, and injects the probe script after a short settle
 * to read what is on the page. The probe reports back through the "HS" interface.
 */
object ReaderEngine {

    private const val TIMEOUT_MS = 100_000L
    private const val SETTLE_MS = 5_000L     // delay after a page finishes before the probe is injected
    private const val EMPTY_RETRY_MS = 7_000L
    private const val MAX_STEPS = 5          // how many page loads one read may make
    private const val DESKTOP_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /**
     * Reads the source and resolves to the probe's answer as JSON. Ends with
     * {state:"login"} when a login host is reached outside "sample" mode, and
     * with {state:"broken", note} when the page does not finish in time.
     * [mode] is passed to the probe; it is "read" by default.
     */
    suspend fun read(
        context: Context,
        source: Ota.Source,
        script: String,
        mode: String = "read"
    ): JSONObject = withContext(Dispatchers.Main) {
        // The timeout covers every page load of one read, not each page.
        withTimeoutOrNull(TIMEOUT_MS) {
            run(context.applicationContext, source, script, mode)
        } ?: JSONObject().put("state", "broken")
            .put("note", "the page did not finish in time (slow internet, or the site changed)")
    }

    private suspend fun run(c: Context, s: Ota.Source, script: String, mode: String): JSONObject =
        suspendCancellableCoroutine { cont ->
            val ui = Handler(Looper.getMainLooper())
            val view = WebView(c)
            val dm = c.resources.displayMetrics
            // Desktop sources get a desktop-sized viewport (and user agent below);
            // others are laid out at least 720x1280. The WebView is never shown.
            val desktop = s.ua == "desktop"
            // With density 2 and a 1080 px wide screen, the width is max(1080, 2560) = 2560 px.
            val vw = if (desktop) maxOf(dm.widthPixels, (1280 * dm.density).toInt())
                     else dm.widthPixels.coerceAtLeast(720)
            val vh = if (desktop) maxOf(dm.heightPixels, (1600 * dm.density).toInt())
                     else dm.heightPixels.coerceAtLeast(1280)
            // The view is never attached to a window, so it gets its size only from this measure
            // and layout.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(vw, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(vh, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, vw, vh)

            var finished = false
            var gen = 0                      // bumps per page load; delayed injects from an older load are ignored
            var step = 0
            var retriedEmpty = false

            // Safe to call more than once; only the first answer resumes the caller. Clearing the
            // handler drops any pending settle or retry inject, and destroy is posted so it runs
            // after the current WebView callback returns.
            fun finish(answer: JSONObject) {
                if (finished) return
                finished = true
                ui.removeCallbacksAndMessages(null)
                ui.post { runCatching { view.stopLoading(); view.destroy() } }
                if (cont.isActive) cont.resume(answer)
            }

            fun inject() {
                if (finished) return
                val ctx = JSONObject().put("src", s.id).put("step", step).put("mode", mode).toString()
                // The context is set in the same evaluation, before the probe runs, so the probe
                // can read it.
                view.evaluateJavascript("window.__HS=$ctx;$script", null)
            }

            // Cancellation, including the timeout in read, may run off the main thread, so destroy
            // is posted there.
            cont.invokeOnCancellation {
                ui.post {
                    if (!finished) { finished = true; runCatching { view.destroy() } }
                }
            }

            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            view.settings.loadsImagesAutomatically = false
            if (desktop) {
                view.settings.userAgentString = DESKTOP_UA
                view.settings.useWideViewPort = true
                view.settings.loadWithOverviewMode = true
            }
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)

            view.addJavascriptInterface(object {
                @JavascriptInterface
                fun done(json: String) {
                    // Bridge calls arrive off the main thread, so all state is touched only after
                    // posting to the main looper.
                    ui.post {
                        if (finished) return@post
                        val answer = runCatching { JSONObject(json) }.getOrElse {
                            JSONObject().put("state", "broken").put("note", "unreadable answer")
                        }
                        when (answer.optString("state")) {
                            "next" -> {                      // the probe asks to load another page
                                // Step 0 is the start page, so at most MAX_STEPS pages load: at
                                // step 4, 4 + 1 < 5 is false and the read ends with this answer.
                                if (step + 1 < MAX_STEPS) {
                                    val next = answer.optString("next")
                                    if (next.startsWith("https://")) {
                                        // Bumping gen here voids any settle inject still pending
                                        // for the page being left; onPageFinished bumps it again
                                        // for the new page.
                                        step += 1; gen += 1
                                        view.loadUrl(next)   // onPageFinished re-arms the settle-then-inject
                                        return@post
                                    }
                                    finish(JSONObject().put("state", "broken")
                                        .put("note", "the reader asked for a page that is not https"))
                                    return@post
                                }
                                // out of steps: finish with the answer as it is
                                finish(answer)
                            }
                            "ok" -> {
                                // One delayed re-read, only when the first read found no items.
                                if (!retriedEmpty && (answer.optJSONArray("items")?.length() ?: 0) == 0) {
                                    retriedEmpty = true
                                    val g = gen
                                    // The retry keeps the current gen, so it is dropped if another
                                    // page finished meanwhile. Because retriedEmpty is now set, a
                                    // second empty answer finishes.
                                    ui.postDelayed({ if (g == gen) inject() }, EMPTY_RETRY_MS)
                                } else finish(answer)
                            }
                            else -> finish(answer)
                        }
                    }
                }
            }, "HS")

            view.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    if (finished) return
                    val host = Uri.parse(url).host.orEmpty()
                    // Matches the host itself or a subdomain; the leading dot keeps a host that
                    // only ends in the same letters from counting.
                    val onLogin = s.loginHosts.any { host == it || host.endsWith(".$it") }
                    if (onLogin) {
                        // Outside "sample" mode, reaching a login host ends the read.
                        if (mode != "sample") { finish(JSONObject().put("state", "login")); return }
                    }
                    // Settle, then read. The delayed call checks the generation so a page the probe
                    // left behind never injects into its successor.
                    gen += 1
                    val g = gen
                    ui.postDelayed({ if (g == gen) inject() }, SETTLE_MS)
                }
            }
            view.loadUrl(s.start)
        }
}
