package mx.gob.renvarex.ieesspp.campus.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    /** Guarda la entrada; reemplaza la que tenga la misma clave. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entry: CacheEntry)

    @Query("SELECT * FROM cache WHERE `key` = :key")
    suspend fun get(key: String): CacheEntry?

    @Query("DELETE FROM cache")
    suspend fun clear()
}
