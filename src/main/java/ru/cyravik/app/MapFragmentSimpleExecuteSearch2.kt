package ru.cyravik.app

import android.util.Log
import android.view.View
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

suspend fun MapFragmentSimple.executeSearch2(query: String, simple: MapFragmentSimple, map: MapView) {
        try {
            val result = HttpApi.searchAzs(query, 50, simple.requireContext())
            when (result) {
                is HttpApi.ApiResult.Ok -> {
                    val azsList = result.value
                    // An empty result returns before addMarkers, so the map is left untouched.
                    if (azsList.isEmpty()) {
                        statusText?.text = "❌ Ничего не найдено"
                        // Each status message hides itself 3000 ms after being shown.
                        statusText?.postDelayed({ statusText?.visibility = View.GONE }, 3000)
                        return
                    }
                    addMarkers(map, azsList)
                    statusText?.text = "✅ Найдено: ${azsList.size} АЗС"
                    statusText?.postDelayed({ statusText?.visibility = View.GONE }, 3000)
                    // The map centres on the first result at zoom 15, and only a lone result opens
                    // its sheet directly.
                    val first = azsList[0]
                    map.controller.animateTo(GeoPoint(first.lat, first.lng))
                    map.controller.setZoom(15.0)
                    if (azsList.size == 1) {
                        simple.showBottomSheet(azsList[0])
                    }
                }
                is HttpApi.ApiResult.Err -> {
                    statusText?.text = "❌ Ошибка поиска"
                    statusText?.postDelayed({ statusText?.visibility = View.GONE }, 3000)
                }
            }
        } catch (e: Exception) {
            Log.e("MapFragmentSimple", "Search error", e)
            statusText?.text = "❌ Ошибка"
            statusText?.postDelayed({ statusText?.visibility = View.GONE }, 3000)
        }
    }
