package com.weltetra.owner

import android.content.Context
import android.net.Uri
import kotlin.text.Regex

/**
 * The owner's site address, remembered locally so the owner is taken
 * straight to their own admin page from now on.
 */
object Site {
    private const val PREFS = "owner"
    private const val KEY = "site"

    fun get(c: Context): String? =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun set(c: Context, host: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, host).apply()
    }

    /**
     * Turns whatever the owner typed into a bare host: trims, lower-cases,
     * drops a scheme and any path/query/fragment/port. A lone label gets the
     * default domain suffix.
     * Null when the result is not a plausible hostname.
     */
    fun clean(raw: String): String? {
        var s = raw.trim().lowercase()
            .removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringBefore(':')
        if (s.isEmpty()) return null
        // e.g. "acme" becomes "acme.bookings.example".
        if (!s.contains('.')) s += ".bookings.example"
        // Needs two or more dot-separated labels of a-z and 0-9, with hyphens only inside a label;
        // "a..b" and "-a.b" give null.
        return if (s.matches(Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$"))) s else null
    }

    /**
     * The owner page on a host: https://<host>/admin.
     */
    fun ownerPage(host: String): Uri = Uri.parse("https://$host/admin")
}
