package mx.gob.renvarex.ieesspp.campus.ui.login

/** Estado de la pantalla de acceso. */
data class LoginState(val loading: Boolean = false, val error: String? = null)
