package com.weltetra.owner

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Shared look helpers: colours, rounded shapes, gradients and small
 * themed views built in code.
 */
object Pop {
    fun c(ctx: Context, id: Int) = ContextCompat.getColor(ctx, id)
    /**
     * Truncates toward zero; at density 2.75, 6 dp becomes 16 px, not 16.5.
     */
    fun dp(ctx: Context, n: Int) = (n * ctx.resources.displayMetrics.density).toInt()

    /** Accent and tint for a booking channel; green for anything else. */
    fun siteColor(id: String) = when (id) {
        "airbnb" -> R.color.pop_red
        "mmt"    -> R.color.pop_amber
        "booking"-> R.color.pop_blue
        "agoda"  -> R.color.pop_violet
        else     -> R.color.pop_green
    }
    /**
     * Must use the same ids as siteColor so accent and tint stay paired.
     */
    fun siteTint(id: String) = when (id) {
        "airbnb" -> R.color.tint_red
        "mmt"    -> R.color.tint_amber
        "booking"-> R.color.tint_blue
        "agoda"  -> R.color.tint_violet
        else     -> R.color.tint_green
    }
    /**
     * Unknown ids show a bullet rather than a letter.
     */
    fun siteLetter(id: String) = when (id) {
        "airbnb" -> "A"; "mmt" -> "M"; "booking" -> "B"; "agoda" -> "G"; else -> "•"
    }

    /** A flat rounded shape, optionally outlined. */
    fun round(ctx: Context, fill: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            // The edge is always 2 dp wide, whatever the radius.
            if (stroke != null) setStroke(dp(ctx, 2), stroke)
        }

    /** A rounded left-to-right colour gradient. */
    fun gradient(ctx: Context, a: Int, b: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(a, b)).apply {
            cornerRadius = dp(ctx, radiusDp).toFloat()
        }

    /** A thin horizontal stripe of four equal colour blocks. */
    fun stripe(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        listOf(R.color.pop_blue, R.color.pop_red, R.color.pop_sun, R.color.pop_green).forEach {
            // Zero width with weight 1 makes the four blocks split the full width equally.
            addView(View(ctx).apply { setBackgroundColor(c(ctx, it)) },
                LinearLayout.LayoutParams(0, dp(ctx, 6), 1f))
        }
    }

    /**
     * A themed pill button: solid [fill], the orange-to-pink gradient when no
     * fill is given, or - when [ghost] - a card-coloured pill with a coloured edge.
     */
    fun pill(
        ctx: Context,
        text: String,
        fill: Int? = null,
        ghost: Boolean = false,
        onClick: () -> Unit,
    ): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        // Drops the default press elevation so the flat shapes below stay flat.
        stateListAnimator = null
        minHeight = dp(ctx, 52)
        setPadding(dp(ctx, 20), dp(ctx, 10), dp(ctx, 20), dp(ctx, 10))
        background = when {
            // A ghost pill uses fill for its edge and falls back to the line colour.
            ghost    -> round(ctx, c(ctx, R.color.card), 28, fill ?: c(ctx, R.color.line))
            // Radius 28 dp exceeds half of the 52 dp minimum height, so both ends are fully round.
            fill != null -> round(ctx, fill, 28)
            else     -> gradient(ctx, c(ctx, R.color.pop_orange), c(ctx, R.color.pop_pink), 28)
        }
        // Ghost text takes the edge colour; solid and gradient pills use card-coloured text.
        setTextColor(if (ghost) fill ?: c(ctx, R.color.ink) else c(ctx, R.color.card))
        setOnClickListener { onClick() }
    }

    /** A small rounded status chip. */
    fun chip(ctx: Context, text: String, fg: Int, bg: Int): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(fg)
        background = round(ctx, bg, 14)
        setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
    }

    /** A bold letter on a coloured disc. */
    fun badge(ctx: Context, letter: String, fill: Int) = TextView(ctx).apply {
        this.text = letter; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
        setTextColor(c(ctx, R.color.card)); gravity = Gravity.CENTER
        // The oval is a circle only when the caller gives equal width and height.
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fill) }
    }
}
