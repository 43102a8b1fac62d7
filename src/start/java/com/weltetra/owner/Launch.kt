package com.weltetra.owner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine, where Robolectric is the phone: it starts the app's providers,
 * opens the launcher activity from the launcher intent and prints the screen. Given -Dsite=ADDRESS
 * it types that into the form, presses Open and prints the page that opens.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.weltetra.owner.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        show(main)
        val typed = System.getProperty("site") ?: return
        println("> types '$typed' and presses Open")
        main.findViewById<EditText>(R.id.site).setText(typed)
        main.findViewById<Button>(R.id.open).performClick()
        show(main)
        val next = shadowOf(main).nextStartedActivity ?: return
        val page = Robolectric.buildActivity(OwnerPageActivity::class.java, next).setup().get()
        println("The browser opens: " + shadowOf(page).nextStartedActivity.dataString)
    }

    private fun show(a: Activity) {
        println("== ${a.javaClass.simpleName}${if (a.isFinishing) " (closed)" else ""}")
        fun walk(v: View) {
            when (v) {
                is EditText -> println("  [${v.text.ifEmpty { v.hint }}]")
                is Button -> println("  (${v.text})")
                is TextView -> if (v.text.isNotEmpty()) println("  ${v.text}")
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        if (!a.isFinishing) walk(a.window.decorView)
    }
}
