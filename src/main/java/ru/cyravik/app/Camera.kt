/*
 * Holds one camera record parsed from a JSON response and builds a short display label for it.
 * fromJson maps snake_case keys to fields and turns blank or literal "null" strings, and absent or
 * JSON-null numbers, into null. listFromJson applies fromJson to each element of the "items"
 * array. shortLabel reads only the stored fields and picks a label from camType first, then from
 * speed limit and name.
 */
package ru.cyravik.app

import org.json.JSONObject

data class Camera(
    val id: Long,
    val externalId: String?,   // может быть null
    val name: String?,
    val camType: String?,      // null → тип неизвестен
    val lat: Double,
    val lng: Double,
    val speedLimit: Int?,
    val direction: Int?,
    val regionId: Int,
    val source: String?,
    val distanceKm: Double? = null
) {
    /**
     * A known camType wins over everything else. Otherwise a positive speed limit wins over name
     * matching, so a camera named "strelka" with limit 60 gets the speed label. Name matches
     * ignore case.
     */
    fun shortLabel(): String {
        val typeLabel = when (camType) {
            "redlight"         -> "🔴 Светофор"
            "mobile"           -> "📸 Мобильная"
            else -> when {
                speedLimit != null && speedLimit > 0 -> "🚓 Скорость $speedLimit км/ч"
                name?.contains("avtodoriya", true) == true -> "📸 Автодория"
                name?.contains("strelka",   true) == true -> "🎯 Стрелка"
                name?.contains("korobka",   true) == true -> "📦 Коробка"
                else -> "📷 Камера"
            }
        }
        // Если указан лимит у мобильной камеры — дописываем без слова "км/ч" (у прочих он уже в подписи)
        return if (speedLimit != null && speedLimit > 0 && camType == "mobile") {
            "$typeLabel ($speedLimit)"
        } else {
            typeLabel
        }
    }

    companion object {
        /**
         * A missing id, lat, lng or region_id becomes 0. optString returns an empty string for a
         * missing key, which the blank check turns into null. A JSON null can come back as the
         * text "null", hence the second check.
         */
        fun fromJson(json: JSONObject): Camera = Camera(
            id          = json.optLong("id", 0),
            externalId  = json.optString("external_id").let { if (it.isBlank() || it == "null") null else it },
            name        = json.optString("name").let { if (it.isBlank() || it == "null") null else it },
            camType     = json.optString("cam_type").let { if (it.isBlank() || it == "null") null else it },
            lat         = json.optDouble("lat", 0.0),
            lng         = json.optDouble("lng", 0.0),
            speedLimit  = if (json.has("speed_limit") && !json.isNull("speed_limit")) json.optInt("speed_limit") else null,
            direction   = if (json.has("direction")   && !json.isNull("direction"))   json.optInt("direction")   else null,
            regionId    = json.optInt("region_id", 0),
            source      = json.optString("source").let { if (it.isBlank() || it == "null") null else it },
            distanceKm  = if (json.has("distance_km") && !json.isNull("distance_km")) json.optDouble("distance_km") else null
        )

        /**
         * A missing or non-array "items" gives an empty list. getJSONObject throws if an element
         * is not an object, so one bad element fails the whole list.
         */
        fun listFromJson(json: JSONObject): List<Camera> {
            val arr = json.optJSONArray("items") ?: return emptyList()
            val result = mutableListOf<Camera>()
            for (i in 0 until arr.length()) {
                result.add(fromJson(arr.getJSONObject(i)))
            }
            return result
        }
    }
}
