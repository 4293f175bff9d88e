package ru.cyravik.app

import android.widget.TextView

/**
 * Writes a view without switching dispatcher, so call it on the main thread.
 */
suspend fun MapFragmentSimple.copyOfflineTilesIfNeeded2(status: TextView?) {
        status?.text = "⏳ Загрузка АЗС..."
    }
