/*
 * Spinner adapter over a string list. It uses the platform dropdown item layout and forces white
 * text on the closed spinner view and on each dropdown row.
 */
package ru.cyravik.app

import android.content.Context
import android.widget.ArrayAdapter

internal class QueueSpinnerAdapter(ctx: Context, items: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, items) {
    /**
     * The as? cast leaves a row unchanged instead of throwing when its root is not a TextView.
     */
    override fun getView(pos: Int, cv: android.view.View?, parent: android.view.ViewGroup): android.view.View =
        super.getView(pos, cv, parent).apply { (this as? android.widget.TextView)?.setTextColor(android.graphics.Color.WHITE) }
    override fun getDropDownView(pos: Int, cv: android.view.View?, parent: android.view.ViewGroup): android.view.View =
        super.getDropDownView(pos, cv, parent).apply { (this as? android.widget.TextView)?.setTextColor(android.graphics.Color.WHITE) }
}
