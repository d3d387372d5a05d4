package mx.gob.renvarex.ieesspp.campus.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sesión del alumno en las preferencias de la app, de modo que sobrevive a un reinicio.
 * [loggedIn] es true desde que se guarda el usuario hasta [clear].
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private val _loggedIn = MutableStateFlow(token() != null && prefs.contains(KEY_USER_ID))
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    fun userId(): Long = prefs.getLong(KEY_USER_ID, 0L)

    fun fullName(): String = prefs.getString(KEY_FULL_NAME, null).orEmpty()

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).commit()
    }

    fun saveUser(id: Long, fullName: String) {
        prefs.edit().putLong(KEY_USER_ID, id).putString(KEY_FULL_NAME, fullName).commit()
        _loggedIn.value = true
    }

    fun clear() {
        prefs.edit().clear().commit()
        _loggedIn.value = false
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "userid"
        const val KEY_FULL_NAME = "fullname"
    }
}
