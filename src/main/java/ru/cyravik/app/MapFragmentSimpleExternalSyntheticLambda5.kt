package ru.cyravik.app

import android.content.Context
import android.view.View
import android.widget.TextView

/**
 * Click listener that passes its captured views and context, plus the clicked view, on to
 * onStatusClick.
 */
class MapFragmentSimpleExternalSyntheticLambda5(
    val fragment: MapFragmentSimple,
    val text1: TextView,
    val text2: TextView,
    val text3: TextView,
    val text4: TextView,
    val context: Context,
    val text5: TextView,
    val text6: TextView,
    val text7: TextView
) : View.OnClickListener { override fun onClick(view: View) { MapFragmentSimple.onStatusClick(fragment, text1, text2, text3, text4, context, text5, text6, text7, view) } }
