/*
 * Keeps this phone's pairing with the owner's website and its per-source bookkeeping in one shared
 * preferences file, and talks to that website with HttpURLConnection. Pairing posts a code to
 * /ota/pair and stores the returned token and host, which fetchReaders, disconnect and checkUpdate
 * later read back to build their URLs. Source definitions and the update offer arrive as JSON, are
 * saved as raw strings and are parsed again on each read, so a failed or bad reply falls back to
 * the last stored copy. Booking and update notifications use separate channels, and both are
 * skipped when the Android 13 notification permission is missing.
 */
package com.weltetra.owner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// The OTA client: pairing with the owner's website, the cached source
// definitions, HTTP, and the booking and app-update notifications.
object Ota {

    const val CONSENT_V = ""
    const val APP_V = BuildConfig.VERSION_NAME
    private const val PREFS = ""
    private const val CHANNEL_ID = ""

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun token(c: Context): String? = prefs(c).getString("token", null)
    fun pairedHost(c: Context): String? = prefs(c).getString("host", null)
    /**
     * Consent counts only when the stored value equals the current CONSENT_V, so changing that
     * constant makes every earlier consent read as missing until setConsent runs again.
     */
    fun consented(c: Context): Boolean = prefs(c).getString("consent", null) == CONSENT_V
    fun setConsent(c: Context) = prefs(c).edit().putString("consent", CONSENT_V).apply()
    /**
     * The port is appended only when BuildConfig.PORT is non-empty; host "h" with PORT "8080"
     * gives "<scheme>://h:8080", and an empty PORT gives "<scheme>://h".
     */
    fun base(host: String) = "${BuildConfig.SCHEME}://$host${if (BuildConfig.PORT.isEmpty()) "" else ":" + BuildConfig.PORT}"

