package mx.gob.renvarex.ieesspp.campus.data

import androidx.room.Database
import androidx.room.RoomDatabase

/** Base local de la caché sin conexión. */
@Database(entities = [CacheEntry::class], version = 1, exportSchema = false)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao
}
