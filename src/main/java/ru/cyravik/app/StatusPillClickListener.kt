/*
 * Bundles a fragment, a context and seven pill views so that each click passes them in constructor
 * order, plus the clicked view, to MapFragmentSimple.onStatusClick.
 */
package ru.cyravik.app

import android.content.Context
import android.view.View
import android.widget.TextView

class StatusPillClickListener(
    val fragment: MapFragmentSimple,
    val pill1: TextView,
    val pill2: TextView,
    val pill3: TextView,
    val pill4: TextView,
    val context: Context,
    val pill5: TextView,
    val pill6: TextView,
    val pill7: TextView
) : View.OnClickListener { override fun onClick(view: View) { MapFragmentSimple.onStatusClick(fragment, pill1, pill2, pill3, pill4, context, pill5, pill6, pill7, view) } }
