package ru.cyravik.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Избранные АЗС пользователя: id хранятся в SharedPreferences и синхронизируются с бэкендом
 * (GET /api/v1/favorites, POST и DELETE /api/v1/favorites/{azs_id}).
 */
object FavoritesStore {

    private const val TAG = "FavoritesStore"
    private const val PREFS_FILE = "cyravik_favorites"
    private const val KEY_IDS = "azs_ids"

    private val scope = MainScope()
    @Volatile private var onChange: (() -> Unit)? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun getAll(ctx: Context): Set<Long> =
        prefs(ctx).getStringSet(KEY_IDS, null).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    private fun save(ctx: Context, ids: Set<Long>) {
        prefs(ctx).edit().putStringSet(KEY_IDS, ids.map { it.toString() }.toSet()).apply()
        onChange?.invoke()
    }

    /** The listener runs after every change of the set, local or from the backend. */
    fun setOnChange(listener: () -> Unit) {
        onChange = listener
    }

    /** Replaces the local set with the user's favourites from the API; onDone gets their count. */
    fun syncFromBackend(ctx: Context, onDone: (Int) -> Unit) {
        val app = ctx.applicationContext
        scope.launch {
            when (val r = HttpApi.ioGet("/api/v1/favorites", app)) {
                is HttpApi.ApiResult.Ok -> {
                    val arr = r.value.optJSONArray("azs_ids")
                    val ids = (0 until (arr?.length() ?: 0)).map { arr!!.getLong(it) }.toSet()
                    save(app, ids)
                    onDone(ids.size)
                }
                // On an error the local set stays as it was.
                is HttpApi.ApiResult.Err -> Log.w(TAG, "sync failed: ${r.message}")
            }
        }
    }

    /** Adds the station or removes it, then sends the change to the API; returns whether it is a favourite now. */
    fun toggle(ctx: Context, azsId: Long): Boolean {
        val app = ctx.applicationContext
        val ids = getAll(app)
        val added = azsId !in ids
        save(app, if (added) ids + azsId else ids - azsId)
        scope.launch {
            val path = "/api/v1/favorites/$azsId"
            val r = if (added) HttpApi.ioPost(path, null, app) else HttpApi.ioDelete(path, app)
            if (r is HttpApi.ApiResult.Err) Log.w(TAG, "favorite $azsId not saved: ${r.message}")
        }
        return added
    }
}