    fun connected(c: Context): Set<String> = prefs(c).getStringSet("connected", emptySet()) ?: emptySet()
    fun setConnected(c: Context, id: String, on: Boolean) {
        // Works on a copy because the set returned by getStringSet must not be modified in place,
        // and writing a new set object makes the change persist.
        val s = connected(c).toMutableSet(); if (on) s.add(id) else s.remove(id)
        prefs(c).edit().putStringSet("connected", s).apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    fun state(c: Context, id: String): JSONObject? =
        prefs(c).getString("state:$id", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    fun setState(c: Context, id: String, o: JSONObject) = prefs(c).edit().putString("state:$id", o.toString()).apply()

    // Kept as a list in the order first seen, so the oldest ids are the ones dropped; a set
    // saved by an older version is read as it was.
    fun seen(c: Context, id: String): MutableSet<String>? = runCatching {
        // getString throws when the key still holds a string set from an older version, and
        // getOrElse then reads that set; with nothing stored under the key the result is null.
        prefs(c).getString("seen:$id", null)?.let { org.json.JSONArray(it) }?.let { a -> (0 until a.length()).mapTo(LinkedHashSet()) { a.getString(it) } }
    }.getOrElse { prefs(c).getStringSet("seen:$id", null)?.toMutableSet() }
    /**
     * Keeps the last 400 ids in iteration order, so with ids appended to the set from seen, 405
     * ids drop the first five.
     */
    fun setSeen(c: Context, id: String, s: Set<String>) =
        prefs(c).edit().putString("seen:$id", org.json.JSONArray(s.toList().takeLast(400)).toString()).apply()

    fun recent(c: Context): org.json.JSONArray =
        prefs(c).getString("recent", null)?.let { runCatching { org.json.JSONArray(it) }.getOrNull() } ?: org.json.JSONArray()
    fun addRecent(c: Context, items: List<JSONObject>) {
        if (items.isEmpty()) return
        // New items go ahead of the stored ones and distinctBy keeps the first of each
        // src|kind|id, so a repeated item keeps its new copy at the front; 3 new plus 40 stored
        // with one overlap gives 42, cut to 40.
        val merged = (items + (0 until recent(c).length()).map { recent(c).getJSONObject(it) })
            .distinctBy { "${it.optString("src")}|${it.optString("kind")}|${it.optString("id")}" }.take(40)
        prefs(c).edit().putString("recent", org.json.JSONArray().also { a -> merged.forEach { a.put(it) } }.toString()).apply()
    }
    fun lastRun(c: Context): Long = prefs(c).getLong("lastRun", 0)
    fun setLastRun(c: Context, t: Long) = prefs(c).edit().putLong("lastRun", t).apply()

    // --- Source definitions: fetched from the pairing host, cached offline ---

    data class Source(val id: String, val name: String, val login: String, val start: String,
                      val loginHosts: List<String>, val open: String, val ua: String? = null)
    /**
     * v defaults to 0 when the JSON has no version, while script is required.
     */
    data class Readers(val v: Int, val sources: List<Source>, val script: String)

    fun readers(c: Context): Readers? {
        val s = prefs(c).getString("readers", null) ?: return null
        return parseReaders(s)
    }

    /**
     * Any missing required field (sources, script, or a source's id, name, login or start) makes
     * the whole parse null rather than skipping that source; open falls back to start, a blank ua
     * becomes null and a missing loginHosts becomes an empty list.
     */
    private fun parseReaders(s: String): Readers? = runCatching {
        val o = JSONObject(s); val arr = o.getJSONArray("sources")
        val list = (0 until arr.length()).map { i -> arr.getJSONObject(i).let { e ->
            val lh = e.optJSONArray("loginHosts") ?: org.json.JSONArray()
            Source(e.getString("id"), e.getString("name"), e.getString("login"), e.getString("start"),
                (0 until lh.length()).map { lh.getString(it) }, e.optString("open", e.getString("start")),
                e.optString("ua").ifBlank { null })
        }}
        Readers(o.optInt("v", 0), list, o.getString("script"))
    }.getOrNull()

    fun fetchReaders(c: Context): Readers? {
        // With neither a paired host nor Site.get, this returns the cache without any request;
        // only a 200 reply that parses is saved, as the raw body, and any other result returns the
        // previous cache.
        val host = pairedHost(c) ?: Site.get(c) ?: return readers(c)
        http("GET", "${base(host)}/ota/readers.json", null, null)?.let { (code, body) ->
            if (code == 200) parseReaders(body)?.let { prefs(c).edit().putString("readers", body).apply(); return it }
        }
        return readers(c)
    }

    // --- HTTP ---

    fun http(method: String, url: String, body: String?, token: String?): Pair<Int, String>? = runCatching {
        // Any exception, such as an unreachable host or a malformed URL, makes the result null,
        // whereas HTTP error statuses still come back as a code and body pair.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            conn.setRequestProperty("accept", "application/json")
            conn.setRequestProperty("user-agent", "LakeviewHost/$APP_V (Android ${Build.VERSION.RELEASE})")
            if (token != null) conn.setRequestProperty("authorization", "Bearer $token")
            if (body != null) { conn.doOutput = true
                conn.setRequestProperty("content-type", "application/json")
                // Kotlin's toByteArray encodes the body as UTF-8.
                conn.outputStream.use { it.write(body.toByteArray()) } }
            val code = conn.responseCode
            // For status 400 and above the body is read from errorStream, which can be null;
            // orEmpty turns that into an empty string.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            code to text
        } finally { conn.disconnect() }
    }.getOrNull()

    // --- Pairing ---

    /** Trade the pairing code for a token. Returns null on success or an
     *  owner-facing message on failure. */
    fun pair(c: Context, host: String, code: String): String? {
        val body = JSONObject().put("code", code).put("device", deviceName())
            .put("app", APP_V).put("consent", CONSENT_V).toString()
        // Null from http means no reply at all; a reply with any status is handled below.
        val (status, text) = http("POST", "${base(host)}/ota/pair", body, null)
            ?: return "Could not reach your website. Check the internet and try again."
        val j = runCatching { JSONObject(text) }.getOrNull()
        // Success needs both status 200 and ok true; token, host and siteName are written in a
        // single edit.
        if (status == 200 && j?.optBoolean("ok") == true) {
            prefs(c).edit()
                .putString("token", j.getString("token"))
                .putString("host", host)
                .putString("siteName", j.optString("name"))
                .apply()
            // Adopt the paired host as the site when none is set yet.
            if (Site.get(c) == null) Site.set(c, host)
            return null
        }
        // The website's own error text is shown when it is non-blank, otherwise a generic message
        // carrying the status code.
        return j?.optString("error")?.takeIf { it.isNotBlank() }
            ?: "The website said no ($status). Press Connect on your owner page again."
    }

    fun siteName(c: Context): String? = prefs(c).getString("siteName", null)

    fun disconnect(c: Context) {
        // The forget request's result is ignored, so disconnecting goes on even when the website
        // cannot be reached.
        pairedHost(c)?.let { h -> token(c)?.let { t ->
            // Best-effort: tell the website to forget this device.
            http("POST", "${base(h)}/ota/forget", "{}", t)
        } }
        // Log out of every source's logins too.
        readers(c)?.sources?.forEach { logOut(c, it) }
        // Runs after the source logouts because readers() reads the cached definitions from these
        // same preferences, which clear wipes along with token, consent and the update offer.
        prefs(c).edit().clear().apply()
    }

    /** Drop the device token and host but keep this phone's site logins. */
    fun unpairOnly(c: Context) =
        prefs(c).edit().remove("token").remove("host").apply()

    /** Sign this phone's WebView logins out of a source: expire its cookies,
     *  mark it disconnected and forget its state. */
    fun logOut(c: Context, s: Source) {
        val cm = android.webkit.CookieManager.getInstance()
        // Cookies are set per host. Walk down every suffix of the logins this
        // source lives on and expire the ones there, to get past Domain=.
        val candidates = (listOf(s.login, s.start, s.open) + s.loginHosts.map { "https://$it/" }).distinct()
        for (where in candidates) {
            val host = runCatching { java.net.URL(where).host }.getOrNull() ?: continue
            // For host "a.b.c" this gives "a.b.c" and "b.c" but never the bare last label; a host
            // with no dot gives no suffixes, so its cookies are not touched.
            val suffixes = (0 until host.split('.').size - 1).map { host.split('.').drop(it).joinToString(".") }
            // Splits a cookie header such as "n1=v; n2=w" into n1 and n2; a null cookie string
            // yields no names.
            val names = (cm.getCookie(where).orEmpty()).split(';').map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
            for (name in names) {
                for (dom in suffixes) {
                    // Each name is expired once with each Domain suffix and once without Domain,
                    // covering cookies set either way.
                    cm.setCookie(where, "$name=; Max-Age=0; Path=/; Domain=$dom")
                    cm.setCookie(where, "$name=; Max-Age=0; Path=/")
                }
            }
        }
        // flush writes the expired cookies to storage before the source's state and seen entries
        // are dropped.
        cm.flush()
        setConnected(c, s.id, false)
        prefs(c).edit().remove("state:${s.id}").remove("seen:${s.id}").apply()
    }

    fun deviceName(): String {
        // Only the first character is uppercased, and the combined name is cut to 60 characters.
        val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$m ${Build.MODEL}".take(60)
    }

    // --- Notifications ---

    fun channel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so changing these arguments does not alter a
        // channel already created.
        if (nm.getNotificationChannel(CHANNEL_ID) == null)
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, "Booking sites \u00b7 \u0d2c\u0d41\u0d15\u0d4d\u0d15\u0d3f\u0d02\u0d17\u0d4d \u0d38\u0d48\u0d31\u0d4d\u0d31\u0d41\u0d15\u0d7e",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New bookings, cancellations and guest messages on Booking.com, Airbnb, MakeMyTrip and Agoda" })
    }

