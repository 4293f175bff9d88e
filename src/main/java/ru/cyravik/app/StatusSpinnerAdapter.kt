/*
 * Wraps a string list in an ArrayAdapter with the platform dropdown item layout and recolors each
 * returned row's text white.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.ArrayAdapter

/** Адаптеры для спиннеров с белым текстом */
internal class StatusSpinnerAdapter(ctx: Context, items: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, items) {
    override fun getView(pos: Int, cv: android.view.View?, parent: android.view.ViewGroup): android.view.View =
        super.getView(pos, cv, parent).apply { (this as? android.widget.TextView)?.setTextColor(android.graphics.Color.WHITE) }
    /**
     * getView only styles the closed spinner; this override does the same for the open list's
     * rows, which would otherwise keep the theme's text color.
     */
    override fun getDropDownView(pos: Int, cv: android.view.View?, parent: android.view.ViewGroup): android.view.View =
        super.getDropDownView(pos, cv, parent).apply { (this as? android.widget.TextView)?.setTextColor(android.graphics.Color.WHITE) }
}
