/*
 * Connects the add-station dialog's positive button to the add flow. The listener keeps the
 * dialog's widgets, the chosen fuels, the network list, the selection holder and the map point,
 * and hands each click to handleAddAzsClick. That function checks the name and fuel choice, works
 * out the network slug and the address, and starts addAzsFromDialog in the fragment's lifecycle
 * scope.
 */
package ru.cyravik.app

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

/**
 * Selection is a mutable box, so the index is read when the button is clicked, not when the
 * listener is built.
 */
class AddAzsClickListener(val nameField: EditText, val context: Context, val fuelList: List<String>, val fuelNames: Array<String>, val items: List<String>, val selection: Ref.IntRef, val addressField: EditText, val fragment: MapFragmentSimple, val lat: Double, val lng: Double) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        handleAddAzsClick(nameField, context, fuelList, fuelNames, items, selection, addressField, fragment, lat, lng, di, i)
    }
}

/**
 * Positive button of the add-station dialog: a blank name or no fuel is refused with a toast;
 * otherwise the network items[selection] and the address go to addAzsFromDialog.
 */
internal fun handleAddAzsClick(nameField: EditText, context: Context, fuelList: List<String>, fuelNames: Array<String>, items: List<String>, selection: Ref.IntRef, addressField: EditText, fragment: MapFragmentSimple, lat: Double, lng: Double, di: DialogInterface, i: Int) {
    val name = nameField.text.toString().trim()
    if (name.isBlank()) { Toast.makeText(context, "Введите название АЗС", Toast.LENGTH_SHORT).show(); return }
    if (fuelList.isEmpty()) { Toast.makeText(context, "Выберите хотя бы один вид топлива", Toast.LENGTH_SHORT).show(); return }
    // An index outside items or a blank entry gives a null slug, e.g. selection 5 with 3 items
    // gives null.
    val slug = items.getOrNull(selection.element)?.ifBlank { null }
    val address = addressField.text.toString().trim().ifBlank { null }
    // The coroutine belongs to the fragment's lifecycle and is cancelled once that lifecycle is
    // destroyed.
    fragment.lifecycleScope.launch { addAzsFromDialog(fragment, context, name, lat, lng, slug, fuelList, address) }
}
