/*
 * Lists fuel stations, showing each one's name, its cheapest fuel price, its distance from an
 * origin point and a colored status dot, and passes a tapped station to onClick. The caller fills
 * the list through submit, which replaces all items, and may move the origin with setOrigin; both
 * calls redraw every row. Each bind works out the distance again from the current origin using the
 * haversine formula, so moving the origin needs no new station data.
 */
package ru.cyravik.app

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class NearbyAdapter(
    private val onClick: (Azs) -> Unit
) : RecyclerView.Adapter<NearbyAdapter.VH>() {

    /**
     * The adapter keeps its own list; submit clears it and copies the new entries in, so the
     * caller can change its own list later without affecting this one.
     */
    private val items = ArrayList<Azs>()
    // Default origin used for distances until setOrigin(lat, lng) is called.
    private var originLat: Double = 51.6605
    private var originLng: Double = 39.2005

    fun submit(newItems: List<Azs>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setOrigin(lat: Double, lng: Double) {
        originLat = lat
        originLng = lng
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_azs_nearby, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val dot: View = view.findViewById(R.id.nearby_status_dot)
        private val title: TextView = view.findViewById(R.id.nearby_title)
        private val subtitle: TextView = view.findViewById(R.id.nearby_subtitle)
        private val root: View = view.findViewById(R.id.nearby_item_root)

        fun bind(azs: Azs) {
            // The title uses networkName, then brand, then a numbered label; with id 7 and both
            // names null it shows "АЗС #7".
            val networkName = azs.networkName ?: azs.brand ?: "АЗС #${azs.id}"
            title.text = networkName

            // Takes the price entry with the lowest value; for {"95"=54.3, "dt"=61.0} it shows the
            // АИ-95 entry at 54.3. An empty price map gives the no-data text.
            val cheapest = azs.prices.entries
                .minByOrNull { it.value }
                ?.let { (fuel, price) ->
                    "${formatFuel(fuel)} ${"%.2f".format(price)} ₽"
                } ?: "нет данных о ценах"

            // The distance is measured from the current origin, which may still be the default
            // origin.
            val km = haversineKm(originLat, originLng, azs.lat, azs.lng)
            subtitle.text = "$cheapest  ·  ${formatKm(km)}"

            // Status color via GradientDrawable.
            val color = when (azs.status) {
                Azs.STATUS_FULL    -> ContextCompat.getColor(itemView.context, R.color.status_full)
                Azs.STATUS_PARTIAL -> ContextCompat.getColor(itemView.context, R.color.status_partial)
                Azs.STATUS_WAITING -> ContextCompat.getColor(itemView.context, R.color.status_waiting)
                Azs.STATUS_CLOSED  -> ContextCompat.getColor(itemView.context, R.color.status_closed)
                else               -> ContextCompat.getColor(itemView.context, R.color.status_unknown)
            }
            // Each bind builds a new oval tinted with the status color; any status outside the
            // four known ones gets status_unknown.
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            dot.background = drawable

            root.setOnClickListener { onClick(azs) }
        }

        /**
         * The key is trimmed and lowercased before matching, so " AI95 " becomes АИ-95; a key with
         * no match is shown uppercased, so "e85" becomes "E85".
         */
        private fun formatFuel(key: String): String = when (key.trim().lowercase()) {
            "95", "a95", "ai95" -> "АИ-95"
            "92", "a92", "ai92" -> "АИ-92"
            "98", "a98", "ai98" -> "АИ-98"
            "dt", "diesel"      -> "ДТ"
            "gas", "lpg"        -> "Газ"
            else -> key.uppercase()
        }
    }

    // Haversine distance in km between two coordinates.
    private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean radius of the Earth in km.
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        // c is the central angle in radians, and r * c gives the great-circle distance.
        val c = 2 * atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
        return r * c
    }

    private fun formatKm(km: Double): String = when {
        // Distances under one km show a fixed label; anything else shows one decimal place, so
        // 3.456 shows as 3.5 км.
        km < 1.0 -> "<1 км"
        else     -> "%.1f км".format(km)
    }
}
