/*
 * Builds the object graph once per container. A single SessionStore is shared by Repository and
 * all three network clients, so they all see the same token, and a Room database in cache.db
 * supplies the repository's DAO.
 */
package mx.gob.renvarex.ieesspp.campus

import android.content.Context
import androidx.room.Room
import mx.gob.renvarex.ieesspp.campus.data.CacheDatabase
import mx.gob.renvarex.ieesspp.campus.data.GestorClient
import mx.gob.renvarex.ieesspp.campus.data.MoodleClient
import mx.gob.renvarex.ieesspp.campus.data.Repository
import mx.gob.renvarex.ieesspp.campus.data.SessionStore
import mx.gob.renvarex.ieesspp.campus.data.SophiaClient

/** Dependencias de la app: la sesión y el repositorio con sus clientes y la caché. */
class AppContainer(context: Context) {
    val session = SessionStore(context)

    private val db = Room.databaseBuilder(context, CacheDatabase::class.java, "cache.db").build()

    val repository = Repository(
        api = MoodleClient(session),
        dao = db.cacheDao(),
        session = session,
        gestor = GestorClient(session),
        sophia = SophiaClient(session),
    )
}
