/*
 * Holds one fuel station's coordinates, status and per-fuel prices, and builds a display address
 * that falls back to coordinates when the address is blank or a dash.
 */
package ru.cyravik.app

data class Azs(
    val id: Long,
    val brand: String?,
    val networkName: String?,
    val logoUrl: String?,
    val address: String?,
    val lat: Double,
    val lng: Double,
    val status: String,
    val prices: Map<String, Double>,
    val regionId: Int = 0,
    val fuelLimit: Int? = null,
    val queue: Int = 0,
) {
    fun addressOrGeo(): String {
        val a = address?.trim().orEmpty()
        return if (a.isEmpty() || a == "—") geoLabel() else a
    }

    /**
     * Uses default-locale formatting, so lat -33.8688 and lng 151.2093 give "33.8688S, 151.2093E",
     * possibly with comma decimals.
     */
    fun geoLabel(): String =
        "%.4f%s, %.4f%s".format(
            kotlin.math.abs(lat), if (lat >= 0) "N" else "S",
            kotlin.math.abs(lng), if (lng >= 0) "E" else "W"
        )

    companion object {
        const val STATUS_UNKNOWN = "unknown"
        const val STATUS_FULL = "full"
        const val STATUS_PARTIAL = "partial"
        const val STATUS_CLOSED = "closed"
        const val STATUS_WAITING = "waiting"
    }
}