    fun notify(c: Context, key: String, title: String, text: String) {
        // Android 13+ needs the notification permission; skip when it isn't granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        channel(c)
        // Request code 0 with FLAG_UPDATE_CURRENT means every booking notification shares one
        // PendingIntent opening SitesActivity.
        val pi = PendingIntent.getActivity(c, 0,
            Intent(c, SitesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(c, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_bell)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("").build()
        // The id is key.hashCode(), so posting again with the same key replaces the earlier
        // notification; posting errors are swallowed.
        try { NotificationManagerCompat.from(c).notify(key.hashCode(), n) } catch (_: Throwable) {}
    }

    fun help(c: Context) {
        // Prefer the owner's own page and fall back to the public Help page.
        val intent = if (Site.get(c) != null)
            Intent(c, OwnerPageActivity::class.java).putExtra(OwnerPageActivity.EXTRA_PATH, "")
        else
            Intent(Intent.ACTION_VIEW, Uri.parse("https://lakeview.example/help?lang=ml#ask"))
        // A failure to start the activity, for example with no app to handle the view intent, is
        // swallowed.
        try { c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
    }

    fun update(c: Context): Update? {
        val s = prefs(c).getString("update", null) ?: return null
        // A missing code, name or apk makes the stored offer unreadable and gives null; absent
        // notes become empty strings.
        val u = try { val o = JSONObject(s); Update(o.getInt("code"), o.getString("name"), o.getString("apk"),
            o.optString("notes"), o.optString("notesMl")) } catch (_: Throwable) { null }
        // Only codes above this build's count as an update.
        return if (u != null && u.code > BuildConfig.VERSION_CODE) u else null
    }

    data class Update(val code: Int, val name: String, val apk: String, val notes: String, val notesMl: String)

    /** Ask the website whether a newer app exists. Checked at most every six
     *  hours unless forced, and silent on failure. */
    fun checkUpdate(c: Context, force: Boolean = false): Update? {
        val last = prefs(c).getLong("updChecked", 0)
        /**
         * Six hours is 21,600,000 ms; inside that window the stored offer is returned without a
         * request.
         */
        if (!force && System.currentTimeMillis() - last < 6 * 60 * 60 * 1000) return update(c)
        /**
         * Prefers Site.get here, the reverse of fetchReaders' order.
         */
        val host = Site.get(c) ?: pairedHost(c) ?: return update(c)
        val (code, body) = http("GET", "${base(host)}/ota/app.json", null, null) ?: return update(c)
        val j = runCatching { JSONObject(body) }.getOrNull()
        if (code != 200 || j?.optBoolean("ok") != true) return update(c)
        /**
         * updChecked is set only after a good reply, so a failed check tries again on the next
         * call instead of waiting six hours.
         */
        prefs(c).edit().putLong("updChecked", System.currentTimeMillis()).apply()
        // Only take an https link: this value is opened by a view intent.
        val apk = j.optString("apk") ; val ok = apk.startsWith("https://")
        /**
         * A missing code reads as 0 and clears the offer, as does a link that is not https;
         * otherwise the whole reply is stored for update to parse.
         */
        if (j.optInt("code") <= BuildConfig.VERSION_CODE || !ok)
            prefs(c).edit().remove("update").apply()
        else
            prefs(c).edit().putString("update", j.toString()).apply()
        return update(c)
    }

    /** Open the update's download link outside the app. */
    fun openUpdate(c: Context, u: Update) {
        try { c.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u.apk)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
    }

    /** Tell the owner an update exists, once per version, through a system
     *  notification. */
    fun notifyUpdate(c: Context) {
        val u = update(c) ?: return
        // Once per version: a later release notifies again.
        if (prefs(c).getInt("updNotified", 0) >= u.code) return
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val nm = c.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CH_APP) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH_APP, "App updates · ആപ്പ് അപ്ഡേറ്റ്", NotificationManager.IMPORTANCE_DEFAULT))
        // Uses request code 1, distinct from the 0 used by booking notifications.
        val pi = PendingIntent.getActivity(c, 1,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u.apk)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val body = "${u.notes} Tap to download it, then install it over the old one: your logins and bookings stay."
        val n = NotificationCompat.Builder(c, CH_APP)
            .setSmallIcon(R.drawable.ic_stat_bell)
            .setContentTitle("⬆️ Lakeview Host ${u.name} is ready · പുതിയ പതിപ്പ്")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi).setAutoCancel(true).build()
        // The fixed id means a newer offer's notification replaces the older one.
        try { NotificationManagerCompat.from(c).notify("update".hashCode(), n) } catch (_: Throwable) {}
        // Recorded even when posting threw, so a failed post is not retried for that version.
        prefs(c).edit().putInt("updNotified", u.code).apply()
    }
    private const val CH_APP = "app"
}
