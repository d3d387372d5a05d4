package mx.gob.renvarex.ieesspp.campus.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Última respuesta guardada de un dato, como JSON, bajo la clave "usuario:nombre". */
@Entity(tableName = "cache")
data class CacheEntry(
    @PrimaryKey val key: String,
    val json: String,
    val savedAt: Long,
)
