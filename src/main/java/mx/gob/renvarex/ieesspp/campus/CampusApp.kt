package mx.gob.renvarex.ieesspp.campus

import android.app.Application

/** Aplicación: crea una sola vez el contenedor de dependencias. */
class CampusApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
