/*
 * Shows stations in a RecyclerView. submit replaces the whole list, and setOrigin stores a
 * reference point. Each bind fills the title, the address, up to three prices, an optional
 * distance and a status-coloured dot. Both setters redraw every row, so distances appear on all
 * rows once setOrigin has run, and nothing shown here clears the origin.
 */
package ru.cyravik.app

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class AzsAdapter(private val onClick: (Azs) -> Unit) :
    RecyclerView.Adapter<AzsAdapter.VH>() {

    private val items = mutableListOf<Azs>()
    private var originLat: Double = 0.0
    private var originLng: Double = 0.0
    /**
     * Stays false until setOrigin runs, so bind can tell a real origin from the default 0.0, 0.0.
     */
    private var originSet: Boolean = false

    fun submit(newItems: List<Azs>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setOrigin(lat: Double, lng: Double) {
        originLat = lat
        originLng = lng
        originSet = true
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_azs, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val dot: View = view.findViewById(R.id.status_dot)
        private val title: TextView = view.findViewById(R.id.title)
        private val address: TextView = view.findViewById(R.id.address)
        private val prices: TextView = view.findViewById(R.id.prices)
        private val root: View = view.findViewById(R.id.item_root)

        @SuppressLint("SetTextI18n")
        fun bind(azs: Azs) {
            title.text = azs.networkName ?: azs.brand ?: "АЗС #${azs.id}"
            address.text = azs.address ?: "Адрес не указан"
            // Only the first three map entries, in iteration order, are shown. For example, {"92":
            // 52.5} gives "АИ-92 52.50 ₽", with the number in default-locale format.
            val baseText = if (azs.prices.isEmpty()) "Нет данных о ценах"
            else azs.prices.entries.take(3).joinToString(" · ") { (k, v) ->
                "${formatFuel(k)} ${"%.2f".format(v)} ₽"
            }
            prices.text = if (originSet) {
                "$baseText   ·   ${formatKm(haversineKm(originLat, originLng, azs.lat, azs.lng))}"
            } else {
                baseText
            }

            // Any status other than the four named ones, including STATUS_UNKNOWN, falls to the
            // unknown colour.
            val color = when (azs.status) {
                Azs.STATUS_FULL -> ContextCompat.getColor(itemView.context, R.color.status_full)
                Azs.STATUS_PARTIAL -> ContextCompat.getColor(itemView.context, R.color.status_partial)
                Azs.STATUS_CLOSED -> ContextCompat.getColor(itemView.context, R.color.status_closed)
                Azs.STATUS_WAITING -> ContextCompat.getColor(itemView.context, R.color.status_waiting)
                else -> ContextCompat.getColor(itemView.context, R.color.status_unknown)
            }
            // Each bind creates its own oval drawable, so colouring one row's dot cannot change
            // another row's.
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            dot.background = bg

            // The listener is replaced on every bind, so a recycled view reports the station it
            // currently shows.
            root.setOnClickListener { onClick(azs) }
        }

        /**
         * Matching ignores case and surrounding spaces. Unmatched keys are upper-cased but not
         * trimmed, so " e85" becomes " E85".
         */
        @SuppressLint("DefaultLocale")
        private fun formatFuel(key: String): String = when (key.trim().lowercase()) {
            "92", "a92", "a-92", "ai92", "92i" -> "АИ-92"
            "95", "a95", "a-95", "ai95", "95i" -> "АИ-95"
            "98", "a98", "a-98", "ai98", "98i" -> "АИ-98"
            "100", "a100", "ai100" -> "АИ-100"
            "dt", "diesel", "dz" -> "ДТ"
            "gas", "lpg", "cng" -> "Газ"
            else -> key.uppercase()
        }

        /**
         * Gives great-circle distance on a sphere of radius 6371 km. For example, points one
         * degree of latitude apart come out at about 111.2 km.
         */
        private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
            return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6371.0
        }

        /**
         * Distances under 1 km get a fixed label. Anything else gets one decimal, so 12.345
         * becomes "12.3 км".
         */
        private fun formatKm(km: Double): String = if (km < 1.0) "<1 км" else "%.1f км".format(km)
    }
}
