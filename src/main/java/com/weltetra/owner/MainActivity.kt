package com.weltetra.owner

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * First run: ask for the site address, then remember it.
 * Every run after that: open straight into the owner page.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scheduled before the early return so it runs on every launch, including ones that go
        // straight to the owner page.
        UpdateWorker.schedule(this)

        val saved = Site.get(this)
        // "Change" sends us here with this action - honour it even with an address set.
        val wantChange = intent?.action == ACTION_CHANGE
        // The form is shown only when no address is saved yet or the change action asked for it.
        if (saved != null && !wantChange) {
            openOwnerPage()
            return
        }

        setContentView(R.layout.activity_main)
        val site  = findViewById<EditText>(R.id.site)
        val error = findViewById<TextView>(R.id.error)

        findViewById<Button>(R.id.ask).setOnClickListener { Ota.help(this) }

        // Pre-fill when changing, so a typo is easy to fix.
        saved?.let { site.setText(it) }

        // Both the button and the keyboard action can fire; open the page only once.
        var openedOnce = false

        // Validation runs before the once-guard, so a rejected address leaves the form usable for
        // another try.
        fun submit() {
            val cleaned = Site.clean(site.text.toString())
            if (cleaned == null) {
                error.text = getString(R.string.bad_address)
                return
            }
            // A second trigger after a valid submit is ignored, so the address is saved and the
            // page opened just once.
            if (openedOnce) return
            openedOnce = true
            Site.set(this, cleaned)
            openOwnerPage()
        }

        findViewById<Button>(R.id.open).setOnClickListener { submit() }
        site.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) { submit(); true } else false
        }
    }

    private fun openOwnerPage() {
        // Also reached from the form, so finishing here removes the form as well.
        startActivity(Intent(this, OwnerPageActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Drop this screen so back does not return to the address form.
        finish()
    }

    /**
     * Kept constant because other screens must send exactly this action string to force the form.
     */
    companion object {
        /** Action that forces this screen rather than opening the owner page. */
        const val ACTION_CHANGE = "com.weltetra.owner.CHANGE_SITE"
    }
}
