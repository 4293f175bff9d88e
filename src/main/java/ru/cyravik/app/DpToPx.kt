/*
 * Converts a dp count to pixels by screen density, truncating the result: 10 dp at density 2.75
 * gives 27.
 */
package ru.cyravik.app

import android.content.Context

internal fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()
