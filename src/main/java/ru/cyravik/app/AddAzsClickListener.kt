package ru.cyravik.app

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

/**
 * Holds the dialog's fields and the picked index so a click can pass them all to
 * handleAddAzsClick.
 */
class AddAzsClickListener(val nameField: EditText, val context: Context, val fuelList: List<String>, val fuelNames: Array<String>, val items: List<String>, val selection: Ref.IntRef, val addressField: EditText, val simple: MapFragmentSimple, val lat: Double, val lng: Double) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        handleAddAzsClick(nameField, context, fuelList, fuelNames, items, selection, addressField, simple, lat, lng, di, i)
    }
}
