package com.weltetra.owner

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** What the phone does around the app: starts its providers, runs its looper, shows notifications. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts androidx.startup's provider from the manifest, which starts WorkManager. WorkManager's
     *  statics outlive a test, so the last test's instance is dropped first. */
    fun start(online: Boolean = false): Application {
        if (online) {   // a validated network, so that WorkManager runs the work it is given
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        }
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.weltetra.owner.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return app
    }

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper until [ok] holds, for work that other threads hand back to it. */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; idle(); Thread.sleep(20) }
    }

    fun work(name: String): List<WorkInfo.State> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
}

/** The owner's website: the stand-in in stubs/, run on the port the debug build reaches. */
class Website(vararg args: String) : AutoCloseable {
    private val p = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "stubs/website/OwnerSite.java",
        BuildConfig.PORT) + args).redirectErrorStream(true).start()
    val said = java.util.concurrent.CopyOnWriteArrayList<String>()
    val code: String = p.inputStream.bufferedReader().let { r ->
        val first = r.readLine() ?: error("the website did not start")
        Thread { r.forEachLine { said.add(it) } }.apply { isDaemon = true }.start()
        first.substringAfterLast(' ')
    }
    override fun close() { p.destroy(); p.waitFor() }
}

/** Robolectric's WebView with two things a page does: it finishes loading, and it can be found. */
@Implements(WebView::class)
class PlayedWebView : ShadowWebView() {
    @RealObject lateinit var real: WebView

    @Implementation override fun loadUrl(url: String) {
        if (last != real) probes = 0
        last = real
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        probes++
        super.evaluateJavascript(script, callback)
    }

    companion object {
        var last: WebView? = null
        var probes = 0

        /** The probe's answer through the "HS" bridge. */
        fun answer(web: WebView, json: String) {
            val hs = shadowOf(web).getJavascriptInterface("HS")
            hs.javaClass.getMethod("done", String::class.java).apply { isAccessible = true }.invoke(hs, json)
            Host.idle()
        }
    }
}
