package com.weltetra.owner

import android.net.Uri
import com.google.androidbrowserhelper.trusted.LauncherActivity

/**
 * Opens the owner page of the saved site. An intent may carry a path under
 * /admin (optionally with a #fragment) to open that place instead.
 */
class OwnerPageActivity : LauncherActivity() {

    companion object {
        /** Extra naming a specific place under /admin, optionally with a #fragment. */
        const val EXTRA_PATH = "path"
    }

    override fun getLaunchingUrl(): Uri {
        // With nothing saved, the fallback host is used.
        val page = Site.ownerPage(Site.get(this) ?: "guesthouse.example")
        val path = intent?.getStringExtra(EXTRA_PATH) ?: return page

        // Split off the part after the first '#', which becomes the fragment.
        val hashAt = path.indexOf('#')
        val file   = if (hashAt >= 0) path.substring(0, hashAt) else path
        // A trailing '#' with nothing after it gives an empty fragment, so none is added.
        val fragment = if (hashAt >= 0) path.substring(hashAt + 1) else ""

        // Only paths under /admin are accepted; anything else opens the plain page.
        val ours = file == "/admin" || file.startsWith("/admin/")
        if (!ours) return page

        // path() replaces the owner page's path rather than appending to it.
        var builder = page.buildUpon().path(file)
        if (fragment.isNotEmpty()) builder = builder.fragment(fragment)
        return builder.build()
    }
}
