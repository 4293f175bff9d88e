package ru.cyravik.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MapFragmentSimple.copyOfflineTilesIfNeeded4(cacheDir: File, ctx: Context, marker: File, status: TextView?) {
        // The asset is copied to a real file first, because SQLiteDatabase opens only a file path.
        val dbFile = File(cacheDir, "offline_tiles.mbtiles")
        ctx.assets.open("offline_tiles.mbtiles").use { input ->
            FileOutputStream(dbFile).use { output ->
                input.copyTo(output)
            }
        }
        
        val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val cursor = db.rawQuery("SELECT zoom_level, tile_column, tile_row, tile_data FROM tiles", null)
        
        var count = 0
        try { cursor.use { c ->
            while (c.moveToNext()) {
                val z = c.getInt(0)
                val x = c.getInt(1)
                // mbtiles counts rows from the south; the tile files count them from the north.
                val y = (1 shl z) - 1 - c.getInt(2)
                val data = c.getBlob(3)
                
                // Parent folders must exist before writeBytes, which does not create them; tiles
                // land at z/x/y.png.
                val tileDir = File(cacheDir, "$z/$x")
                tileDir.mkdirs()
                val tileFile = File(cacheDir, "$z/$x/$y.png")
                tileFile.writeBytes(data)
                
                count++
                if (count % 200 == 0) {
                    withContext(Dispatchers.Main) {
                        status?.text = "📦 Тайлы: $count / 1723"
                    }
                }
            }
        } } finally {
            db.close()
            dbFile.delete()
        }
        // The marker file is made only after every tile is written, so a failure leaves none.
        marker.createNewFile()
        
        withContext(Dispatchers.Main) {
            status?.text = "✅ Офлайн карта: $count тайлов"
        }
    }
