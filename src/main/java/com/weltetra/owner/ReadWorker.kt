/*
 * Runs as a WorkManager job that, while a pairing token exists, reads every source the readers
 * list offers through ReaderEngine, saves each source's state, and turns newly seen items into
 * notifications. Items are matched across runs by a "kind|id" key kept in a per-source seen set;
 * the first successful read of a source only records a baseline. readAll holds a shared mutex, so
 * the periodic job, the one-time "now" job and direct callers run one at a time. After the loop, a
 * per-source report is posted to the paired host, and a 401 answer unpairs the device and cancels
 * both jobs.
 */
package com.weltetra.owner

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** The background loop. Reads every site you've connected, spots NEW bookings — by
 *  diffing against the seen list — and alerts you about each one. */
class ReadWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    /**
     * Returns success whether or not anything was read, so WorkManager never retries; the count
     * from readAll is discarded here.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (Ota.token(ctx) == null) return Result.success()   // not paired → nothing to do
        readAll(ctx)
        return Result.success()
    }

    companion object {
        private const val NAME = "ota-read"

        /** Every 15 min (WorkManager's minimum). */
        fun schedule(c: Context) {
            // KEEP leaves an already enqueued periodic job untouched, so calling this on every
            // start does not reset its timer.
            val req = PeriodicWorkRequestBuilder<ReadWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun now(c: Context) {
            val req = OneTimeWorkRequestBuilder<ReadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Uses its own unique name, so REPLACE only swaps out a pending manual run and never
            // the periodic one; overlap between them is prevented by the mutex instead.
            WorkManager.getInstance(c).enqueueUniqueWork("$NAME-now", ExistingWorkPolicy.REPLACE, req)
        }

        /**
         * Cancels both unique names; a run already inside readAllNow still finishes.
         */
        fun stop(c: Context) {
            WorkManager.getInstance(c).cancelUniqueWork(NAME)
            WorkManager.getInstance(c).cancelUniqueWork("$NAME-now")
        }

        private val pretty = java.text.SimpleDateFormat("d MMM", java.util.Locale.ENGLISH)
        private val isoDay = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
        /**
         * Parses a "yyyy-MM-dd" value and reformats it, e.g. to "12 Jan"; an unparsable string
         * comes back unchanged and null gives "".
         */
        fun day(s: String?) = runCatching { pretty.format(isoDay.parse(s!!)!!) }.getOrDefault(s ?: "")
        /** A booking's dates, e.g. "12 Jan to 14 Jan"; empty when it has none. */
        fun stay(n: JSONObject) = listOfNotNull(n.optString("checkIn").takeIf { it.isNotEmpty() }?.let { day(it) },
            n.optString("checkOut").takeIf { it.isNotEmpty() }?.let { day(it) }).joinToString(" to ")

        /** One writer at a time — a manual "Read now" must not overlap a scheduled run. */
        private val oneAtATime = kotlinx.coroutines.sync.Mutex()

        /** Read every connected site once; fire alerts for anything new. Returns # of new bookings found. */
        suspend fun readAll(c: Context): Int = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // A second caller suspends until the current read ends, then performs a full read of
            // its own.
            oneAtATime.withLock { readAllNow(c) }
        }

        private suspend fun readAllNow(c: Context): Int {
            // With no readers, nothing is saved or reported and lastRun stays as it was.
            val rd = Ota.fetchReaders(c) ?: return 0
            var newCount = 0
            val report = JSONObject()
            for (s in rd.sources) {
                // Sources that are not connected are marked "off" in the report, and their seen
                // sets stay untouched.
                if (!Ota.connected(c).contains(s.id)) {
                    report.put(s.id, JSONObject().put("state", "off")); continue
                }
                val r = ReaderEngine.read(c, s, rd.script)
                val state = r.optString("state", "broken")
                // Captured before setState below, so later comparisons use the previous run's
                // values.
                val prevState = Ota.state(c, s.id)
                val items = r.optJSONArray("items") ?: JSONArray()
                val msgCount = r.optJSONObject("counts")?.optInt("messages", 0) ?: 0
                // Remember the state; a failed read keeps the last good counts and lastOk.
                val now = System.currentTimeMillis()
                // found, messages and lastOk change only on "ok"; otherwise they are copied from
                // the previous state, or 0 when there is none.
                Ota.setState(c, s.id, JSONObject()
                    .put("state", state)
                    .put("at", now)
                    .put("note", r.optString("note"))
                    .put("found", if (state == "ok") items.length() else prevState?.optInt("found", 0) ?: 0)
                    .put("messages", if (state == "ok") msgCount else prevState?.optInt("messages", 0) ?: 0)
                    .put("lastOk", if (state == "ok") now else prevState?.optLong("lastOk", 0L) ?: 0L))
                report.put(s.id, JSONObject().put("state", state).put("note", r.optString("note"))
                    .put("items", items)
                    .put("counts", JSONObject().put("messages", msgCount)))

                if (state == "login") {
                    val prev = prevState?.optString("state")
                    // Alerts only on the transition into "login", so repeated failed runs stay
                    // silent until the state changes and comes back.
                    if (prev != "login") Ota.notify(c, "login-${s.id}", "🔑 Log in to ${s.name} again",
                        "The Brightnest Owner app cannot see your ${s.name} bookings until you log in again. Open the app → Booking sites.")
                }
                if (state == "ok") {
                    // Diff against what we've seen. First time for a site = baseline (silent).
                    val seen = Ota.seen(c, s.id)
                    val current = LinkedHashSet<String>()
                    val news = ArrayList<JSONObject>()
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        // Because kind is part of the key, a cancellation for an id already seen
                        // as a booking still counts as new.
                        val key = "${item.optString("kind")}|${item.optString("id")}"
                        current.add(key)
                        if (seen != null && !seen.contains(key)) news.add(item.put("src", s.id).put("srcName", s.name))
                    }
                    // The set only ever grows, so an item that vanishes and later reappears is not
                    // alerted again.
                    Ota.setSeen(c, s.id, (seen ?: mutableSetOf()).apply { addAll(current) })
                    // First successful read: every item goes to recent, with no alerts, and
                    // newCount is not increased.
                    if (seen == null) Ota.addRecent(c, List(items.length()) {
                        items.getJSONObject(it).put("src", s.id).put("srcName", s.name)   // first read
                    })
                    else {
                        newCount += news.size
                        Ota.addRecent(c, news)
                        for (n in news) {
                            val cancel = n.optString("kind") == "cancel"
                            val what = stay(n)
                            // Non-positive amounts are left out; 5000 formats as "₹5,000" in an
                            // English default locale.
                            val pay = n.optInt("amount", 0).takeIf { it > 0 }?.let { "₹%,d".format(it) }
                            // Drops both empty names and the literal text "null".
                            val guest = n.optString("guest").takeIf { it.isNotEmpty() && it != "null" }
                            val detail = listOfNotNull(guest, what.takeIf { it.isNotEmpty() }, pay).joinToString(" · ")
                            // The tag is unique per source, kind and id, so each item gets its own
                            // notification; if detail is empty, the body falls back to the item
                            // id.
                            Ota.notify(c, "${s.id}-${n.optString("kind")}-${n.optString("id")}",
                                if (cancel) "❌ Cancelled on ${s.name}" else "🛏️ New booking on ${s.name}",
                                detail.ifEmpty { n.optString("id") })
                        }
                        val prevMessages = prevState?.optInt("messages", 0) ?: 0
                        // Alert only when the count rises. For example, 2 then 3 alerts with "3
                        // unread", while 3 then 1 is silent. prevMessages keeps the last good count
                        // across failed reads.
                        if (msgCount > prevMessages)
                            Ota.notify(c, "msgs-${s.id}", "✉️ ${msgCount} unread guest message${if (msgCount>1) "s" else ""} on ${s.name}",
                                "Open ${s.name}'s own app or page to reply.")
                    }
                }
            }
            // Recorded even when every source failed.
            Ota.setLastRun(c, System.currentTimeMillis())
            // Report back to the owner page; if it has disconnected us (401), unpair and stop the loop.
            Ota.pairedHost(c)?.let { host ->
                val tok = Ota.token(c)
                // Nothing is posted when there is no token or no source produced a report entry.
                if (tok != null && report.length() > 0) {
                    val res = Ota.http("POST", "${Ota.base(host)}/ota/report",
                        JSONObject().put("app", Ota.APP_V).put("readers", rd.v).put("sources", report).toString(), tok)
                    // A null response, such as a network failure, is ignored; only 401 unpairs.
                    if (res != null && res.first == 401) {   // server forgot us → honour that
                        Ota.unpairOnly(c); stop(c)
                        Ota.notify(c, "unpaired", "📲 Booking sites disconnected",
                            "This phone was disconnected from your owner page, so the app stopped reading. Connect it again there if you want.")
                    }
                }
            }
            // Failures while checking for updates are swallowed, so the count is still returned.
            runCatching { Ota.checkUpdate(c); Ota.notifyUpdate(c) }   // new version out? tell us
            return newCount
        }
    }
}
